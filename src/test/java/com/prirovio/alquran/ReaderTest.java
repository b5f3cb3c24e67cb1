/*
 * Exercises the path into the Quran reader. The list screen's sura and juz tabs pass PAGING, SURA
 * and AYA extras to ActivityQuran, whose ViewPager holds FragmentAlQuran pages that list ayas in a
 * RecyclerView. Helpers open screens with the same clicks a user makes, pick entries from popup
 * menus and find the page on screen. The tests check the shipped text against App.instance.index,
 * the header and stored position after a swipe, bookmarking into a new folder, font size, and the
 * jump dialog's range check.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.prirovio.alquran.arabic.TextViewArabic;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import bookmarks.BookmarkDao;
import quran.QuranIndex;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private static ActivityList openList() throws Exception {
        ActivityHome home = Host.launch().get();
        home.findViewById(R.id.open_list).performClick();
        return (ActivityList) Host.openNext(home).get();
    }

    /**
     * Searches the list screen's attached fragments for one of the given tab class and returns its
     * RecyclerView. A tab that has not yet been created fails with AssertionError, so switching
     * tabs must be followed by an idle.
     */
    private static RecyclerView listOf(ActivityList list, Class<? extends Fragment> tab) throws Exception {
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.requireView().findViewById(R.id.recyclerview_fragment_recyclerview);
            }
        }
        throw new AssertionError(tab + " not shown");
    }

    /**
     * Asks the pager's adapter for the item at the current position, giving the FragmentAlQuran on
     * screen.
     */
    private static FragmentAlQuran page(ActivityQuran reader) {
        ViewPager pager = reader.findViewById(R.id.quranPager);
        return (FragmentAlQuran) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /**
     * Launches the app, then builds the reader straight from an intent carrying the three extras.
     * The idle afterwards lays out the pages before the test looks at them.
     */
    private static ActivityQuran openReader(int paging, int sura, int aya) throws Exception {
        Host.launch();
        Intent intent = new Intent(Host.app(), ActivityQuran.class).putExtra("PAGING", paging).putExtra("SURA", sura).putExtra("AYA", aya);
        ActivityController<ActivityQuran> reader = org.robolectric.Robolectric.buildActivity(ActivityQuran.class, intent).setup();
        Host.idle();
        return reader.get();
    }

    @Test
    public void theListTabsShowTheSurasAndJuzAndOpenTheReaderThere() throws Exception {
        ActivityList list = openList();
        RecyclerView suras = listOf(list, FragmentSurah.class);
        // All 114 suras are listed; position 1 is sura 2, which opens with PAGING 1.
        assertEquals(114, suras.getAdapter().getItemCount());
        suras.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent reader = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(1, reader.getIntExtra("PAGING", 0));
        assertEquals(2, reader.getIntExtra("SURA", 0));

        ((ViewPager2) list.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        Host.idle();
        RecyclerView juz = listOf(list, FragmentJuz.class);
        assertEquals(30, juz.getAdapter().getItemCount());
        // Position 2, the third juz, opens with PAGING 2 at sura 2, aya 253.
        juz.findViewHolderForAdapterPosition(2).itemView.performClick();
        reader = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(2, reader.getIntExtra("PAGING", 0));
        assertEquals(2, reader.getIntExtra("SURA", 0));
        assertEquals(253, reader.getIntExtra("AYA", 0));
    }

    /** Taps an entry of the popup menu that the view opened. */
    private static void chooseFromMenu(android.view.View button, int position) throws Exception {
        // Clicks the view, takes the newest popup window and clicks its ListView at the given
        // position, passing the position as the id as well.
        button.performClick();
        Host.idle();
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(Host.app()).getLatestPopupWindow();
        android.widget.ListView items = findList(popup.getContentView());
        items.performItemClick(items.getChildAt(position), position, position);
        Host.idle();
    }

    /**
     * Depth-first search that returns the first ListView found under the view.
     */
    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            android.widget.ListView found = findList(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theMenusOpenTheirScreensAndSwitchNightMode() throws Exception {
        ActivityList list = openList();
        // In the fourthBtn menu, entry 0 opens the audio manager and entry 2 turns on the darkMode
        // preference. Entry 2 of the reader's actionMenu opens search.
        chooseFromMenu(list.findViewById(R.id.fourthBtn), 0);
        assertEquals(ActivityAudioManager.class.getName(), org.robolectric.Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        chooseFromMenu(list.findViewById(R.id.fourthBtn), 2);
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(list).getBoolean("darkMode", false));

        ActivityQuran reader = openReader(1, 1, 1);
        chooseFromMenu(reader.findViewById(R.id.actionMenu), 2);
        assertEquals(ActivitySearch.class.getName(), org.robolectric.Shadows.shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theReaderShowsTheShippedTextAndSwipingMovesTheHeader() throws Exception {
        ActivityQuran reader = openReader(2, 1, 1);
        // The expected text comes from the app's own index, so the check holds whatever text is
        // shipped.
        QuranIndex quran = App.instance.index;
        RecyclerView ayas = (RecyclerView) page(reader).getView();
        // The first aya sits at adapter position 1.
        RecyclerView.ViewHolder first = ayas.findViewHolderForAdapterPosition(1);
        assertEquals(quran.getArabic(1, 1), ((TextViewArabic) first.itemView.findViewById(R.id.aya_arabic)).getText().toString());
        assertEquals(quran.getTranslation(1, 1), ((TextView) first.itemView.findViewById(R.id.aya_translation)).getText().toString());
        TextView header = reader.findViewById(R.id.surahHeader);
        String before = header.getText().toString();
        assertEquals("1. Al-Fatihah", before);

        ViewPager pager = reader.findViewById(R.id.quranPager);
        // In this paging mode, one pager index lower moves from sura 1 to sura 2. The two-second
        // idle lets the smooth scroll finish before the header is read.
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Host.idle();
        assertEquals("2. Al-Baqarah", header.getText().toString());
        // After the swipe, the murattal_audio_by_example preferences hold 2 under "uwnsl" and 142
        // under "mskdj".
        assertEquals(2, reader.getSharedPreferences("murattal_audio_by_example", 0).getInt("uwnsl", 0));
        assertEquals(142, reader.getSharedPreferences("murattal_audio_by_example", 0).getInt("mskdj", 0));
    }

    @Test
    public void aSelectedAyaIsBookmarkedIntoANewFolderAndTheFontSizeChanges() throws Exception {
        ActivityQuran reader = openReader(1, 2, 1);
        RecyclerView ayas = (RecyclerView) page(reader).getView();
        // Tapping an aya enters action mode, which puts the bookmark action on screen.
        ayas.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(page(reader).actionMode);
        reader.findViewById(R.id.action_bookmark).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolder)).setText("Hafalan");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The folders come back sorted; with only this one folder, index 0 is "Hafalan" holding
        // 2:1.
        ArrayList<?> folders = new BookmarkDao(reader).getFoldersWithItemsSorted();
        BookmarkFolder folder = (BookmarkFolder) folders.get(0);
        assertEquals("Hafalan", folder.getName());
        assertEquals(2, folder.getItem(0).getSura());
        assertEquals(1, folder.getItem(0).getAya());
        assertTrue(page(reader).bookmarked);

        TextViewArabic arabic = ayas.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.aya_arabic);
        float size = arabic.getTextSize();
        reader.findViewById(R.id.action_volume_up).performClick();
        Host.idle();
        // The view holder is looked up again because the size change rebinds the rows, and the
        // earlier TextViewArabic may no longer be on screen.
        arabic = ayas.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.aya_arabic);
        assertTrue(arabic.getTextSize() > size);
    }

    @Test
    public void theJumpDialogLandsOnTheAskedAyaAndRefusesANumberOutOfRange() throws Exception {
        ActivityQuran reader = openReader(1, 1, 1);
        reader.findViewById(R.id.actionJump).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        AppCompatSpinner suras = dialog.findViewById(R.id.jumpToSura);
        // Selection 1 is sura 2; the idle lets the dialog update for that sura before an aya is
        // typed.
        suras.setSelection(1);
        Host.idle();
        AppCompatEditText aya = dialog.findViewById(R.id.jumpToAyaBox);
        // 300 is out of range for that sura, so the field empties itself. 255 is kept, and the
        // positive button moves the page there.
        aya.setText("300");
        assertEquals("", aya.getText().toString());
        aya.setText("255");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        QuranIndex.AyaPosition position = page(reader).getPosition();
        assertEquals(2, position.sura);
        assertEquals(255, position.aya);
        assertNotEquals(null, ((TextView) reader.findViewById(R.id.surahHeader)).getText());
    }
}
