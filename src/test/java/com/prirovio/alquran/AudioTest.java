/*
 * Robolectric tests that drive the app's audio flow against a local test server. They cover
 * download, extraction and playback of a sura, range and repeat settings, the audio manager's bulk
 * download and delete, mirror fallback in the server check, and cleanup after a broken archive.
 * Each test opens a screen, clicks through its dialogs, and alternates idling the main looper with
 * running the services the app started. It then checks files in the audio folder, the service's
 * static state, or its preferences.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.prirovio.alquran.services.MurattalService;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * Resets the shared test server after each test, so mirrors turned off or truncated archives
     * cannot affect the next test.
     */
    @After
    public void allMirrorsUp() throws Exception {
        Host.server().mirrorUp[0] = Host.server().mirrorUp[1] = Host.server().mirrorUp[2] = true;
        Host.server().truncateArchives = false;
    }

    /** The device plays each aya file for one second. */
    private static void ayaFilesPlay(int sura, int ayas) {
        for (int aya = 1; aya <= ayas; aya++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getAudioPath(Host.app()) + App.getAyahFileName(sura, aya)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * Opens the reader at aya 1 of the sura with paging mode 1. It grants the notification
     * permission first, so the services' notifications can post.
     */
    private static ActivityQuran readerAt(int sura) throws Exception {
        Host.launch();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = new Intent(Host.app(), ActivityQuran.class).putExtra("PAGING", 1).putExtra("SURA", sura).putExtra("AYA", 1);
        ActivityQuran reader = Robolectric.buildActivity(ActivityQuran.class, intent).setup().get();
        Host.idle();
        return reader;
    }

    /**
     * Clicks the positive button of the most recent dialog and lets the main looper finish the
     * work this starts.
     */
    private static void confirmLatestDialog() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * The preferences that the keys mskdj and idnfl below are read from.
     */
    private static SharedPreferences murattal() {
        return Host.app().getSharedPreferences("murattal_audio_by_example", 0);
    }

    @Test
    public void aMissingSuraIsDownloadedFromTheMirrorExtractedAndPlayed() throws Exception {
        ActivityQuran reader = readerAt(1);
        ayaFilesPlay(1, 7);
        assertFalse(App.isSuraDownloaded(reader, 1));
        reader.findViewById(R.id.actionPlaySura).performClick();
        confirmLatestDialog();
        // The first started service is the download. Running it downloads and extracts, after
        // which the reader starts the playback service.
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runStartedServices();
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        // The last aya of sura 1 is present and the archive is gone, as DownloadTask deletes it
        // after extracting.
        assertTrue(new File(App.getAudioPath(reader) + "001007.mp3").exists());
        assertFalse(new File(App.getAudioPath(reader) + "001.zip").exists());
        Host.runStartedServices();
        assertTrue(MurattalService.isRunning);
        assertEquals("PLAYING", MurattalService.playbackState);

        // With one-second ayas, 1500 ms into playback the stored value is on aya 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, murattal().getInt("mskdj", 0));

        reader.findViewById(R.id.actionPlayPause).performClick();
        Host.runStartedServices();
        assertEquals("PAUSED", MurattalService.playbackState);
        // a jump meanwhile lands on the asked aya, not on a row counted from the playing aya's page
        reader.findViewById(R.id.actionJump).performClick();
        AlertDialog jump = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) jump.findViewById(R.id.jumpToSura)).setSelection(1);
        Host.idle();
        ((android.widget.EditText) jump.findViewById(R.id.jumpToAyaBox)).setText("100");
        jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        androidx.viewpager.widget.ViewPager pager = reader.findViewById(R.id.quranPager);
        // Checks the aya that the current page's fragment reports, which must be the requested
        // 100.
        assertEquals(100, ((FragmentAlQuran) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getPosition().aya);
        reader.findViewById(R.id.actionStopService).performClick();
        Host.runStartedServices();
        assertFalse(MurattalService.isRunning);
    }

    @Test
    public void theRangeAndRepeatSettingsDecideWhatPlays() throws Exception {
        ActivityQuran reader = readerAt(1);
        ayaFilesPlay(1, 7);
        reader.findViewById(R.id.actionPlaySura).performClick();
        confirmLatestDialog();
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runStartedServices();
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runStartedServices();
        // confirmed unchanged, the endless default keeps its pass count
        murattal().edit().putInt("idnfl", 2).commit();
        reader.findViewById(R.id.actionMenuSettings).performClick();
        Host.idle();
        confirmLatestDialog();
        assertEquals(2, murattal().getInt("idnfl", 0));
        Host.runStartedServices();
        // the range dialog: aya 3 to aya 4, each twice, one pass
        reader.findViewById(R.id.actionMenuSettings).performClick();
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) range.findViewById(R.id.spinner_start_sura)).setSelection(0);
        ((android.widget.Spinner) range.findViewById(R.id.spinner_end_sura)).setSelection(0);
        Host.idle();
        ((android.widget.Spinner) range.findViewById(R.id.spinner_start_aya)).setSelection(2);
        ((android.widget.Spinner) range.findViewById(R.id.spinner_end_aya)).setSelection(3);
        ((android.widget.Spinner) range.findViewById(R.id.spinner_repeat_audio)).setSelection(1);
        ((android.widget.Spinner) range.findViewById(R.id.spinner_pause_audio)).setSelection(0);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Host.runStartedServices();
        assertEquals("PLAYING", MurattalService.playbackState);
        int[] heard = new int[4];
        // Sampling every 1100 ms catches each one-second aya once, so twice-repeated ayas 3 and 4
        // read [3, 3, 4, 4].
        for (int i = 0; i < 4; i++) {
            heard[i] = murattal().getInt("mskdj", 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        assertEquals("[3, 3, 4, 4]", java.util.Arrays.toString(heard));
        Host.runStartedServices();
        assertFalse(MurattalService.isRunning);
        // Once the single pass ends the service stops, and the stored value reads 3, the range's
        // first aya.
        assertEquals(3, murattal().getInt("mskdj", 0));
    }

    @Test
    public void theAudioManagerDownloadsTwoSelectedSurasAndDeletesOne() throws Exception {
        ActivityHome home = Host.launch().get();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        home.findViewById(R.id.open_player).performClick();
        ActivityAudioManager manager = (ActivityAudioManager) Host.openNext(home).get();
        android.widget.ListView list = manager.findViewById(R.id.list);
        Host.idleUntil(() -> list.getAdapter() != null);
        // The list has one row per sura, 114 in all. The clicks below select the first two rows.
        assertEquals(114, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // storage that cannot be written takes no download
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED_READ_ONLY);
        manager.findViewById(R.id.download_btn).performClick();
        assertEquals(Host.app().getString(R.string.no_sdcard_msg), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        manager.findViewById(R.id.download_btn).performClick();
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runStartedServices();
        // Waits for the last aya file of sura 2, 286 of them, which shows both selected suras
        // finished.
        Host.idleUntil(() -> new File(App.getAudioPath(manager) + "002286.mp3").exists());
        assertTrue(App.isSuraDownloaded(manager, 1));
        assertTrue(new File(App.getAudioPath(manager) + "001007.mp3").exists());

        Host.idle();
        // Row 0 is selected again, so only sura 1 is deleted and sura 2 stays.
        list.performItemClick(null, 0, 0);
        manager.findViewById(R.id.delete_btn).performClick();
        confirmLatestDialog();
        Host.idleUntil(() -> !App.isSuraDownloaded(manager, 1));
        assertFalse(new File(App.getAudioPath(manager) + "001007.mp3").exists());
        assertTrue(App.isSuraDownloaded(manager, 2));
    }

    /** The archive URL the reader asks the download service for, after its server check. */
    private static String checkedUrl(ActivityQuran reader) throws Exception {
        reader.findViewById(R.id.actionPlaySura).performClick();
        confirmLatestDialog();
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Intent request;
        // Skips started services that carry no single-download request, idling between them until
        // the download request arrives.
        while (!(request = shadowOf(Host.app()).getNextStartedService()).hasExtra("key_single_download")) {
            Host.idle();
        }
        // The request's label is the URL the download task will fetch.
        return ((app.download.LabeledItem) request.getSerializableExtra("key_single_download")).getLabel();
    }

    @Test
    public void theServerCheckFallsBackThroughTheMirrorsAndReportsNoneWhenAllAreDown() throws Exception {
        ActivityQuran reader = readerAt(1);
        String base = Host.server().baseUrl();
        // Each mirror that is down moves the URL to the next mirror's folder: 1, then 2, then 3.
        assertEquals(base + "audio/1/001.zip", checkedUrl(reader));
        Host.server().mirrorUp[0] = false;
        assertEquals(base + "audio/2/001.zip", checkedUrl(reader));
        Host.server().mirrorUp[1] = false;
        assertEquals(base + "audio/3/001.zip", checkedUrl(reader));
        // none answers (4): the reader falls back to the main server's address
        Host.server().mirrorUp[2] = false;
        assertEquals(base + "audio/1/001.zip", checkedUrl(reader));
    }

    @Test
    public void aBrokenArchiveIsReportedAndLeavesNothingBehind() throws Exception {
        ActivityQuran reader = readerAt(1);
        // The server now sends archives cut short, so ZipFile fails while opening or reading them.
        Host.server().truncateArchives = true;
        reader.findViewById(R.id.actionPlaySura).performClick();
        confirmLatestDialog();
        Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runStartedServices();
        Host.idleUntil(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertTrue(org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        String[] left = new File(App.getAudioPath(reader)).list();
        // An empty folder shows the failure deleted the temporary file and the archive, and moved
        // no extracted file in. A null list would print as "null" and fail the test.
        assertEquals("[]", java.util.Arrays.toString(left));
        assertFalse(MurattalService.isRunning);
    }
}
