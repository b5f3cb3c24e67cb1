/*
 * Shows audio language packs as rows with a checkbox, a status icon, a status line and a progress
 * bar. resetItem, markDownloaded and updateProgress receive download events, find the pack whose
 * suffix matches, and change its flags. getView then derives the status text and icon color from
 * those flags and from files on disk. toggleItem and retryDownload enqueue a flagged LabeledItem
 * to MultiDownloadService when a pack is downloading and its first ayah file is missing. The same
 * list is handed to ArrayAdapter and kept in items, so getItem and items.get refer to the same
 * packs.
 */
package adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import app.download.DownloadEvent;
import app.download.DownloadItem;
import app.download.LabeledItem;
import app.download.LanguagePack;
import app.util.FilePathHelper;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;
import com.prirovio.alquran.services.MultiDownloadService;

import java.io.File;
import java.util.ArrayList;

public class DownloadListAdapter extends ArrayAdapter<LanguagePack> {
    private final Context context;
    private final ArrayList<LanguagePack> items;
    private boolean lightMode;
    /**
     * Time in milliseconds of the last throttled refresh in updateProgress; it starts at 0, so the
     * first update always refreshes.
     */
    private long lastUpdate = 0;

    public DownloadListAdapter(Context context, ArrayList<LanguagePack> items, boolean lightMode) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.lightMode = lightMode;
    }

    /**
     * Clears the downloading and selected flags on the first pack with a matching suffix only. The
     * list is refreshed even when no pack matches.
     */
    public void resetItem(DownloadEvent event) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getSuffix().equals(event.getSuffix())) {
                getItem(i).setDownloading(false);
                getItem(i).setSelected(false);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Like resetItem, but also marks the matched pack as installed.
     */
    public void markDownloaded(DownloadEvent downloadEvent) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getSuffix().equals(downloadEvent.getSuffix())) {
                getItem(i).setDownloading(false);
                getItem(i).setInstalled(true);
                getItem(i).setSelected(false);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so edits show up on the next refresh.
     */
    public ArrayList<LanguagePack> getItems() {
        return items;
    }

    public void selectItem(int pos) {
        items.get(pos).setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * When the pack is selected, unchecking it while it is still downloading and before ayah 1 of
     * its number exists under the audio path enqueues the flagged item and shows the
     * download_cancelled message. In every selected case the pack ends up deselected; an
     * unselected pack simply becomes selected.
     */
    public void toggleItem(int pos) {
        LanguagePack item = items.get(pos);
        if (item.isSelected()) {
            try {
                if (item.isDownloading() &&
                        !new File(App.getAudioPath(context) + App.getAyahFileName(item.getNumber(), 1)).exists())
                {
                    MultiDownloadService.enqueue(context, LabeledItem.ofFlagged(item.getSuffix(), item.getTitle(), item.getFileName(), true));
                    App.showToast(context, context.getResources().getString(R.string.download_cancelled, getItem(pos).getTitle()));
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            item.setSelected(false);
        } else {
            item.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Uses the same enqueue condition as toggleItem but shows no message, and it always deselects
     * the pack.
     */
    public void retryDownload(int pos) {
        LanguagePack item = items.get(pos);
        if (item.isDownloading() &&
                !new File(App.getAudioPath(context) + App.getAyahFileName(item.getNumber(), 1)).exists())
        {
            MultiDownloadService.enqueue(context, LabeledItem.ofFlagged(item.getSuffix(), item.getTitle(), item.getFileName(), true));
        }
        item.setSelected(false);
        notifyDataSetChanged();
    }

    /**
     * Copies getVersion into the pack's progress, along with the downloaded and total counts, and
     * forces the pack into the downloading and selected state. Only the first matching pack is
     * updated.
     */
    public void updateProgress(DownloadItem downloadItem) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getSuffix().equals(downloadItem.getSuffix())) {
                getItem(i).setProgress(downloadItem.getVersion());
                getItem(i).setDownloaded(downloadItem.getDownloaded());
                getItem(i).setTotal(downloadItem.getTotal());
                getItem(i).setDownloading(true);
                getItem(i).setSelected(true);
                // Reaching 100 refreshes at once, bypassing the throttle below, so the extracting
                // state appears without delay.
                if (downloadItem.getVersion() >= 100)
                    notifyDataSetChanged();
                break;
            }
        }
        // Refresh the list at most every 200 ms
        if (System.currentTimeMillis() - lastUpdate > 200) {
            lastUpdate = System.currentTimeMillis();
            notifyDataSetChanged();
        }
    }

    /**
     * The status starts as not downloaded. The on-disk state then sets the icon and status: the
     * whole sura is downloaded, or only the file at getPath exists, or neither. A downloading pack
     * then overrides the icon color and the status based on its progress.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder;
        LanguagePack item = getItem(position);
        View view;
        if (convertView == null) {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            view = inflater.inflate(R.layout.row_download, parent, false);
            holder = new DownloadViewHolder();
            holder.icon = view.findViewById(R.id.list_icon);
            holder.title = view.findViewById(R.id.list_title);
            holder.subtitle = view.findViewById(R.id.list_subtitle);
            holder.progress = view.findViewById(R.id.download_progress);
            holder.status = view.findViewById(R.id.list_status);
            holder.checkBox = view.findViewById(R.id.checkbox);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DownloadViewHolder) view.getTag();
        }
        // Reset on every bind, because a recycled row may have had its checkbox hidden while
        // extracting.
        holder.checkBox.setVisibility(View.VISIBLE);
        String status = context.getResources().getString(R.string.status_not_downloaded);
        holder.checkBox.setChecked(item.isSelected());
        if (App.isSuraDownloaded(context, item.getNumber())) {
            holder.icon.setImageResource(R.drawable.ic_audio_ready);
            holder.icon.setColorFilter(App.getColorCompat(context, lightMode ? R.color.download_icon_light : R.color.download_icon_dark), PorterDuff.Mode.SRC_ATOP);
            status = context.getResources().getString(R.string.status_downloaded);
        }
        else {
            holder.icon.setImageResource(R.drawable.ic_audio_missing);
            if (new File(item.getPath()).exists()) {
                status = context.getResources().getString(R.string.status_zip_ready);
                holder.icon.setColorFilter(App.getColorCompat(context, R.color.download_active), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                holder.icon.setColorFilter(App.getColorCompat(context, lightMode ? R.color.not_downloaded_light : R.color.not_downloaded_dark), PorterDuff.Mode.SRC_ATOP);
            }
        }
        holder.title.setText(item.getTitle());
        // The percent subtitle is filled for every row but shown only while the pack is
        // downloading.
        holder.subtitle.setText(context.getResources().getString(R.string.status_percent, item.getProgress()));

        if (item.isDownloading()) {
            // Changes the model during binding; the checkbox was already set above, so a
            // downloading pack appears checked only from its next bind.
            item.setSelected(true);
            holder.icon.setColorFilter(App.getColorCompat(context, R.color.download_active), PorterDuff.Mode.SRC_ATOP);
            holder.progress.setVisibility(View.VISIBLE);
            // Progress of 100 or more means the download finished and is being extracted; the
            // checkbox is hidden so the pack cannot be toggled.
            if (item.getProgress() >= 100) {
                status = context.getResources().getString(R.string.status_extracting);
                holder.progress.setIndeterminate(true);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.progress.setProgress(0);
                holder.progress.setMax(100);
            } else if (item.getProgress() <= 0) {
                status = context.getResources().getString(R.string.status_waiting);
                holder.progress.setIndeterminate(true);
                holder.progress.setProgress(0);
                holder.progress.setMax(100);
            } else {
                // Between 1 and 99 the bar is determinate and the status line shows the progress
                // formatted against the total.
                status = context.getResources().getString(R.string.status_downloading, FilePathHelper.formatProgress(item.getProgress(), item.getTotal()));
                holder.progress.setIndeterminate(false);
                holder.progress.setProgress(item.getProgress());
                holder.progress.setMax(100);
            }
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
        }

        // An installed pack always gets a determinate bar, overriding the indeterminate setting
        // made above.
        if (item.isInstalled())
            holder.progress.setIndeterminate(false);

        holder.status.setText(status);
        return view;
    }

    private static class DownloadViewHolder {

        private AppCompatCheckBox checkBox;
        private ImageView icon;
        private AppCompatTextView status;
        private AppCompatTextView subtitle;
        private AppCompatTextView title;
        private ProgressBar progress;
    }
}
