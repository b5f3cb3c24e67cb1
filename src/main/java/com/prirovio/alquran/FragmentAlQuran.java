/*
 * Shows one reader page as a RecyclerView over rows, a flat list of int pairs that buildRows
 * computes from the Quran index. AyaAdapter binds each pair, taking text sizes and tajweed
 * switches from App.instance.settings and the zoom from the murattal preferences. The selection
 * lives in selectedSura, selectedAya and actionMode. select sets them, rebinds every row and opens
 * a bottom sheet whose actions all work on that pair. Bookmarks go through BookmarkDao, and every
 * change to bookmarks or to the last read raises the cloud flag. The host is reached only through
 * ActivityQuran instanceof checks, so other hosts just skip those calls.
 */
package com.prirovio.alquran;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirovio.alquran.arabic.TextViewArabic;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.BookmarkItem;
import com.prirovio.alquran.databinding.BottomActionAyaDarkBinding;
import com.prirovio.alquran.databinding.BottomActionAyaLightBinding;

import java.util.ArrayList;
import java.util.List;

import app.util.TypefaceCache;
import app.zenbenex.ZenbenexHighlighter;
import bookmarks.BookmarkDao;
import config.SettingsStore;
import quran.QuranIndex;

/**
 * One page of the reader: the ayas of a sura (PAGING 1) or of a juz (PAGING 2), each with its
 * Arabic text in tajweed colours, its latin reading and its translation. Tapping an aya selects it
 * and opens its actions: bookmark, copy, share, last read and play.
 */
public class FragmentAlQuran extends Fragment {

    /** Font zoom in ten-thousandths, kept with the murattal settings: 10000 is the stored sizes. */
    private static final String ZOOM = "spausc";
    /**
     * Each step is 10% of the stored sizes; the limits are 0.3× and 6.6×.
     */
    private static final float ZOOM_STEP = 1000, ZOOM_MIN = 3000, ZOOM_MAX = 66000;

    /**
     * Set from the bookmarks when an aya is selected and updated on add and remove; nothing in
     * this class reads it.
     */
    public boolean bookmarked = false;
    /**
     * True while an aya is selected; it gates the bookmark actions and the row highlight.
     */
    public boolean actionMode = false;
    /**
     * Created in onCreateView and null before it, which getPosition allows for.
     */
    public LinearLayoutManager layoutManager;

