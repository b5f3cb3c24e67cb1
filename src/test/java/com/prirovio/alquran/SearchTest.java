/*
 * Drives ActivitySearch through its action-bar SearchView. A query is submitted and the test waits
 * for the progress dialog to close. Results are then read from an ExpandableListView whose groups
 * are Group objects holding LabeledText items. Choosing a result or the summary opens a list
 * dialog whose first entry starts the reader with SURA and AYA extras. Other tests cover the
 * phrase scope, the refusal of short queries, the persisted history list, and settings saved
 * before search opens.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prayer.Group;
import app.prayer.LabeledText;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static ActivitySearch openSearch() throws Exception {
        return openSearch(Host.launch().get());
    }

    private static ActivitySearch openSearch(ActivityHome home) throws Exception {
        home.findViewById(R.id.open_search).performClick();
        ActivitySearch search = (ActivitySearch) Host.openNext(home).get();
        // Searching relies on the sura names loaded into App.instance, so the helper waits until
        // they exist.
        Host.idleUntil(() -> App.instance.suraNames != null);
        return search;
    }

    /** The action bar's menu, as its search icon holds it. */
    private static android.view.Menu menuOf(View view) {
        // Depth-first search through the window's views for the first ActionMenuView; its menu
        // holds the search item.
        if (view instanceof androidx.appcompat.widget.ActionMenuView) {
            return ((androidx.appcompat.widget.ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.view.Menu found = menuOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the query and submits it, then waits for the results. */
    private static void submit(ActivitySearch search, String query) throws Exception {
        SearchView field = (SearchView) menuOf(search.getWindow().getDecorView()).findItem(R.id.action_search).getActionView();
        // Passing true submits the query as well as typing it.
        field.setQuery(query, true);
        // Done once the newest dialog is not a ProgressDialog or has closed; a search that shows
        // no progress dialog passes at once.
        Host.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static int resultCount(ActivitySearch search) {
        ExpandableListView results = search.findViewById(R.id.elvResult);
        int count = 0;
        // Totals the items across all groups; before any adapter is set, the count is 0.
        for (int g = 0; results.getExpandableListAdapter() != null && g < results.getExpandableListAdapter().getGroupCount(); g++) {
            count += ((Group) results.getExpandableListAdapter().getGroup(g)).getItems().size();
        }
        return count;
    }

    /**
     * Clicks an entry of the newest list dialog and returns the next activity the search screen
     * started, or null if none started.
     */
    private static Intent chooseFromListDialog(ActivitySearch search, int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void aSuraNameOffersTheSuraAndOpensTheReaderThere() throws Exception {
        ActivitySearch search = openSearch();
        submit(search, "al-baqarah");
        TextView summary = search.findViewById(R.id.summaryText);
        assertTrue(summary.getText().toString(), summary.getText().toString().contains("Surah Al-Baqarah"));
        summary.performClick();
        // Entry 0 of the summary's dialog opens the reader at sura 2, aya 1.
        Intent reader = chooseFromListDialog(search, 0);
        assertEquals(2, reader.getIntExtra("SURA", 0));
        assertEquals(1, reader.getIntExtra("AYA", 0));
    }

    @Test
    public void translationWordsGiveGroupedVersesThatOpenTheReaderAtTheAya() throws Exception {
        ActivitySearch search = openSearch();
        submit(search, "Pemilik hari pembalasan");
        ExpandableListView results = search.findViewById(R.id.elvResult);
        Group first = (Group) results.getExpandableListAdapter().getGroup(0);
        assertEquals("Al-Fatihah", first.getTitle());
        // With group 0 expanded, flat position 1 is its first child, the verse found, and it opens
        // at sura 1, aya 4.
        results.performItemClick(results.getChildAt(1), 1, 0);
        Intent reader = chooseFromListDialog(search, 0);
        assertEquals(1, reader.getIntExtra("SURA", 0));
        assertEquals(4, reader.getIntExtra("AYA", 0));
    }

    @Test
    public void thePhraseScopeNarrowsTheResultsAndShortQueriesAreRefused() throws Exception {
        ActivitySearch search = openSearch();
        // Repeated spaces between the words are accepted.
        submit(search, "kitab   suci");
        int words = resultCount(search);
        ExpandableListView results = search.findViewById(R.id.elvResult);
        int last = results.getExpandableListAdapter().getGroupCount() - 1;
        // A LabeledText's label is the sura and its text the aya, as the later assert shows by
        // comparing them with the intent extras.
        LabeledText shown = (LabeledText) ((Group) results.getExpandableListAdapter().getGroup(last)).getItems().get(0);
        // With group 0 collapsed and only the last group expanded, flat rows 0 to last are the
        // group headers and row last + 1 is that group's first child; with three groups, that is
        // row 3.
        results.collapseGroup(0);
        results.expandGroup(last);
        search.findViewById(R.id.searchSpecial).performClick();
        // tapped while the narrower search runs, the verse is still the one shown
        results.performItemClick(null, last + 1, 0);
        Intent reader = chooseFromListDialog(search, 0);
        assertEquals(shown.getLabel() + ":" + shown.getText(), reader.getIntExtra("SURA", 0) + ":" + reader.getIntExtra("AYA", 0));
        // The phrase search must end with fewer verses than the word search.
        Host.idleUntil(() -> resultCount(search) < words);
        assertTrue(words > resultCount(search));
        // A two-letter query is refused with the invalid_query toast.
        submit(search, "ab");
        assertEquals(Host.app().getString(R.string.invalid_query), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyKeepsSearchesAcrossRestartsAndCanBeEdited() throws Exception {
        ActivitySearch search = openSearch();
        submit(search, "surga");
        submit(search, "neraka");
        // A new activity instance reads the stored history: two entries, with the latest,
        // "neraka", first.
        ActivityController<ActivitySearch> again = Robolectric.buildActivity(ActivitySearch.class).setup();
        Host.idle();
        ListView history = again.get().findViewById(R.id.lvHistory);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("neraka", ((java.util.Map<?, ?>) history.getAdapter().getItem(0)).get("name"));

        // Tapping entry 1 runs "surga" again.
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
        Host.idleUntil(() -> resultCount(again.get()) > 0);
        assertTrue(resultCount(again.get()) > 0);

        ActivitySearch fresh = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        ListView list = fresh.findViewById(R.id.lvHistory);
        View row = list.getAdapter().getView(0, null, list);
        // Long-pressing a row and confirming deletes it, leaving one of the two entries.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, list.getAdapter().getCount());

        // Confirming the dialog that the help view opens leaves the stored history empty.
        fresh.findViewById(R.id.help).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, new data.SearchHistory(fresh).getAll().size());
    }

    @Test
    public void settingsChosenBeforeSearchHoldAndAnArabicQueryFindsTheArticle() throws Exception {
        ActivityController<ActivityHome> home = Host.launch();
        home.get().findViewById(R.id.open_settings).performClick();
        // Home is paused and stopped as it would be beneath the settings screen, then restarted
        // after settings close.
        home.pause().stop();
        ActivityController<ActivitySetting> settings = Host.openNext(home.get());
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.setting_frame_layout);
        ((ListPreference) root.findPreference("searchSource")).setValue("0");
        EditTextPreference size = root.findPreference("fontSizeArabic");
        // The value is stored only if the change listener accepts it, as the preference's own
        // dialog would do.
        if (size.callChangeListener("36")) {
            size.setText("36");
        }
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        settings.pause().stop().destroy();
        home.restart().resume();
        Host.idle();

        ActivitySearch search = openSearch(home.get());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(search);
        assertEquals("0", prefs.getString("searchSource", ""));
        assertEquals("36", prefs.getString("fontSizeArabic", ""));
        submit(search, "\u0627\u0644\u0631\u062d\u0645\u0646");
        ExpandableListView results = search.findViewById(R.id.elvResult);
        // The results for the Arabic query must start with the Al-Fatihah group, while the stored
        // searchSource is "0".
        assertEquals("Al-Fatihah", ((Group) results.getExpandableListAdapter().getGroup(0)).getTitle());
    }
}
