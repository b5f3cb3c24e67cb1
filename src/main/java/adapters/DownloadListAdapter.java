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

/**
 * List rows for LanguagePack entries. Entries are matched to download events by suffix, and only
 * the first entry with a given suffix is updated.
 */
public class DownloadListAdapter extends ArrayAdapter {
    private final Context context;
    private final ArrayList items;
    private boolean nightMode;
    private long lastUpdate = 0;

    public DownloadListAdapter(Context context, ArrayList items, boolean nightMode) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.nightMode = nightMode;
    }

    /**
     * Clears the downloading and selected flags of the matching entry. The list is refreshed even
     * when no entry matched.
     */
    public void resetItem(DownloadEvent event) {
        for (int i = 0; i < getCount(); i++) {
            if (((LanguagePack) getItem(i)).getSuffix().equals(event.getSuffix())) {
                ((LanguagePack) getItem(i)).setDownloading(false);
                ((LanguagePack) getItem(i)).setSelected(false);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Marks the matching entry installed and no longer downloading or selected.
     */
    public void markDownloaded(DownloadEvent downloadEvent) {
        for (int i = 0; i < getCount(); i++) {
            if (((LanguagePack) getItem(i)).getSuffix().equals(downloadEvent.getSuffix())) {
                ((LanguagePack) getItem(i)).setDownloading(false);
                ((LanguagePack) getItem(i)).setInstalled(true);
                ((LanguagePack) getItem(i)).setSelected(false);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<LanguagePack> getItems() {
        return items;
    }

    public void selectItem(int pos) {
        ((LanguagePack) items.get(pos)).setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Flips the selection of the entry at pos. Turning it off while the entry is downloading and
     * the file from getFileName(number, 1) is not yet in the download path submits the download
     * again and shows a toast. A NullPointerException in that step is only logged, and the entry
     * is still deselected.
     */
    public void toggleItem(int pos) {
        LanguagePack item = (LanguagePack) items.get(pos);
        if (item.isSelected()) {
            try {
                if (item.isDownloading() &&
                        !new File(App.getAudioPath(context) + App.getAyahFileName(item.getNumber(), 1)).exists())
                {
                    MultiDownloadService.enqueue(context, LabeledItem.ofFlagged(item.getSuffix(), item.getTitle(), item.getFileName(), true));
                    App.showToast(context, context.getResources().getString(2131886544, ((LanguagePack) getItem(pos)).getTitle()));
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
     * Same resubmit check as toggleItem, without the toast. The entry always ends up deselected.
     */
    public void retryDownload(int pos) {
        LanguagePack item = (LanguagePack) items.get(pos);
        if (item.isDownloading() &&
                !new File(App.getAudioPath(context) + App.getAyahFileName(item.getNumber(), 1)).exists())
        {
            MultiDownloadService.enqueue(context, LabeledItem.ofFlagged(item.getSuffix(), item.getTitle(), item.getFileName(), true));
        }
        item.setSelected(false);
        notifyDataSetChanged();
    }

    /**
     * Copies download state into the matching entry. The value from getVersion() becomes the
     * entry's progress, which getView reads on a 0 to 100 scale.
     */
    public void updateProgress(DownloadItem downloadItem) {
        for (int i = 0; i < getCount(); i++) {
            if (((LanguagePack) getItem(i)).getSuffix().equals(downloadItem.getSuffix())) {
                ((LanguagePack) getItem(i)).setProgress(downloadItem.getVersion());
                ((LanguagePack) getItem(i)).setDownloaded(downloadItem.getDownloaded());
                ((LanguagePack) getItem(i)).setTotal(downloadItem.getTotal());
                ((LanguagePack) getItem(i)).setDownloading(true);
                ((LanguagePack) getItem(i)).setSelected(true);
                // Reaching 100 refreshes at once, so the final state is not held back by the
                // throttle below. Such a call may refresh twice.
                if (downloadItem.getVersion() >= 100)
                    notifyDataSetChanged();
                break;
            }
        }
        // Refresh the list at most every 200 ms
        if (System.currentTimeMillis() - lastUpdate > 200) {
            // lastUpdate starts at 0, so the first call always refreshes. This check runs whether
            // or not an entry matched.
            lastUpdate = System.currentTimeMillis();
            notifyDataSetChanged();
        }
    }

    /**
     * Every property that varies by state is set on each call, because a recycled row still holds
     * the previous row's checkbox visibility, tint and progress mode.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder;
        LanguagePack item = (LanguagePack) getItem(position);
        View view;
        if (convertView == null) {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
            view = inflater.inflate(2131493082, parent, false);
            holder = new DownloadViewHolder();
            DownloadViewHolder.setIcon(holder, view.findViewById(R.id.list_icon));
            DownloadViewHolder.setTitle(holder, view.findViewById(R.id.list_title));
            DownloadViewHolder.setSubtitle(holder, view.findViewById(R.id.list_subtitle));
            DownloadViewHolder.setProgress(holder, view.findViewById(R.id.download_progress));
            DownloadViewHolder.setStatus(holder, view.findViewById(R.id.list_status));
            DownloadViewHolder.setCheckBox(holder, view.findViewById(R.id.checkbox));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DownloadViewHolder) view.getTag();
        }
        // A finishing row may have hidden the checkbox, so it is shown again before the state
        // checks.
        DownloadViewHolder.getCheckBox(holder).setVisibility(View.VISIBLE);
        String status = context.getResources().getString(2131886557);
        DownloadViewHolder.getCheckBox(holder).setChecked(item.isSelected());
        // Status and tint in order of priority: active pack, then file present at getPath(), then
        // neither. The downloading branch below overrides both.
        if (App.isSuraDownloaded(context, item.getNumber())) {
            DownloadViewHolder.getIcon(holder).setImageResource(2131230995);
            DownloadViewHolder.getIcon(holder).setColorFilter(App.getColorCompat(context, nightMode ? 2131099674 : 2131099673), PorterDuff.Mode.SRC_ATOP);
            status = context.getResources().getString(2131886555);
        }
        else {
            DownloadViewHolder.getIcon(holder).setImageResource(2131231050);
            if (new File(item.getPath()).exists()) {
                status = context.getResources().getString(2131886556);
                DownloadViewHolder.getIcon(holder).setColorFilter(App.getColorCompat(context, 2131099833), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                DownloadViewHolder.getIcon(holder).setColorFilter(App.getColorCompat(context, nightMode ? 2131100543 : 2131100542), PorterDuff.Mode.SRC_ATOP);
            }
        }
        DownloadViewHolder.getTitle(holder).setText(item.getTitle());
        DownloadViewHolder.getSubtitle(holder).setText(context.getResources().getString(2131886558, item.getProgress()));

        // While downloading, the tint and status set above are replaced and the entry is forced
        // selected.
        if (item.isDownloading()) {
            item.setSelected(true);
            DownloadViewHolder.getIcon(holder).setColorFilter(App.getColorCompat(context, 2131099833), PorterDuff.Mode.SRC_ATOP);
            DownloadViewHolder.getProgress(holder).setVisibility(View.VISIBLE);
            // At or over 100: indeterminate bar and hidden checkbox. At or under 0: indeterminate
            // bar. In between: determinate bar on a 0 to 100 scale, with status from
            // formatProgress(progress, total).
            if (item.getProgress() >= 100) {
                status = context.getResources().getString(2131886559);
                DownloadViewHolder.getProgress(holder).setIndeterminate(true);
                DownloadViewHolder.getCheckBox(holder).setVisibility(View.INVISIBLE);
                DownloadViewHolder.getProgress(holder).setProgress(0);
                DownloadViewHolder.getProgress(holder).setMax(100);
            } else if (item.getProgress() <= 0) {
                status = context.getResources().getString(2131886561);
                DownloadViewHolder.getProgress(holder).setIndeterminate(true);
                DownloadViewHolder.getProgress(holder).setProgress(0);
                DownloadViewHolder.getProgress(holder).setMax(100);
            } else {
                status = context.getResources().getString(2131886560, FilePathHelper.formatProgress(item.getProgress(), item.getTotal()));
                DownloadViewHolder.getProgress(holder).setIndeterminate(false);
                DownloadViewHolder.getProgress(holder).setProgress(item.getProgress());
                DownloadViewHolder.getProgress(holder).setMax(100);
            }
            DownloadViewHolder.getSubtitle(holder).setVisibility(View.VISIBLE);
        } else {
            DownloadViewHolder.getProgress(holder).setVisibility(View.GONE);
            DownloadViewHolder.getSubtitle(holder).setVisibility(View.GONE);
        }

        // An installed entry never shows an indeterminate bar, whatever the branch above chose.
        if (item.isInstalled())
            DownloadViewHolder.getProgress(holder).setIndeterminate(false);

        DownloadViewHolder.getStatus(holder).setText(status);
        return view;
    }

    /**
     * Holds the row's child views in the view's tag, so findViewById runs only when a row is first
     * inflated.
     */
    private static class DownloadViewHolder {

        private AppCompatCheckBox checkBox;
        private ImageView icon;
        private AppCompatTextView status;
        private AppCompatTextView subtitle;
        private AppCompatTextView title;
        private ProgressBar progress;

        private DownloadViewHolder() {
            super();
        }

        static AppCompatCheckBox getCheckBox(DownloadViewHolder holder) {
            return holder.checkBox;
        }

        static ImageView getIcon(DownloadViewHolder holder) {
            return holder.icon;
        }

        static AppCompatTextView getStatus(DownloadViewHolder holder) {
            return holder.status;
        }

        static AppCompatTextView getTitle(DownloadViewHolder holder) {
            return holder.title;
        }

        static AppCompatTextView getSubtitle(DownloadViewHolder downloadViewHolder) {
            return downloadViewHolder.subtitle;
        }

        static ProgressBar getProgress(DownloadViewHolder holder) {
            return holder.progress;
        }

        static void setCheckBox(DownloadViewHolder holder, AppCompatCheckBox checkBox) {
            holder.checkBox = checkBox;
        }

        static void setIcon(DownloadViewHolder holder, ImageView icon) {
            holder.icon = icon;
        }

        static void setStatus(DownloadViewHolder holder, AppCompatTextView status) {
            holder.status = status;
        }

        static void setTitle(DownloadViewHolder holder, AppCompatTextView title) {
            holder.title = title;
        }

        static void setSubtitle(DownloadViewHolder downloadViewHolder, AppCompatTextView subtitle) {
            downloadViewHolder.subtitle = subtitle;
        }

        static void setProgress(DownloadViewHolder downloadViewHolder, ProgressBar progress) {
            downloadViewHolder.progress = progress;
        }
    }
}