    private final List<int[]> rows = new ArrayList<>();
    /**
     * These defaults stay when the fragment is created without arguments.
     */
    private int paging = 1;
    private int startSura = 1;
    private int startAya = 1;
    /**
     * Both are 0 while nothing is selected.
     */
    private int selectedSura;
    private int selectedAya;
    private RecyclerView recyclerView;
    /**
     * Only one sheet is shown at a time; showActions and resetSelection dismiss the old one.
     */
    private BottomSheetDialog actionSheet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            paging = args.getInt("PAGING", 1);
            startSura = args.getInt("SURA", 1);
            startAya = args.getInt("AYA", 1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_alquran, container, false);
        layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached before rows are filled; buildRows still runs before the first
        // layout pass, so the first bind sees the rows.
        recyclerView.setAdapter(new AyaAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Runs on every scroll event, so the header update must stay cheap.
                updateHeader();
            }
        });
        buildRows();
        int first = indexOf(startSura, startAya);
        // On a sura page opened at aya 1, rows are {2,0},{2,1}, first is 1 and the list scrolls to
        // 0 so the title shows; a start not found (-1) scrolls to 0.
        layoutManager.scrollToPositionWithOffset(first > 0 && startAya == 1 ? first - 1 : Math.max(first, 0), 0);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader();
    }

    /** The reader's header follows the page shown and how far it is read. */
    private void updateHeader() {
        if (getActivity() instanceof ActivityQuran) {
            ((ActivityQuran) getActivity()).updateSuraHeader();
        }
    }

    /** Rows of the page: {sura, 0} for a sura's title, {sura, aya} for an aya. */
    private void buildRows() {
        // Clearing keeps a rebuild from doubling the list.
        rows.clear();
        QuranIndex index = App.instance.loadIndex(requireContext());
        // Without unpacked data the page stays empty.
        if (index == null) {
            return;
        }
        QuranIndex.AyaPosition from;
        QuranIndex.AyaPosition to;
        if (paging == 2) {
            // Page scheme 2 gives the juz that holds the start aya and its first and last aya.
            int page = index.findPage(2, startSura, startAya);
            from = index.getPageStart(2, page);
            to = index.getPageEnd(2, page);
        } else {
            // A sura page always spans the whole sura; startAya only decides where it scrolls.
            from = new QuranIndex.AyaPosition(startSura, 1);
            to = new QuranIndex.AyaPosition(startSura, index.getSura(startSura).ayaCount);
        }
        // For a range 2:253 to 3:92 this gives 2:253…2:286, then {3,0}, then 3:1…3:92.
        for (int sura = from.sura; sura <= to.sura; sura++) {
            int first = sura == from.sura ? from.aya : 1;
            int last = sura == to.sura ? to.aya : index.getSura(sura).ayaCount;
            // A title row is added only where a sura begins inside the page.
            if (first == 1) {
                rows.add(new int[]{sura, 0});
            }
            for (int aya = first; aya <= last; aya++) {
                rows.add(new int[]{sura, aya});
            }
        }
    }

    private int indexOf(int sura, int aya) {
        // A linear scan that returns -1 when the pair is absent.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[0] == sura && rows.get(i)[1] == aya) {
                return i;
            }
        }
        return -1;
    }

    /** The aya at the top of the page as it is scrolled, or where the page opened. */
    public QuranIndex.AyaPosition getPosition() {
        int first = layoutManager == null ? -1 : layoutManager.findFirstVisibleItemPosition();
        // This covers both the time before the first layout and an empty page.
        if (first < 0 || first >= rows.size()) {
            return new QuranIndex.AyaPosition(startSura, startAya);
        }
        int[] row = rows.get(first);
        // A title row has aya 0, so it reports as aya 1 of that sura.
        return new QuranIndex.AyaPosition(row[0], Math.max(row[1], 1));
    }

    /** Shows the page again with the current settings. */
    public void refreshContent() {
        if (getContext() == null) {
            return;
        }
        // The settings are reloaded from storage so that changes made on other screens show, then
        // every row is rebound.
        App.instance.settings.load(getContext());
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private SharedPreferences murattalPrefs() {
        return requireContext().getSharedPreferences("murattal_audio_by_example", Context.MODE_PRIVATE);
    }

    private float zoom() {
        // The default 10000 means the stored sizes unchanged.
        return murattalPrefs().getFloat(ZOOM, 10000);
    }

    private void setZoom(float zoom) {
        // The value is clamped before saving, e.g. 65500 + 1000 stores 66000 and 2500 stores 3000.
        murattalPrefs().edit().putFloat(ZOOM, Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom))).apply();
        refreshContent();
    }

    public void increaseFontSize() {
        setZoom(zoom() + ZOOM_STEP);
    }

    public void decreaseFontSize() {
        setZoom(zoom() - ZOOM_STEP);
    }

    public void resetSelection() {
        // Clearing the pair is not needed for the highlight, since it also requires actionMode.
        actionMode = false;
        selectedSura = 0;
        selectedAya = 0;
        if (actionSheet != null && actionSheet.isShowing()) {
            actionSheet.dismiss();
        }
        refreshContent();
    }

    private void select(int sura, int aya) {
        actionMode = true;
        selectedSura = sura;
        selectedAya = aya;
        // This is worked out before the rebind so that the flag is current when the sheet opens.
        bookmarked = isBookmarked(sura, aya);
        // The selection is set before this rebind, so the tapped row is highlighted.
        refreshContent();
        if (getActivity() instanceof ActivityQuran) {
            ((ActivityQuran) getActivity()).updateControlsVisibility();
        }
        showActions();
    }

    private List<BookmarkFolder> folders() {
        // Opens a new DAO on every call and reads every folder with its items.
        return new BookmarkDao(requireContext()).getFoldersWithItemsSorted();
    }

    private boolean isBookmarked(int sura, int aya) {
        // Scans every item of every folder on each selection.
        for (BookmarkFolder folder : folders()) {
            for (int i = 0; i < folder.getItemCount(); i++) {
                BookmarkItem item = folder.getItem(i);
                if (item.getSura() == sura && item.getAya() == aya) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Raises the flag that makes the next sync send the bookmarks. */
    private void markCloudChange() {
        requireContext().getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE).edit()
                .putBoolean("cloudNeedChange", true).apply();
    }

    /** Asks for a folder, an existing one or a new name, and bookmarks the selected aya there. */
    public void addBookmark() {
        if (!actionMode) {
            return;
        }
        List<BookmarkFolder> folders = folders();
        // The names are a snapshot whose positions match the dialog's list, so which maps straight
        // to a folder name.
        String[] names = new String[folders.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = folders.get(i).getName();
        }
        // Inflated with no parent because the dialog takes the view.
        View folderView = LayoutInflater.from(requireContext()).inflate(R.layout.edittext_folder_rename, null);
        EditText newFolder = folderView.findViewById(R.id.editTextFolder);
        newFolder.setHint(R.string.bookmark_new_folder);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.menu_bookmark)
                .setView(folderView)
                .setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names),
                        (dialog, which) -> addBookmark(names[which]))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String name = newFolder.getText().toString().trim();
                    // A blank new name is ignored and nothing is bookmarked.
                    if (!name.isEmpty()) {
                        addBookmark(name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Bookmarks the selected aya into the named folder, made when it does not exist. */
    public void addBookmark(String folderName) {
        // Needs a selection; the dialog reaches it only after the actionMode check.
        BookmarkDao dao = new BookmarkDao(requireContext());
        // An existing folder name is reused, and the item is added only if it isn't there yet.
        dao.addItemIfAbsent(dao.getOrCreateFolder(folderName), selectedSura, selectedAya);
        bookmarked = true;
        markCloudChange();
        App.showToast(requireContext(), getString(R.string.bookmark_added, folderName));
    }

    /** Takes the selected aya out of every folder that holds it. */
    public void removeBookmark() {
        if (!actionMode) {
            return;
        }
        BookmarkDao dao = new BookmarkDao(requireContext());
        // Every match is deleted, because the same aya can sit in several folders.
        for (BookmarkFolder folder : folders()) {
            for (int i = 0; i < folder.getItemCount(); i++) {
                BookmarkItem item = folder.getItem(i);
                if (item.getSura() == selectedSura && item.getAya() == selectedAya) {
                    dao.deleteItem(folder.getID(), item.getID());
                }
            }
        }
        // The flag is cleared even when no folder held the aya.
        bookmarked = false;
        markCloudChange();
    }

    private void showActions() {
        boolean dark = App.instance.settings.isDarkTheme(requireContext());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View root;
        TextView title;
        View[] actions;
        // Both bindings have the same ids; the actions array order must match the indexes 0 to 4
        // used below.
        if (dark) {
            BottomActionAyaDarkBinding binding = BottomActionAyaDarkBinding.inflate(inflater);
            root = binding.getRoot();
            title = binding.actTitle;
            actions = new View[]{binding.actBookmark, binding.actCopy, binding.actShare, binding.actLastRead, binding.actPlay};
        } else {
            BottomActionAyaLightBinding binding = BottomActionAyaLightBinding.inflate(inflater);
            root = binding.getRoot();
            title = binding.actTitle;
            actions = new View[]{binding.actBookmark, binding.actCopy, binding.actShare, binding.actLastRead, binding.actPlay};
        }
        title.setText(App.instance.getVerseTitle(requireContext(), selectedSura, selectedAya));
        actions[0].setOnClickListener(v -> {
            // The sheet closes before the folder dialog opens over the reader.
            actionSheet.dismiss();
            addBookmark();
        });
        actions[1].setOnClickListener(v -> copyAya());
        actions[2].setOnClickListener(v -> shareAya());
        actions[3].setOnClickListener(v -> saveLastRead());
        actions[4].setOnClickListener(v -> playFromAya());
        // Any older sheet is dismissed so that a new selection never stacks two.
        if (actionSheet != null && actionSheet.isShowing()) {
            actionSheet.dismiss();
        }
        actionSheet = new BottomSheetDialog(requireContext());
        actionSheet.setContentView(root);
        actionSheet.show();
    }

    private String ayaText() {
        // Not null here: rows exist only after loadIndex succeeded, and the selection comes from a
        // bound row.
        QuranIndex index = App.instance.index;
        // Arabic, a blank line, the translation, then the title in brackets, e.g. "(Al-Baqarah:
        // 255)".
        return index.getArabic(selectedSura, selectedAya) + "\n\n" + index.getTranslation(selectedSura, selectedAya)
                + "\n(" + App.instance.getVerseTitle(requireContext(), selectedSura, selectedAya) + ")";
    }

    private void copyAya() {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), ayaText()));
        App.showToast(requireContext(), getString(R.string.copied));
        actionSheet.dismiss();
    }

    private void shareAya() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ayaText());
        startActivity(Intent.createChooser(share, getString(R.string.share_app_menu)));
        actionSheet.dismiss();
    }

    /** Stored where the bookmark list reads the last-read aya. */
    private void saveLastRead() {
        // Sura and aya are stored as text, with the time in milliseconds.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putString("lastReadSura", String.valueOf(selectedSura))
                .putString("lastReadAya", String.valueOf(selectedAya))
                .putLong("lastReadDate", System.currentTimeMillis())
                .apply();
        markCloudChange();
        App.showToast(requireContext(), getString(R.string.last_read_saved));
        actionSheet.dismiss();
    }

    private void playFromAya() {
        // The start sura and aya are written under uwnsl and mskdj before the host's start check
        // runs.
        murattalPrefs().edit().putInt("uwnsl", selectedSura).putInt("mskdj", selectedAya).apply();
        actionSheet.dismiss();
        if (getActivity() instanceof ActivityQuran) {
            ((ActivityQuran) getActivity()).checkPermissionsAndStart();
        }
    }

    private class AyaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a sura title and 1 an aya.
            return rows.get(position)[1] == 0 ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.row_sura_title : R.layout.row_aya;
            // ViewHolder is abstract, so an empty anonymous subclass holds the row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Context context = holder.itemView.getContext();
            int sura = rows.get(position)[0];
            int aya = rows.get(position)[1];
            // Title rows show e.g. "2. Al-Baqarah" and need no other binding.
            if (aya == 0) {
                ((TextView) holder.itemView.findViewById(R.id.sura_title)).setText(
                        sura + ". " + App.getSuraName(context, sura));
                return;
            }
            SettingsStore settings = App.instance.settings;
            QuranIndex index = App.instance.index;
            // The zoom becomes a multiplier, e.g. 12000 gives 1.2 and turns Arabic size 20 into
            // 24.
            float scale = zoom() / 10000f;
            boolean dark = settings.isDarkTheme(context);

            TextView number = holder.itemView.findViewById(R.id.aya_number);
            number.setText(String.valueOf(aya));

            TextViewArabic arabic = holder.itemView.findViewById(R.id.aya_arabic);
            arabic.setTypeface(TypefaceCache.loadTypeface("qalammajeed3.ttf", context));
            arabic.setTextSize(settings.arabicSize * scale);
            arabic.getTextPaint().setColor(App.getColorCompat(context, dark ? R.color.textColorWprimaryDark : R.color.textColorWprimaryLight));
            // Each tajweed rule is coloured only when its switch in the settings is on.
            arabic.setText(ZenbenexHighlighter.highlight(context, index.getArabic(sura, aya), dark,
                    settings.tjwIkhfa, settings.tjwIkhfaSyafawi, settings.tjwIdghamWithoutGhunna, settings.tjwGhunna,
                    settings.tjwIdghamWithGhunna, settings.tjwIdghamMimi, settings.tjwIqlab, settings.tjwQalqalah));

            TextView latin = holder.itemView.findViewById(R.id.aya_latin);
            latin.setText(index.getLatin(sura, aya));
            latin.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.latinSize * scale);

            TextView translation = holder.itemView.findViewById(R.id.aya_translation);
            translation.setText(index.getTranslation(sura, aya));
            translation.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.translationSize * scale);

            // Set on every bind so that a recycled row loses an old highlight.
            holder.itemView.setSelected(actionMode && sura == selectedSura && aya == selectedAya);
            // The listener is set again on each bind so it captures this row's pair, not a
            // recycled one.
            holder.itemView.setOnClickListener(v -> select(sura, aya));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
