/*
 * Flattens a list of bookmark folders into one scrolling sequence in which each folder's header
 * row is followed by one row per bookmark it holds. getCount sums the headers and the items.
 * getItem walks the folders and subtracts each folder's span to map a flat position to a folder or
 * an item. getItemViewType and getView use that mapping to pick one of two row layouts, light or
 * dark according to the mode given at construction. addFolders and removeFolder do not call
 * notifyDataSetChanged, while clearFolders does.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import app.helpers.TimeTextFormatter;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.BookmarkItem;

import quran.QuranIndex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookmarkListAdapter extends BaseAdapter {
    /**
     * Folders in display order; the flat row positions are computed from this order on every call.
     */
    private final List<BookmarkFolder> folders;
    private boolean lightMode;
    private final Context context;

    public BookmarkListAdapter(Context context, boolean lightMode) {
        this.folders = new ArrayList<>();
        this.context = context;
        this.lightMode = lightMode;
    }

    private void addFolder(BookmarkFolder folder) {
        folders.add(folder);
    }

    public void addFolders(List<BookmarkFolder> folders) {
        for (BookmarkFolder folder : folders) {
            this.addFolder(folder);
        }
    }

    public void clearFolders() {
        folders.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Returns the first folder whose items contain the bookmark, by the list's contains check, or
     * null when none does or the list is empty. hasNext is tested before next, so the loop
     * condition only runs on a real folder.
     */
    public BookmarkFolder findFolder(BookmarkItem bookmarkItem) {
        Iterator<BookmarkFolder> iter = folders.iterator();
        BookmarkFolder folder;
        do {
            if (!iter.hasNext()) {
                folder = null;
                break;
            }

            folder = iter.next();
        }
        while (!folder.items.contains(bookmarkItem));
        return folder;
    }

    public void removeFolder(BookmarkFolder bookmarkFolder) {
        folders.remove(bookmarkFolder);
    }

    /**
     * One row per folder plus one per item: two folders holding 3 and 0 items give 2 + 3 + 0 = 5
     * rows.
     */
    public int getCount() {
        int count = folders.size();

        for (int i = 0; i < folders.size(); ++i) {
            count += folders.get(i).getItemCount();
        }

        return count;
    }

    // Each folder takes one row for itself followed by one row per item
    public Object getItem(int position) {
        int i = 0;

        while (i < folders.size()) {
            BookmarkFolder folder = folders.get(i);
            int c = folder.getItemCount();
            // A folder spans c + 1 rows, positions 0 to c, so a larger position lies past it and
            // that span is skipped. With folders of 3 and 2 items, position 5 becomes 5 - 4 = 1 in
            // the second folder and returns that folder's item 0.
            if (position > c) {
                position -= c + 1;
                ++i;
                continue;
            }

            if (position == 0) {
                return folder;
            }

            return folder.getItem(position - 1);
        }

        // A position past the last row yields null.
        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Keeps folder and bookmark rows in separate recycling pools, so the holder casts in getView
     * always match the recycled view; the values must stay below getViewTypeCount.
     */
    public int getItemViewType(int position) {
        Object item = this.getItem(position);
        return item instanceof BookmarkFolder ? 0 : 1;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        Object item = this.getItem(position);
        if (item instanceof BookmarkFolder) {
            FolderViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                view = inflater.inflate(lightMode ? R.layout.row_bookmark_folder_light : R.layout.row_bookmark_folder_dark, viewGroup, false);
                holder = new FolderViewHolder();
                holder.name = view.findViewById(R.id.folder_name);
                holder.name.setSelected(true);
                view.setTag(holder);
            } else {
                holder = (FolderViewHolder) view.getTag();
            }
            BookmarkFolder folder = (BookmarkFolder) item;
            holder.name.setText(folder.getName());
        } else {
            ItemViewHolder holder;
            if (view == null) {
                LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                view = inflater.inflate(lightMode ? R.layout.row_bookmark_item_light : R.layout.row_bookmark_item_dark, viewGroup, false);
                holder = new ItemViewHolder();
                holder.verseText = view.findViewById(R.id.verse_text);
                holder.dateText = view.findViewById(R.id.date_text);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }
            BookmarkItem bookmark = (BookmarkItem) item;
            QuranIndex.SuraInfo sura = App.instance.index.getSura(bookmark.getSura());
            // The value returned by findPage is passed as the last argument of getVerseTitle, next
            // to the sura number and the bookmarked ayah.
            int aya = App.instance.index.findPage(2, sura.number, bookmark.getAya());
            holder.verseText.setText(App.instance.getVerseTitle(context, sura.number, bookmark.getAya(), aya));
            holder.dateText.setText(TimeTextFormatter.formatRelativeDateTime(bookmark.getTimestamp()));
        }
        return view;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Holds the row's text views so a recycled row skips the findViewById lookups.
     */
    static class ItemViewHolder {
        AppCompatTextView verseText;
        AppCompatTextView dateText;
    }

    static class FolderViewHolder {
        AppCompatTextView name;
    }
}
