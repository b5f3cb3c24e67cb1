/*
 * Robolectric tests that drive the bookmark feature through its screens and check the results in
 * the list, in BookmarkDao and in the accounts StandInServer keeps. Most tests start with
 * Host.launch and bookmarkFromTheReader, then open the bookmark tab with openBookmarks and read
 * its ListAdapter, where BookmarkFolder and BookmarkItem rows are mixed. The sign-in helpers run
 * the sign-in dialog and the account chooser, then hand the chooser's result back to the list
 * screen. Sync tests clear the server accounts first, so the one account that sign-in creates is
 * the one they inspect.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.BookmarkItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import bookmarks.BookmarkDao;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    @After
    public void signOut() {
        // The FirebaseAuth instance is shared across the process, so signing out after every test
        // keeps a user signed in by one test from changing how the next one starts.
        FirebaseAuth.getInstance().signOut();
    }

    /** Bookmarks two ayas of Al-Fatihah from the reader, each into its folder, and marks aya 4 as last read. */
    private static void bookmarkFromTheReader() throws Exception {
        // Opens the reader on sura 1, aya 1, and idles so the pager and its first page are laid
        // out before rows are tapped.
        Intent intent = new Intent(Host.app(), ActivityQuran.class).putExtra("PAGING", 1).putExtra("SURA", 1).putExtra("AYA", 1);
        ActivityQuran reader = Robolectric.buildActivity(ActivityQuran.class, intent).setup().get();
        Host.idle();
        ViewPager pager = reader.findViewById(R.id.quranPager);
        // instantiateItem for the current item returns the fragment the adapter already holds for
        // the page on screen; its root view is the RecyclerView of ayas.
        FragmentAlQuran page = (FragmentAlQuran) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        RecyclerView ayas = (RecyclerView) page.getView();
        // Each addBookmark follows a tap, so it acts on the row just tapped. The later assertions
        // show what the positions give: row 5 is aya 5, the first item in Amalan, and row 4
        // becomes last-read aya 4.
        tapRow(ayas, 2);
        page.addBookmark("Zikir");
        tapRow(ayas, 5);
        page.addBookmark("Amalan");
        tapRow(ayas, 4);
        // Tapping row 4 opened a dialog; its actLastRead view stores that aya as last read. The
        // idle lets the write finish before the test goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.actLastRead).performClick();
        Host.idle();
    }

    private static void tapRow(RecyclerView rows, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled to and the looper idled before the click.
        rows.scrollToPosition(position);
        Host.idle();
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static FragmentBookmark openBookmarks() throws Exception {
        // The TAB extra selects the tab the list screen shows. bookmarksOf fails with an
        // AssertionError if no FragmentBookmark ends up attached.
        return bookmarksOf(Robolectric.buildActivity(ActivityList.class, new Intent(Host.app(), ActivityList.class).putExtra("TAB", 2)).setup());
    }

    private static FragmentBookmark bookmarksOf(ActivityController<ActivityList> controller) throws Exception {
        ActivityList list = controller.get();
        Host.idle();
        // The fragment manager is searched by type, so the lookup does not depend on the order in
        // which the tabs were added.
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentBookmark) {
                return (FragmentBookmark) fragment;
            }
        }
        throw new AssertionError("no bookmark tab");
    }

    /**
     * Only BookmarkFolder rows are kept, in adapter order, so the returned list shows the current
     * sort. The BookmarkItem rows between the folders are skipped.
     */
    private static List<String> folderNames(FragmentBookmark bookmarks) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = bookmarks.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof BookmarkFolder) {
                names.add(((BookmarkFolder) adapter.getItem(i)).getName());
            }
        }
        return names;
    }

    /**
     * Returns the adapter position of the nth row of the given kind, counting from 0. The
     * post-decrement compares before it decrements: with nth 1, the first match sees 1 and leaves
     * 0, and the second match returns. If there are too few matches, it throws.
     */
    private static int positionOf(FragmentBookmark bookmarks, Class<?> kind, int nth) {
        ListAdapter adapter = bookmarks.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (kind.isInstance(adapter.getItem(i)) && nth-- == 0) {
                return i;
            }
        }
        throw new AssertionError();
    }

    /**
     * Clicks a button of the newest dialog, then idles so the work that button starts can post
     * back before anything is asserted.
     */
    private static void press(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    /**
     * Checks that the bookmarks show in their folders, that the four sort choices order the
     * folders, and that the last-read header resumes the reader.
     */
    @Test
    public void readerBookmarksShowInTheirFoldersSortAndTheLastReadResumesTheReader() throws Exception {
        Host.launch();
        bookmarkFromTheReader();
        FragmentBookmark bookmarks = openBookmarks();
        // Zikir was filled first, yet Amalan is listed first when the tab opens.
        assertEquals(List.of("Amalan", "Zikir"), folderNames(bookmarks));
        // The first item row belongs to the first folder, Amalan, which got the aya tapped at row
        // 5.
        BookmarkItem first = (BookmarkItem) bookmarks.getListAdapter().getItem(positionOf(bookmarks, BookmarkItem.class, 0));
        assertEquals(5, first.getAya());

        ActivityList list = (ActivityList) bookmarks.requireActivity();
        // newest first, oldest first, A to Z, Z to A
        String[][] orders = {{"Amalan", "Zikir"}, {"Zikir", "Amalan"}, {"Amalan", "Zikir"}, {"Zikir", "Amalan"}};
        // Each pass opens the sort dialog from firstButton and picks choice number order; the
        // expected folder order sits at the same index of orders. Amalan was created after Zikir,
        // so newest first puts it first.
        for (int order = 0; order < 4; order++) {
            list.firstButton.performClick();
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // performItemClick needs a row view, so the adapter builds one for that index.
            choices.performItemClick(choices.getAdapter().getView(order, null, choices), order, order);
            Host.idle();
            assertEquals("sort " + order, List.of(orders[order]), folderNames(bookmarks));
        }

        // Tapping the bookmark head offers read or listen; choice 0 starts the reader at the last
        // read stored earlier, sura 1, aya 4.
        bookmarks.requireView().findViewById(R.id.bookmark_head).performClick();
        ListView readOrListen = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        readOrListen.performItemClick(readOrListen.getAdapter().getView(0, null, readOrListen), 0, 0);
        Intent reader = shadowOf(list).getNextStartedActivity();
        assertEquals(1, reader.getIntExtra("SURA", 0));
        assertEquals(4, reader.getIntExtra("AYA", 0));
    }

    /**
     * Checks that renaming a folder to an empty or taken name is refused and that deleting an item
     * and a folder empties the store.
     */
    @Test
    public void foldersAreRenamedUnlessEmptyOrTakenAndFoldersAndItemsAreDeleted() throws Exception {
        Host.launch();
        bookmarkFromTheReader();
        FragmentBookmark bookmarks = openBookmarks();
        ListView rows = bookmarks.getListView();
        // Index 1 among the folders is Zikir, the second folder in the order the tab opens with.
        int zikir = positionOf(bookmarks, BookmarkFolder.class, 1);
        rows.performItemClick(null, zikir, zikir);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.editTextFolder);
        // A refused name leaves the dialog open, so the same EditText is filled again for each
        // try. Both the empty name and the taken name "Amalan" leave the folders unchanged.
        name.setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        name.setText("Amalan");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Amalan", "Zikir"), folderNames(bookmarks));
        name.setText("Doa");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Amalan", "Doa"), folderNames(bookmarks));

        int item = positionOf(bookmarks, BookmarkItem.class, 0);
        // The long-click listener is called directly with the row position; the view argument can
        // be null here.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, item, item);
        press(DialogInterface.BUTTON_POSITIVE);
        int folder = positionOf(bookmarks, BookmarkFolder.class, 0);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, folder, folder);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), folderNames(bookmarks));
        // A fresh BookmarkDao reads the store again, so the emptiness is checked in the database
        // as well as in the adapter.
        assertEquals(0, new BookmarkDao(Host.app()).getFoldersWithItemsSorted().size());
    }

    /** Signs in through the sign-in dialog and Google's account chooser, then the cloud login and the first sync. */
    private static void signIn(FragmentBookmark bookmarks) throws Exception {
        // Sign-in is split in two so that a test can choose an account without waiting for
        // folders, which an empty account never gets.
        chooseAccount(bookmarks);
        awaitSync();
    }

    private static void chooseAccount(FragmentBookmark bookmarks) throws Exception {
        Activity list = bookmarks.requireActivity();
        // signInButton opens a confirmation dialog. Pressing its positive button starts the
        // account chooser for a result, which is taken from the shadow of the list screen.
        bookmarks.requireView().findViewById(R.id.signInButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
        // The chooser activity is built from the class its intent names and set up. Its result
        // code and result intent are then passed back to the list screen, as the system would
        // deliver them to onActivityResult.
        Activity account = Robolectric.buildActivity(Class.forName(chooser.getComponent().getClassName()).asSubclass(Activity.class), chooser).setup().get();
        shadowOf(list).receiveResult(chooser, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
    }

    private static void awaitSync() throws Exception {
        // The export has reached the server once an account exists and its first account holds
        // folders.
        Host.idleUntil(() -> !Host.serverAccounts().isEmpty() && !Host.serverAccounts().values().iterator().next().folders.isEmpty());
        // the import that follows the export gives the local folders their online ids
        Host.idleUntil(() -> new BookmarkDao(Host.app()).getFolders().stream().allMatch(f -> ((BookmarkFolder) f).getIDOnline() != 0));
    }

    /**
     * Checks that signing in exports the local bookmarks and that signing in again on an emptied
     * install imports them back.
     */
    @Test
    public void signingInExportsTheBookmarksAndAFreshInstallImportsThemBack() throws Exception {
        Host.launch();
        // Accounts from earlier tests are dropped, so iterator().next() later returns the account
        // this sign-in creates.
        Host.serverAccounts().clear();
        bookmarkFromTheReader();
        FragmentBookmark bookmarks = openBookmarks();
        signIn(bookmarks);
        // There is one account per signed-in user, so the first value is the account this test
        // created.
        StandInServer.Account account = Host.serverAccounts().values().iterator().next();
        assertEquals(2, account.folders.size());
        // The last read is stored on the server as a string: aya 4 gives "4".
        assertEquals("4", account.lastReadAya);

        // a fresh install: no local bookmarks, signed out
        FirebaseAuth.getInstance().signOut();
        // Deleting the database removes every local folder and item. The cloudNeedChange flag is
        // cleared as a fresh install would have it;
        // homeExportsAPendingChangeOnResumeForASignedInUser shows that a true flag leads to an
        // export.
        Host.app().deleteDatabase("bookmarks.db");
        Host.app().getSharedPreferences("remote_config_by_example", 0).edit().putBoolean("cloudNeedChange", false).commit();
        FragmentBookmark fresh = openBookmarks();
        assertEquals(List.of(), folderNames(fresh));
        signIn(fresh);
        // The import runs in the background, so the test waits until both folders appear in the
        // fresh list.
        Host.idleUntil(() -> folderNames(fresh).size() == 2);
        assertEquals(List.of("Amalan", "Zikir"), folderNames(fresh));
    }

    /**
     * Checks that a new account with no last read can sign in, and that the automatic sync later
     * exports a folder created afterwards.
     */
    @Test
    public void aNewAccountWithNoLastReadSignsInAndAutoSyncCarriesALaterFolder() throws Exception {
        Host.launch();
        Host.serverAccounts().clear();
        FragmentBookmark bookmarks = openBookmarks();
        // chooseAccount is used instead of signIn because awaitSync waits for folders, and this
        // account has none.
        chooseAccount(bookmarks);
        Host.idleUntil(() -> !Host.serverAccounts().isEmpty());
        Host.idle();
        StandInServer.Account account = Host.serverAccounts().values().iterator().next();
        assertTrue(account.folders.isEmpty());
        new BookmarkDao(Host.app()).getOrCreateFolder("Doa");
        // Each pass moves the main looper's clock on by 10 seconds so that a delayed sync tick can
        // run, then waits for the export. At most three passes, 30 simulated seconds, are tried,
        // and the loop stops early once a folder arrives.
        for (int tick = 0; tick < 3 && account.folders.isEmpty(); tick++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            Host.idleUntil(() -> !account.folders.isEmpty());
        }
        assertTrue(account.folders.stream().anyMatch(f -> f.name.equals("Doa")));
    }

    /**
     * Checks that the automatic sync stays stopped on pause even when an import ended while the
     * screen was paused.
     */
    @Test
    public void autoSyncStopsOnPauseAfterAnImportThatEndedWhileTheScreenWasPaused() throws Exception {
        Host.launch();
        Host.serverAccounts().clear();
        ActivityController<ActivityList> list = Robolectric.buildActivity(ActivityList.class, new Intent(Host.app(), ActivityList.class).putExtra("TAB", 2)).setup();
        FragmentBookmark bookmarks = bookmarksOf(list);
        chooseAccount(bookmarks);
        Host.idleUntil(() -> !Host.serverAccounts().isEmpty());
        Host.idle();
        StandInServer.Account account = Host.serverAccounts().values().iterator().next();
        // the import that resuming starts ends while the screen is paused, and schedules the tick
        android.widget.ImageButton sync = list.get().secondButton;
        // Resuming starts an import; the pause right after means it ends while the screen is
        // paused. The sync button's animation being cleared is taken as the sign that a sync has
        // finished.
        list.pause().resume().pause();
        Host.idleUntil(() -> sync.getAnimation() == null);
        list.resume();
        Host.idleUntil(() -> sync.getAnimation() == null);
        // After the last pause, a new folder and three 10-second ticks must not reach the server.
        list.pause();
        new BookmarkDao(Host.app()).getOrCreateFolder("Doa");
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            Host.idle();
        }
        assertTrue(account.folders.stream().noneMatch(f -> f.name.equals("Doa")));
    }

    /**
     * Checks that the home screen, on resume, exports a change marked as pending when a user is
     * signed in.
     */
    @Test
    public void homeExportsAPendingChangeOnResumeForASignedInUser() throws Exception {
        // The home controller is kept so that the home screen itself can be paused and resumed
        // later.
        org.robolectric.android.controller.ActivityController<ActivityHome> home = Host.launch();
        Host.serverAccounts().clear();
        bookmarkFromTheReader();
        signIn(openBookmarks());
        StandInServer.Account account = Host.serverAccounts().values().iterator().next();
        new BookmarkDao(Host.app()).getOrCreateFolder("Doa");
        // The folder is created directly through the DAO and the pending flag is set by hand. The
        // resume of the home screen should export it, and the flag turns false once that is done.
        Host.app().getSharedPreferences("remote_config_by_example", 0).edit().putBoolean("cloudNeedChange", true).commit();
        home.pause().resume();
        Host.idleUntil(() -> !Host.app().getSharedPreferences("remote_config_by_example", 0).getBoolean("cloudNeedChange", true));
        assertTrue(account.folders.stream().anyMatch(f -> f.name.equals("Doa")));
    }

    /**
     * Checks that renaming and deleting while signed in go through the server, and that deleting
     * the account removes it and signs the user out.
     */
    @Test
    public void onlineRenameAndDeleteGoThroughTheServerAndDeletingTheAccountEmptiesIt() throws Exception {
        Host.launch();
        Host.serverAccounts().clear();
        bookmarkFromTheReader();
        FragmentBookmark bookmarks = openBookmarks();
        signIn(bookmarks);
        StandInServer.Account account = Host.serverAccounts().values().iterator().next();
        Host.idleUntil(() -> positionOf(bookmarks, BookmarkFolder.class, 0) >= 0);

        ListView rows = bookmarks.getListView();
        int zikir = positionOf(bookmarks, BookmarkFolder.class, 1);
        // Renames Zikir to Doa while signed in; the server is expected to hold a Doa folder that
        // is not marked deleted.
        rows.performItemClick(null, zikir, zikir);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextFolder)).setText("Doa");
        press(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> account.folders.stream().anyMatch(f -> f.name.equals("Doa")));
        assertTrue(account.folders.stream().anyMatch(f -> f.name.equals("Doa") && f.deleted == 0));

        int amalan = positionOf(bookmarks, BookmarkFolder.class, 0);
        // Deleting Amalan online leaves its record on the server with deleted set to 1, instead of
        // removing it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, amalan, amalan);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> account.folders.stream().anyMatch(f -> f.name.equals("Amalan") && f.deleted == 1));
        assertTrue(account.folders.stream().anyMatch(f -> f.name.equals("Amalan") && f.deleted == 1));

        // relativeAccount opens the account detail screen. There, account_delete and the positive
        // button remove the account on the server and sign the user out.
        bookmarks.requireView().findViewById(R.id.relativeAccount).performClick();
        ActivityAccountDetail detail = (ActivityAccountDetail) Host.openNext(bookmarks.requireActivity()).get();
        detail.findViewById(R.id.account_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> Host.serverAccounts().isEmpty());
        assertTrue(Host.serverAccounts().isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * Checks that each login error signs the user out and shows that error's message.
     */
    @Test
    public void loginErrorsSignTheUserOutWithTheirMessage() throws Exception {
        Host.launch();
        FragmentBookmark bookmarks = openBookmarks();
        // codes and messages are paired by index. Each code is served as loginResult; the test
        // waits for the sign-out and compares the dialog message with the string at the same
        // index.
        int[] codes = {11, 12, 13, 14, 15, 101};
        int[] messages = {R.string.response_error_10, R.string.response_error_21, R.string.response_error_22,
                R.string.response_error_23, R.string.response_error_24, R.string.response_error_14};
        try {
            for (int i = 0; i < codes.length; i++) {
                Host.server().loginResult = codes[i];
                chooseAccount(bookmarks);
                Host.idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
                assertNull(FirebaseAuth.getInstance().getCurrentUser());
                Host.idle();
                android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                assertEquals(Host.app().getString(messages[i]), message.getText().toString());
                // Each dialog is dismissed so it does not stay open under the next attempt's
                // dialog.
                ShadowDialog.getLatestDialog().dismiss();
            }
        } finally {
            // loginResult is reset even if an assertion fails, so later tests log in normally.
            Host.server().loginResult = null;
        }
    }

    /**
     * Checks that a malformed import leaves the local bookmarks as they were.
     */
    @Test
    public void aMalformedImportLeavesTheLocalBookmarksAsTheyWere() throws Exception {
        Host.launch();
        bookmarkFromTheReader();
        BookmarkDao dao = new BookmarkDao(Host.app());
        // importFolders reports its outcome as a string; for this one-entry array the test expects
        // "14". The two reader folders remain, and "X" is never created, so nothing from the
        // rejected input is written.
        assertEquals("14", dao.importFolders(new JSONArray("[{\"id\":1,\"name\":\"X\"}]")));
        assertEquals(2, new BookmarkDao(Host.app()).getFoldersWithItemsSorted().size());
        assertFalse(new BookmarkDao(Host.app()).folderExists("X"));
    }
}
