/*
 * Shows the Quran in a ViewPager, with either one page per sura or one per index page, and drives
 * aya-by-aya recitation through MurattalService. The reading position lives in the sura, aya and
 * pagingMode fields. The playback position, audio range, repeat and pause settings live in a
 * private SharedPreferences file, which the dialogs, the next/previous buttons and the broadcast
 * receivers all read and rewrite. When a sura's audio is missing, a prompt starts ZipDownloadTask
 * and then the bound SingleDownloadService, whose listener callbacks show progress and extraction
 * dialogs and finally start playback. Notification permission and channel checks run before
 * playback is started from the sura button, after extraction, and from launch action 1.
 */
package com.prirovio.alquran;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirovio.alquran.customviews.MyViewPager;
import com.prirovio.alquran.interfaces.CheckServerInterface;
import com.prirovio.alquran.interfaces.MsgDownloadInterface;
import com.prirovio.alquran.services.MurattalService;
import com.prirovio.alquran.services.SingleDownloadService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Objects;

import cloudsync.CloudExporter;

import app.download.DownloadEvent;
import app.download.DownloadItem;
import app.download.FlaggedItem;
import app.download.LabeledItem;

import menu.ActionItem;
import menu.ActionMenu;
import quran.QuranIndex;

import tasks.ZipDownloadTask;

import app.util.AppUtils;
import app.util.FilePathHelper;
import app.util.NumberRangeFilter;

/**
 * The two interfaces supply onCheckServerIsLoaded and the error, update, successDownload and
 * successExtract callbacks handled near the end of the class.
 */
public class ActivityQuran extends ActivityBase implements CheckServerInterface, MsgDownloadInterface {

    /**
     * Position the pager should show. ViewerAdapter.getItem opens the page holding it at exactly
     * this aya, and updateSuraButton picks its icon for this sura. setReadingPosition and page
     * selection are the writers.
     */
    public int sura;
    public int aya;
    /**
     * Value 1 gives one pager page per sura and 2 uses the index's own page numbering through
     * findPage and getPageStart. Any other value borrows mode 1's page count but yields null page
     * ranges.
     */
    private int pagingMode;
    private ViewerAdapter pagerAdapter;
    private MyViewPager pager;
    /**
     * Sura preselected in the jump dialog; it is set in onCreate and again on each page selection.
     */
    private int initialSura;
    private AppCompatTextView headerText;
    private LinearLayout playerLayout;
    private LinearLayout bottomBarLayout;
    private ImageButton playSuraButton;
    private ImageButton playPauseButton;
    private ImageButton bookmarkButton;
    private AppCompatTextView rangeText;
    private ImageButton increaseButton;
    private ImageButton decreaseButton;
    /**
     * Horizontal percentage dialog shown while the zip downloads. Once the download succeeds it is
     * replaced by downloadProgressDialog, a non-cancelable spinner shown during extraction.
     */
    private ProgressDialog checkProgressDialog;
    private ProgressDialog downloadProgressDialog;

    /**
     * Private preferences shared with playback code. Going by how they are used here, uwnsl and
     * mskdj hold the playback sura and aya, nldsk/bisdd the range start and klsdf/nsdkj the range
     * end. ldifj and dfjnj hold the repeat and pause settings, and ojddl and idnfl their running
     * counters.
     */
    private SharedPreferences preferences;
    /**
     * One editor is reused for every write. Each group of puts ends with apply(), which updates
     * the in-memory values at once and writes to disk asynchronously.
     */
    private SharedPreferences.Editor preferencesEditor;

    /**
     * A no-argument Handler binds to the looper of the thread creating the activity, which is the
     * main thread, so clearScreenRunnable runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Reassigned in onCreate. It is the Context for dialogs, toasts and service calls, including
     * calls made from listener lambdas where this would refer to the listener.
     */
    private Context context = this;

    /**
     * Cleared in onCreate when the dark theme is chosen. It selects the _b variants of dialog
     * icons and the dark dialog styles.
     */
    private boolean lightTheme = true;

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity is started. The grant result is handed to onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> onPermissionResult(isGranted));

    /**
     * Registered in onResume for the action that broadcastUpdate sends, so next, previous and
     * play/pause presses also land here. It resyncs icons, the pager and the list with the stored
     * playback position.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extra = intent.getExtras();
            // The isFinishing check skips UI work on an activity that is closing.
            if (extra != null && !ActivityQuran.this.isFinishing()) {
                updateSuraButton();
                updatePlayIcon();
                FragmentAlQuran fragmentAlQuran = currentFragment();
                if (fragmentAlQuran != null) {
                    if (fragmentAlQuran.isVisible()) {
                        fragmentAlQuran.refreshContent();
                        // Reads the playback position the sender just stored, not the pager's own
                        // sura and aya fields.
                        int mSura = preferences.getInt("uwnsl", 1);
                        int mAya = preferences.getInt("mskdj", 1);
                        // setReadingPosition can switch the pager to another page, so the fragment
                        // is fetched again before scrolling.
                        setReadingPosition(pagingMode, mSura, mAya);
                        FragmentAlQuran fragment = currentFragment();
                        if (fragment != null && fragment.isVisible()) {
                            // computeScrollOffset turns sura:aya into a row inside the page's
                            // list; an offset of 0 aligns that row with the top.
                            fragment.layoutManager.scrollToPositionWithOffset(computeScrollOffset(mSura, mAya), 0);
                        }
                        String trackName = App.getAyahFileName(mSura, mAya);
                        // If the track is missing but the sura counts as downloaded,
                        // showRepeatDialog is offered. If the track is missing and the sura is not
                        // downloaded, the download prompt appears. A ready track shows no dialog.
                        if (App.isSuraDownloaded(ActivityQuran.this, mSura)
                                && !App.isFileReady(ActivityQuran.this, trackName)) {
                            showRepeatDialog(mAya);
                        } else if (!App.isSuraDownloaded(ActivityQuran.this, mSura)
                                && !App.isFileReady(ActivityQuran.this, trackName)) {
                            showStartPlaybackDialog();
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered in onResume for a second action; it only refreshes the sura button icon.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ActivityQuran.this.isFinishing()) {
                updateSuraButton();
            }
        }
    };

    /**
     * True from onServiceConnected until unbinding. onStop checks it so that unbindService is
     * called only on a live binding.
     */
    private boolean serviceBound = false;
    private SingleDownloadService downloadService;
    /**
     * The binding is made in onStart. Once connected, the activity registers itself as the
     * service's download listener through startDownloadService.
     */
    private final ServiceConnection downloadConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SingleDownloadService.LocalBinder binder = (SingleDownloadService.LocalBinder) service;
            downloadService = binder.getService();
            serviceBound = true;
            startDownloadService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away unexpectedly; the listener is removed
            // from the stale service reference.
            serviceBound = false;
            unbindDownloadService();
        }
    };

    /**
     * Posted by onUserInteraction with a ten-minute delay. It clears FLAG_KEEP_SCREEN_ON if the
     * user stays idle that long.
     */
    private final Runnable clearScreenRunnable = () -> clearKeepScreenOn();

    /**
     * Picks the play-sura icon. It shows download when the shown sura has no downloaded audio,
     * stop when the service runs and the playback sura in uwnsl is the shown one, and play
     * otherwise. Example: shown sura 18 while 18 plays gives stop; while 2 plays it gives play.
     */
    private void updateSuraButton() {
        int sura = this.sura;
        if (App.isSuraDownloaded(context, sura)) {
            if (MurattalService.isRunning) {
                int mSura = preferences.getInt("uwnsl", 1);
                if (sura == mSura) {
                    playSuraButton.setImageResource(R.drawable.ic_action_stop);
                } else {
                    playSuraButton.setImageResource(R.drawable.ic_action_play);
                }
            } else {
                playSuraButton.setImageResource(R.drawable.ic_action_play);
            }
        } else {
            playSuraButton.setImageResource(R.drawable.ic_action_download);
        }
        // The mini player is also shown or hidden here, following MurattalService.isRunning.
        updatePlayerLayoutVisibility();
    }

    /**
     * Mirrors the current fragment's bookmarked flag; with no fragment the icon is left unchanged.
     */
    private void updateBookmarkIcon() {
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            if (fragmentAlQuran.bookmarked) {
                bookmarkButton.setImageResource(R.drawable.ic_action_bookmark_1);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_action_bookmark);
            }
        }
    }

    /**
     * Only the exact state string PLAYING shows the pause icon; every other state shows play.
     */
    private void updatePlayIcon() {
        String playbackState = MurattalService.playbackState;
        if (playbackState.equals("PLAYING")) {
            playPauseButton.setImageResource(R.drawable.ic_action_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_action_play_arrow);
        }
    }

    /**
     * Does nothing unless playback is running. Playback is paused while the dialog is open, and
     * the dismiss listener restarts it whichever button closes the dialog.
     */
    private void showSettingsDialog() {
        if (MurattalService.isRunning) {
            String playbackState = MurattalService.playbackState;
            if (playbackState.equals("PLAYING")) {
                pauseMurattal();
            }
            ViewGroup nullParent = findViewById(android.R.id.content);
            View layout = getLayoutInflater().inflate(R.layout.dialog_audio_range, nullParent, false);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setView(layout);
            builder.setTitle(getResources().getString(R.string.menu_audio_settings));
            int dialogIcon = lightTheme ? R.drawable.ic_settings : R.drawable.ic_settings_b;
            builder.setIcon(dialogIcon);
            // These values are captured by the positive-button lambda so that saveSettings can
            // compare the old and new choices.
            int sura = preferences.getInt("uwnsl", 1);
            int aya = preferences.getInt("mskdj", 1);
            int sSura = preferences.getInt("nldsk", 1);
            int sAya = preferences.getInt("bisdd", 1);
            // The defaults 114 and 6 apply when no range end has been saved. Every reader of these
            // two keys in this class uses the same pair.
            int eSura = preferences.getInt("klsdf", 114);
            int eAya = preferences.getInt("nsdkj", 6);
            int repeat = preferences.getInt("ldifj", 1);
            // 10000 is the stored form of the sixth pause option; saveSettings writes it and the
            // pause spinner below maps it back.
            int pause = preferences.getInt("dfjnj", 10000);
            int zenbenexType = preferences.getInt("smrmko", 2);
            AppCompatSpinner spinnerStartSura = layout.findViewById(R.id.spinner_start_sura);
            ArrayAdapter<String> adapterStartSura =
                    new ArrayAdapter<>(this, R.layout.item_spinner_1, App.getSuraNames(this));
            adapterStartSura.setDropDownViewResource(R.layout.item_spinner_0);
            spinnerStartSura.setAdapter(adapterStartSura);
            // Spinner positions are 0-based while suras start at 1, hence the minus one. The
            // initial selection also fires the listener below, which fills the start-aya spinner.
            spinnerStartSura.setSelection(sSura - 1);
            AppCompatSpinner spinnerStartAya = layout.findViewById(R.id.spinner_start_aya);
            spinnerStartSura.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Rebuilds the aya list for the chosen sura as the strings 1 to ayaCount; for
                    // example, a sura with 7 ayas gives "1" through "7".
                    int sura = position + 1;
                    int ayaTotal = App.instance.index.getSura(sura).ayaCount;
                    String[] ayaList = new String[ayaTotal];
                    for (int i = 0; i < ayaList.length; i++) {
                        int index = i + 1;
                        ayaList[i] = index + "";
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ActivityQuran.this, R.layout.item_spinner_2, ayaList);
                    adapter.setDropDownViewResource(R.layout.item_spinner_0);
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    spinnerStartAya.setAdapter(adapter);
                    // Only the saved start sura restores the saved start aya; picking any other
                    // sura starts at its first aya.
                    if (sura == sSura) {
                        spinnerStartAya.setSelection(sAya - 1);
                    } else {
                        spinnerStartAya.setSelection(0);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            AppCompatSpinner spinnerEndSura = layout.findViewById(R.id.spinner_end_sura);
            ArrayAdapter<String> adapterEndSura =
                    new ArrayAdapter<>(this, R.layout.item_spinner_1, App.getSuraNames(this));
            adapterEndSura.setDropDownViewResource(R.layout.item_spinner_0);
            spinnerEndSura.setAdapter(adapterEndSura);
            spinnerEndSura.setSelection(eSura - 1);
            AppCompatSpinner spinnerEndAya = layout.findViewById(R.id.spinner_end_aya);
            spinnerEndSura.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Same rebuild as the start spinner, but for the range end.
                    int sura = position + 1;
                    int ayaTotal = App.instance.index.getSura(sura).ayaCount;
                    String[] ayaList = new String[ayaTotal];
                    for (int i = 0; i < ayaList.length; i++) {
                        int index = i + 1;
                        ayaList[i] = index + "";
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ActivityQuran.this, R.layout.item_spinner_2, ayaList);
                    adapter.setDropDownViewResource(R.layout.item_spinner_0);
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    spinnerEndAya.setAdapter(adapter);
                    // Picking a sura other than the saved end sura selects its last aya, so the
                    // range covers that whole sura.
                    if (sura == eSura) {
                        spinnerEndAya.setSelection(eAya - 1);
                    } else {
                        spinnerEndAya.setSelection(ayaList.length - 1);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            AppCompatSpinner spinnerRepeat = layout.findViewById(R.id.spinner_repeat_audio);
            String[] repeatList = getResources().getStringArray(R.array.list_repeat);
            ArrayAdapter<String> adapterRepeat = new ArrayAdapter<>(this, R.layout.item_spinner_2, repeatList);
            adapterRepeat.setDropDownViewResource(R.layout.item_spinner_0);
            spinnerRepeat.setAdapter(adapterRepeat);
            // The stored repeat value is 1-based and the spinner position is 0-based.
            spinnerRepeat.setSelection(repeat - 1);
            AppCompatSpinner spinnerPause = layout.findViewById(R.id.spinner_pause_audio);
            String[] pauseList = getResources().getStringArray(R.array.list_pause);
            ArrayAdapter<String> adapterPause = new ArrayAdapter<>(this, R.layout.item_spinner_2, pauseList);
            adapterPause.setDropDownViewResource(R.layout.item_spinner_0);
            spinnerPause.setAdapter(adapterPause);
            // Reverses saveSettings' mapping: a stored 10000 selects position 5, and any other
            // stored n selects n - 1, so 3 selects position 2.
            spinnerPause.setSelection(pause == 10000 ? 5 : pause - 1);
            LinearLayout layoutTilawatMode = layout.findViewById(R.id.layout_tilawat_mode);
            AppCompatSpinner spinnerZenbenexMode = layout.findViewById(R.id.spinner_zenbenex_mode);
            // The mode spinner appears only on API 23+; below that its row is hidden and
            // saveSettings skips the smrmko key. Unlike the other spinners, smrmko stores the
            // 0-based position directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] tilawatList = getResources().getStringArray(R.array.list_tilawat_mode);
                ArrayAdapter<String> adapterTilawatMode =
                        new ArrayAdapter<>(this, R.layout.item_spinner_2, tilawatList);
                adapterTilawatMode.setDropDownViewResource(R.layout.item_spinner_0);
                spinnerZenbenexMode.setAdapter(adapterTilawatMode);
                spinnerZenbenexMode.setSelection(zenbenexType);
            } else {
                layoutTilawatMode.setVisibility(View.GONE);
            }
            // Confirm hands saveSettings the spinners together with the values read when the
            // dialog opened.
            builder.setPositiveButton(getResources().getString(R.string.btn_settings_confirm),
                    (dialog, which) -> saveSettings(spinnerStartSura, spinnerStartAya,
                            spinnerEndSura, spinnerEndAya, spinnerRepeat, spinnerPause,
                            spinnerZenbenexMode, repeat, pause, sSura, sAya, eSura, eAya, sura, aya,
                            dialog, which));
            builder.setNegativeButton(getResources().getString(R.string.btn_negative), (dialog, which) -> dismissDialog(dialog, which));
            // Runs after either button as well, since a button click also dismisses the dialog.
            builder.setOnDismissListener(dialog -> onRangeDialogDismissed(dialog));
            builder.show();
        }
    }

    /**
     * Sets the size buttons from the float stored under spausc, default 10000. At or below 3000
     * only increase is enabled, and at or above 66000 only decrease. Example: 10000 enables both.
     */
    private void updateVolumeButtons() {
        float cVolume = preferences.getFloat("spausc", 10000);
        if (cVolume <= 3000) {
            decreaseButton.setEnabled(false);
            increaseButton.setEnabled(true);
        } else if (cVolume >= 66000) {
            decreaseButton.setEnabled(true);
            increaseButton.setEnabled(false);
        } else {
            decreaseButton.setEnabled(true);
            increaseButton.setEnabled(true);
        }
    }

    /**
     * Offers to fetch audio for the playback sura, using the given aya in the message. While
     * playback runs it is refused with a toast; confirming calls startBackgroundDownload.
     */
    private void showRepeatDialog(int ayaNo) {
        if (!MurattalService.isRunning) {
            DialogInterface.OnClickListener dialogClickListener =
                    (dialog, which) -> onRepeatConfirmed(dialog, which);
            int suraNo = preferences.getInt("uwnsl", 1);
            String suraName = App.getSuraName(this, suraNo);
            String message = getResources().getString(R.string.msg_play_audio_2, ayaNo, suraName);
            new MaterialAlertDialogBuilder(this)
                    .setIcon(lightTheme ? R.drawable.ic_playlist_play : R.drawable.ic_playlist_play_b)
                    .setTitle(getResources().getString(R.string.dialog_title_2))
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.btn_settings_confirm), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.btn_no), null).show();
        } else {
            String toastMessage = getResources().getString(R.string.msg_playback_running);
            App.showToast(this, toastMessage);
        }
    }

    /**
     * Mini player visibility follows whether MurattalService reports running.
     */
    private void updatePlayerLayoutVisibility() {
        if (MurattalService.isRunning) {
            playerLayout.setVisibility(View.VISIBLE);
        } else {
            playerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same gate as showRepeatDialog, but the message names the selected reciter and the playback
     * sura, and the positive button carries the download label.
     */
    private void showStartPlaybackDialog() {
        if (!MurattalService.isRunning) {
            DialogInterface.OnClickListener dialogClickListener =
                    (dialog, which) -> onStartConfirmed(dialog, which);
            int suraNo = preferences.getInt("uwnsl", 1);
            String reciterName = App.getReciterName(context, App.instance.settings.reciter);
            String suraName = App.getSuraName(context, suraNo);
            String message = getResources().getString(R.string.msg_play_audio_1, reciterName, suraName);
            new MaterialAlertDialogBuilder(context)
                    .setTitle(getResources().getString(R.string.dialog_title_2))
                    .setIcon(lightTheme ? R.drawable.ic_playlist_play : R.drawable.ic_playlist_play_b)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.btn_download), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.btn_negative), null).show();
        } else {
            String toastMessage = getResources().getString(R.string.msg_playback_running);
            App.showToast(this, toastMessage);
        }
    }

    /**
     * API 33+ needs the runtime POST_NOTIFICATIONS grant, which is requested through
     * permissionLauncher. Older releases have no such prompt, so the user is sent straight to the
     * settings dialog.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            String message = getString(R.string.msg_notification_permission_off);
            showNotificationDialog(message);
        }
    }

    /**
     * Keeps the playback position inside the audio range. When uwnsl:mskdj lies before the start
     * or after the end, both counters reset to 1 and the range is rebuilt to start at that
     * position. The range text is refreshed in every case.
     */
    private void saveReadingPosition() {
        int fSura = preferences.getInt("nldsk", 1);
        int fAya = preferences.getInt("bisdd", 1);
        int lSura = preferences.getInt("klsdf", 114);
        int lAya = preferences.getInt("nsdkj", 6);
        int sura = preferences.getInt("uwnsl", 1);
        int aya = preferences.getInt("mskdj", 1);
        // The comparison is ordered by sura, then aya. Example: with range 2:5 to 4:10, position
        // 4:11 is outside because its sura equals the end sura and its aya passes the end aya.
        if (sura < fSura || (sura == fSura && aya < fAya)
                || sura > lSura || (sura == lSura && aya > lAya)) {
            preferencesEditor.putInt("ojddl", 1); //repeat number
            preferencesEditor.putInt("idnfl", 1); //pause number
            preferencesEditor.putInt("nldsk", sura);
            preferencesEditor.putInt("bisdd", aya);
            if (sura > lSura || (lSura == sura && aya > lAya)) {
                preferencesEditor.putInt("klsdf", 114);
                preferencesEditor.putInt("nsdkj", 6);
            }
            // This branch runs after the one above and settles the stored end. Below sura 113 the
            // end becomes the last aya of sura + 2, so position 10:4 gives an end at sura 12 with
            // its aya count; otherwise the end is 114 and 6. The bound keeps sura + 2 at most 114.
            if (sura < 113) {
                preferencesEditor.putInt("klsdf", sura + 2);
                int ayaTotal = App.instance.index.getSura(sura + 2).ayaCount;
                preferencesEditor.putInt("nsdkj", ayaTotal);
            } else {
                preferencesEditor.putInt("klsdf", 114);
                preferencesEditor.putInt("nsdkj", 6);
            }
            preferencesEditor.apply();
        }
        updateRangeText();
    }

    /**
     * Needs a network connection and external storage mounted read-write or read-only; otherwise a
     * toast explains the problem. It prepares storage and runs ZipDownloadTask on the thread pool
     * for the playback sura, not the shown one, passing this activity and the theme flag.
     */
    private void startBackgroundDownload() {
        if (App.isNetworkAvailable(context)) {
            if (Environment.getExternalStorageState()
                    .equals(android.os.Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState()
                    .equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)) {
                App.prepareStorage(this);
                int sura = preferences.getInt("uwnsl", 1);
                String suraCode = AppUtils.formatZipName(sura);
                new ZipDownloadTask(context, suraCode, this, lightTheme)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                String message = getResources().getString(R.string.msg_storage_error);
                App.showToast(context, message);
            }
        } else {
            String message = getResources().getString(R.string.msg_network_error);
            App.showToast(context, message);
        }
    }

    /**
     * Called once the binding is live; unbindDownloadService removes the listener again.
     */
    private void startDownloadService() {
        downloadService.addListener(this);
    }

    /**
     * Maps sura:aya to a pager index. Mode 1 uses sura - 1 and mode 2 the 0-based page from
     * findPage, and the result is mirrored by reversePosition because the pager lists pages last
     * to first. Example: with 114 pages in mode 1, sura 1 gives 0, which becomes index 113.
     */
    private int computePagePosition(int sura, int aya) {
        int pos;
        switch (pagingMode) {
            case 1:
                pos = sura - 1;
                break;
            case 2:
                int page = App.instance.index.findPage(2, sura, aya);
                pos = page - 1;
                break;
            default:
                pos = 0;
                break;
        }
        return reversePosition(pos);
    }

    /**
     * Steps playback one aya forward within the stored range and restarts it. At the range end it
     * wraps to the range start and advances the pause counter, which returns to 1 once it equals
     * the pause setting. Elsewhere it moves to the next aya, or to aya 1 of the next sura. The
     * repeat counter resets in every case.
     */
    private void goToNextSura() {
        if (MurattalService.isRunning) {
            MurattalService.stop(this);
        }
        updatePlayIcon();
        int pause = preferences.getInt("dfjnj", 10000);
        int fSura = preferences.getInt("nldsk", 1);
        int fAya = preferences.getInt("bisdd", 1);
        int lSura = preferences.getInt("klsdf", 114);
        int lAya = preferences.getInt("nsdkj", 6);
        int sura = preferences.getInt("uwnsl", 1);
        int aya = preferences.getInt("mskdj", 1);
        int pauseNo = preferences.getInt("idnfl", 1);
        // Example: with range 1:1 to 1:7, position 1:7, pause setting 3 and counter 3, the counter
        // becomes 1 and the position 1:1. With counter 2 the counter becomes 3 instead.
        if (sura == lSura && aya == lAya) {
            if (pause == pauseNo) {
                preferencesEditor.putInt("idnfl", 1);
            } else {
                preferencesEditor.putInt("idnfl", pauseNo + 1);
            }
            preferencesEditor.putInt("ojddl", 1); //repeat number
            preferencesEditor.putInt("uwnsl", fSura);
            preferencesEditor.putInt("mskdj", fAya);
            preferencesEditor.apply();
        } else {
            // Inside the range, the last aya of a sura rolls over, so position 2:ayaCount becomes
            // 3:1.
            int ayaTotal = App.instance.index.getSura(sura).ayaCount;
            if (ayaTotal == aya) {
                preferencesEditor.putInt("ojddl", 1);
                preferencesEditor.putInt("uwnsl", sura + 1);
                preferencesEditor.putInt("mskdj", 1);
            } else {
                preferencesEditor.putInt("ojddl", 1);
                preferencesEditor.putInt("mskdj", aya + 1);
            }
            preferencesEditor.apply();
        }
        // startPlayback reads the new position from preferences, which apply() has already updated
        // in memory. The broadcast then lets updateReceiver move the pager.
        startPlayback();
        broadcastUpdate();
    }

    // Counts list rows from the start of the page holding the given aya up to that aya.
    private int computeScrollOffset(int sura, int aya) {
        // pageStart is the sura:aya where the list of the page holding the target begins.
        int positionPage = App.instance.index.findPage(pagingMode, sura, aya);
        QuranIndex.AyaPosition pageStart = App.instance.index.getPageStart(pagingMode,
                positionPage);
        int startAya = pageStart.aya;
        // A start aya of 1 becomes 0, so the page's first sura contributes one row more than its
        // ayas. A page that starts mid-sura gets no such extra row.
        if (startAya == 1) {
            startAya = 0;
        }
        int targetPosition = 0;
        // Each sura passed between the page start and the target adds ayaCount + 1 rows, minus the
        // ayas before the page start for the first one. Example: page starts at 3:10, sura 3 has
        // 200 ayas, target 4:2 gives 200 + 1 - 10 = 191, then 191 + 2 = 193.
        for (int s = pageStart.sura; s < sura; s++) {
            targetPosition += App.instance.index.getSura(s).ayaCount + 1 - startAya;
            startAya = 0;
        }
        // Within the target sura: a page starting at 2:1 gives 5 for target 2:5 and 0 for target
        // 2:1. A page starting at 3:10 gives 2 for target 3:12.
        return targetPosition + (aya - startAya - (aya == 1 ? 1 : 0));
    }

    /**
     * Mirrors goToNextSura. At the range start it wraps to the range end; otherwise it steps back
     * one aya, or to the last aya of the previous sura. The pause counter resets to 1 when it
     * equals the pause setting and otherwise decreases by one.
     */
    private void goToPreviousSura() {
        if (MurattalService.isRunning) {
            MurattalService.stop(this);
        }
        updatePlayIcon();
        int pause = preferences.getInt("dfjnj", 10000);
        int fSura = preferences.getInt("nldsk", 1);
        int fAya = preferences.getInt("bisdd", 1);
        int lSura = preferences.getInt("klsdf", 114);
        int lAya = preferences.getInt("nsdkj", 6);
        int sura = preferences.getInt("uwnsl", 1);
        int aya = preferences.getInt("mskdj", 1);
        int pauseNo = preferences.getInt("idnfl", 1);
        if (sura == fSura && aya == fAya) {
            if (pause == pauseNo) {
                preferencesEditor.putInt("idnfl", 1);
            } else {
                preferencesEditor.putInt("idnfl", pauseNo - 1);
            }
            preferencesEditor.putInt("ojddl", 1); //repeat number
            preferencesEditor.putInt("uwnsl", lSura);
            preferencesEditor.putInt("mskdj", lAya);
            preferencesEditor.apply();
        } else {
            if (1 == aya) {
                preferencesEditor.putInt("ojddl", 1);
                preferencesEditor.putInt("uwnsl", sura - 1);
                // The previous sura's aya count gives its last aya, so going back from 3:1 lands
                // on 2:ayaCount.
                int ayaTotal = App.instance.index.getSura(sura - 1).ayaCount;
                preferencesEditor.putInt("mskdj", ayaTotal);
            } else {
                preferencesEditor.putInt("ojddl", 1);
                preferencesEditor.putInt("mskdj", aya - 1);
            }
            preferencesEditor.apply();
        }
        startPlayback();
        broadcastUpdate();
    }

    /**
     * instantiateItem returns the fragment already held for the current index, or builds one
     * through getItem. The result is null only when the adapter has no pages.
     */
    private FragmentAlQuran currentFragment() {
        int count = pagerAdapter.getCount();
        if (count == 0) {
            return null;
        }
        return (FragmentAlQuran) pagerAdapter.instantiateItem(pager,
                pager.getCurrentItem());
    }

    /**
     * Sends the action that updateReceiver listens for, restricted to one package by setPackage.
     * An empty Bundle is attached as extras; updateReceiver only acts on intents that carry
     * extras.
     */
    private void broadcastUpdate() {
        Intent intent = new Intent();
        intent.setAction("abPcom.example.alquran.melayu");
        intent.setPackage("com.example.alquran.melayu");
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Jump dialog with a sura spinner preselected at initialSura and an aya box whose
     * NumberRangeFilter limits input to the chosen sura's ayas.
     */
    private void showJumpDialog() {
        ViewGroup nullParent = findViewById(android.R.id.content);
        View layout = getLayoutInflater().inflate(R.layout.dialog_jump, nullParent, false);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(layout);
        builder.setTitle(getResources().getString(R.string.menu_jump_to));
        int dialogIcon = lightTheme ? R.drawable.ic_navigate : R.drawable.ic_navigate_b;
        builder.setIcon(dialogIcon);
        AppCompatSpinner spinner = layout.findViewById(R.id.jumpToSura);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.item_spinner_3, App.getSuraNames(this));
        adapter.setDropDownViewResource(R.layout.item_spinner_0);
        spinner.setAdapter(adapter);
        spinner.setSelection(initialSura - 1);
        AppCompatTextView ayaHint = layout.findViewById(R.id.msgJumpToBox);
        AppCompatEditText ayaBox = layout.findViewById(R.id.jumpToAyaBox);
        // The 1-7 hint and filter are only a starting state; the spinner's first selection
        // callback replaces them with the chosen sura's range.
        ayaHint.setText(getResources().getString(R.string.msg_enter_number, "1-7"));
        ayaBox.setHint("1-7");
        ayaBox.setFilters(new InputFilter[]{new NumberRangeFilter(1, 7)});
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int sura = position + 1;
                // Clearing the box on each sura change stops a number that was valid for the old
                // sura from carrying over.
                if (ayaBox.getText() != null) {
                    ayaBox.setText("");
                }
                int ayaTotal = App.instance.index.getSura(sura).ayaCount;
                ayaHint.setText(getResources().getString(R.string.msg_enter_number, "1-" + ayaTotal));
                ayaBox.setHint("1-" + ayaTotal);
                // The filter array is replaced, not extended, so only the new sura's bounds apply;
                // a sura with 40 ayas gives 1-40.
                ayaBox.setFilters(new InputFilter[]{new NumberRangeFilter(1, ayaTotal)});
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        builder.setPositiveButton(getResources().getString(R.string.btn_settings_confirm),
                (dialog, which) -> onJumpConfirmed(spinner, ayaBox, dialog, which));
        builder.setNegativeButton(getResources().getString(R.string.btn_negative), (dialog, which) -> dismissJumpDialog(dialog, which));
        builder.show();
    }

    /**
     * Non-cancelable notice with only a negative button. It is shown instead of the download
     * prompt when the uidfk flag is set.
     */
    private void showConfirmDialog() {
        String message = getResources().getString(R.string.msg_confirm_start);
        new MaterialAlertDialogBuilder(this)
                .setIcon(lightTheme ? R.drawable.ic_playlist_play : R.drawable.ic_playlist_play_b)
                .setTitle(getResources().getString(R.string.dialog_title_2))
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.btn_negative_2), null).show();
    }

    /**
     * Checks whether the app may post notifications: the runtime POST_NOTIFICATIONS permission
     * on API 33+, otherwise whether notifications are enabled for the app.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            try {
                return NotificationManagerCompat.from(this).areNotificationsEnabled();
            } catch (Exception e) {
                // If the compat query throws, posting is treated as allowed.
                return true;
            }
        }
    }

    /**
     * Explains the given notification problem; confirming opens the app's notification settings.
     */
    private void showNotificationDialog(String msgNoti) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getResources().getString(R.string.dialog_title_3));
        int dialogIcon = lightTheme ? R.drawable.ic_dialog_alert : R.drawable.ic_dialog_alert_b;
        builder.setIcon(dialogIcon);
        builder.setMessage(msgNoti);
        builder.setPositiveButton(getResources().getString(R.string.btn_settings_confirm),
                (dialog, which) -> openNotificationSettings(dialog, which));
        builder.setNegativeButton(getResources().getString(R.string.btn_negative), (dialog, which) -> dismissNotificationDialog(dialog, which));
        builder.show();
    }

    /**
     * Returns false only when the murattal notification channel exists and is blocked.
     */
    private boolean isNotificationChannelEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel ch = nm.getNotificationChannel("play_murattal_quran_v2");
                // getNotificationChannel returns null for an unknown id, so getImportance then
                // throws and the catch falls through to true.
                return ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } catch (Exception e) {
                // a missing channel counts as enabled
            }
        }
        return true;
    }

    /**
     * Writes the dialog's choices. A null aya spinner counts as aya 1. The range is ordered so
     * start comes first, pause is stored in its mapped form, and counters reset only for settings
     * that changed. Playback jumps to the new start only if the range changed. Finally the pager
     * follows the position and playback stops, and the dismiss listener restarts it.
     */
    private void saveSettings(AppCompatSpinner spinnerStartSura, AppCompatSpinner spinnerStartAya,
                              AppCompatSpinner spinnerEndSura, AppCompatSpinner spinnerEndAya,
                              AppCompatSpinner spinnerRepeat, AppCompatSpinner spinnerPause,
                              AppCompatSpinner spinnerZenbenexMode, int repeat, int pause,
                              int originSSura, int originSAya, int originESura, int originEAya,
                              int originSura, int originAya,
                              DialogInterface dialog, int which) {
        int sSura = spinnerStartSura.getSelectedItemPosition() + 1;
        int sAya;
        if (spinnerStartAya != null) {
            sAya = spinnerStartAya.getSelectedItemPosition() + 1;
        } else {
            sAya = 1;
        }
        int eSura = spinnerEndSura.getSelectedItemPosition() + 1;
        int eAya;
        if (spinnerEndAya != null) {
            eAya = spinnerEndAya.getSelectedItemPosition() + 1;
        } else {
            eAya = 1;
        }
        // Example: start 5:3 and end 2:7 become start 2:7 and end 5:3. Within one sura only the
        // ayas swap, so 4:9 to 4:2 becomes 4:2 to 4:9.
        if (sSura > eSura) {
            int tmp1 = eSura;
            eSura = sSura;
            sSura = tmp1;
            int tmp2 = eAya;
            eAya = sAya;
            sAya = tmp2;
        } else if (sSura == eSura) {
            if (sAya > eAya) {
                int tmp = eAya;
                eAya = sAya;
                sAya = tmp;
            }
        }
        // Spinner positions are 0-based and the stored values are 1-based.
        int newRepeat = spinnerRepeat.getSelectedItemPosition() + 1;
        int newPause = spinnerPause.getSelectedItemPosition() + 1;
        preferencesEditor.putInt("nldsk", sSura);
        preferencesEditor.putInt("bisdd", sAya);
        preferencesEditor.putInt("klsdf", eSura);
        preferencesEditor.putInt("nsdkj", eAya);
        preferencesEditor.putInt("ldifj", newRepeat);
        // The sixth option, position 5, is stored as 10000 and read back by showSettingsDialog;
        // the other options store 1 to 5.
        preferencesEditor.putInt("dfjnj", newPause == 6 ? 10000 : newPause);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            preferencesEditor.putInt("smrmko", spinnerZenbenexMode.getSelectedItemPosition());
        }
        // ojddl restarts its count only when the repeat setting actually changed; the pause
        // counter follows the same rule below.
        if (newRepeat != repeat) {
            preferencesEditor.putInt("ojddl", 1);
        }
        if ((newPause == 6 ? 10000 : newPause) != pause) {
            preferencesEditor.putInt("idnfl", 1);
        }
        // An unchanged range keeps the position captured when the dialog opened; a changed range
        // moves playback to its new start.
        if (originSSura != sSura || originSAya != sAya || originESura != eSura
                || originEAya != eAya) {
            originSura = sSura;
            originAya = sAya;
        }
        preferencesEditor.putInt("uwnsl", originSura);
        preferencesEditor.putInt("mskdj", originAya);
        preferencesEditor.apply();
        updateRangeText();
        setReadingPosition(pagingMode, originSura, originAya);
        stopPlayback();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Mirrors an index: with 10 pages, 0 becomes 9 and 9 becomes 0, and applying it twice gives
     * the original index.
     */
    private int reversePosition(int position) {
        return pagerAdapter.getCount() - position - 1;
    }

    /**
     * Dismiss listener of the settings dialog. It restarts playback, then reloads the visible
     * fragment and scrolls it to the stored playback position.
     */
    private void onRangeDialogDismissed(DialogInterface dialog) {
        startPlayback();
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            if (fragmentAlQuran.isVisible()) {
                fragmentAlQuran.refreshContent();
                int cSura = preferences.getInt("uwnsl", 1);
                int cAya = preferences.getInt("mskdj", 1);
                setReadingPosition(pagingMode, cSura, cAya);
                fragmentAlQuran.layoutManager.scrollToPositionWithOffset(computeScrollOffset(cSura, cAya), 0);
            }
        }
    }

    /**
     * Formats both ends as QS. name:aya in the range label, using the same defaults as the other
     * readers of these keys.
     */
    private void updateRangeText() {
        int fSura = preferences.getInt("nldsk", 1);
        int fAya = preferences.getInt("bisdd", 1);
        int lSura = preferences.getInt("klsdf", 114);
        int lAya = preferences.getInt("nsdkj", 6);
        String fPos = "QS. " + App.getSuraName(this, fSura) + ":" + fAya;
        String lPos = "QS. " + App.getSuraName(this, lSura) + ":" + lAya;
        rangeText.setText(getResources().getString(R.string.menu_audio_range, fPos, lPos));
    }

    private void onRepeatConfirmed(DialogInterface dialog, int which) {
        startBackgroundDownload();
    }

    private void onStartConfirmed(DialogInterface dialog, int which) {
        startBackgroundDownload();
    }

    /**
     * An empty box means aya 1; otherwise the filter has already kept the number within the sura's
     * range. requireNonNull throws if the box has no text object at all.
     */
    private void onJumpConfirmed(AppCompatSpinner spinner, AppCompatEditText ayaBox,
                                 DialogInterface dialog, int which) {
        int sura = spinner.getSelectedItemPosition() + 1;
        int aya = 1;
        if (!Objects.requireNonNull(ayaBox.getText()).toString().matches("")) {
            aya = Integer.parseInt(ayaBox.getText().toString());
        }
        // Nothing moves when the current fragment is not visible. setReadingPosition can change
        // the page, so the fragment is fetched again before scrolling.
        Fragment fragment = currentFragment();
        if (fragment != null) {
            if (fragment.isVisible()) {
                setReadingPosition(pagingMode, sura, aya);
                FragmentAlQuran fragmentAlQuran = currentFragment();
                if (fragmentAlQuran != null) {
                    if (fragmentAlQuran.isVisible()) {
                        fragmentAlQuran.layoutManager.scrollToPositionWithOffset(computeScrollOffset(sura, aya), 0);
                    }
                }
            }
        }
    }

    private static void dismissJumpDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Result of the runtime request: a grant starts playback at once, and a denial explains the
     * problem and offers the settings screen.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            startPlayback();
        } else {
            String message = getString(R.string.msg_notification_permission_off);
            showNotificationDialog(message);
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds the same LabeledItem as the download request in onCheckServerIsLoaded and asks
     * SingleDownloadService to cancel it.
     */
    private void cancelDownload(String identifier, String suraName, String downloadUrl, DialogInterface dialog) {
        SingleDownloadService.requestCancel(context,
                LabeledItem.of(identifier, suraName, downloadUrl));
    }

    private void refreshFragment() {
        FragmentAlQuran fragment = currentFragment();
        if (fragment != null) {
            fragment.refreshContent();
        }
    }

    /**
     * Runs on the thread started in onCreate. The index loads off the main thread, and only the
     * fragment refresh is posted back, because views must be touched on the UI thread.
     */
    private void refreshCacheInBackground() {
        App.instance.loadIndex(this);
        runOnUiThread(() -> refreshFragment());
    }

    private void onNextClick(View view) {
        goToNextSura();
    }

    private void onStopClick(View view) {
        stopPlayback();
    }

    private void onSettingsClick(View view) {
        showSettingsDialog();
    }

    /**
     * Toggles the current fragment's bookmark, then refreshes the icon and the bottom bar.
     */
    private void onBookmarkClick(View view) {
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            if (fragmentAlQuran.bookmarked) {
                fragmentAlQuran.removeBookmark();
            } else {
                fragmentAlQuran.addBookmark();
            }
            updateBookmarkIcon();
        }
        updateControlsVisibility();
    }

    /**
     * The font size changes inside the fragment; afterwards updateVolumeButtons recomputes the
     * button states from spausc.
     */
    private void onIncreaseClick(View view) {
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) fragmentAlQuran.increaseFontSize();
        updateControlsVisibility();
        updateVolumeButtons();
        updateBookmarkIcon();
    }

    private void onDecreaseClick(View view) {
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) fragmentAlQuran.decreaseFontSize();
        updateControlsVisibility();
        updateVolumeButtons();
        updateBookmarkIcon();
    }

    /**
     * Clears the fragment's selection; the bottom bar hides once actionMode is off.
     */
    private void onLoopClick(View view) {
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            fragmentAlQuran.resetSelection();
        }
        updateControlsVisibility();
        updateBookmarkIcon();
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Item ids match the ActionItems built in onCreate: 1 overview, 2 bookmarks, 3 search and 4
     * settings.
     */
    private void onActionMenuSelected(ActionMenu popupMenu, int itemIndex, int itemId) {
        if (itemId == 1) {
            openOverview(false, true);
        } else if (itemId == 2) {
            openBookmarks();
        } else if (itemId == 3) {
            openSearch();
        } else if (itemId == 4) {
            openSettings();
        }
    }

    private static void onMenuButtonClick(ActionMenu actionMenu, View view) {
        actionMenu.show(view);
        actionMenu.setAnimationStyle(4);
    }

    /**
     * Refused with a toast while playback runs. Otherwise it removes the current fragment's
     * bookmark and refreshes the controls.
     */
    private void onPlayFragmentClick(View view) {
        if (MurattalService.isRunning) {
            App.showToast(context, getString(R.string.msg_bookmark_1));
        } else {
            FragmentAlQuran fragmentAlQuran = currentFragment();
            if (fragmentAlQuran != null) {
                fragmentAlQuran.removeBookmark();
            }
            updateControlsVisibility();
            updateVolumeButtons();
            updateBookmarkIcon();
        }
    }

    /**
     * Play-sura button, refused while a text selection is active. For a downloaded sura it checks
     * permission and channel, then stops playback if this sura already plays, or else moves
     * playback to aya 1 of the shown sura. For a sura that is not downloaded it shows the notice
     * or the download prompt, depending on the uidfk flag.
     */
    private void onSuraActionClick(View view) {
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            if (fragmentAlQuran.actionMode) {
                App.showToast(context, getString(R.string.msg_selection_active));
                return;
            }
        }
        int cSura = sura;
        if (App.isSuraDownloaded(context, cSura)) {
            boolean hasPermission = hasNotificationPermission();
            if (hasPermission) {
                boolean channelEnabled = isNotificationChannelEnabled();
                if (channelEnabled) {
                    if (MurattalService.isRunning) {
                        int mSura = preferences.getInt("uwnsl", 1);
                        if (cSura == mSura) {
                            stopPlayback();
                        } else {
                            // Playback of another sura stops first. jdskj records the paging mode,
                            // which onCreate reuses while the service runs.
                            MurattalService.stop(context);
                            preferencesEditor.putInt("jdskj", pagingMode);
                            preferencesEditor.putInt("uwnsl", cSura);
                            preferencesEditor.putInt("mskdj", 1);
                            preferencesEditor.apply();
                            // saveReadingPosition pulls the range around the new position before
                            // startPlayback reads it.
                            saveReadingPosition();
                            startPlayback();
                        }
                    } else {
                        preferencesEditor.putInt("uwnsl", cSura);
                        preferencesEditor.putInt("mskdj", 1);
                        preferencesEditor.apply();
                        saveReadingPosition();
                        startPlayback();
                    }
                } else {
                    String message = getString(R.string.msg_notification_blocked);
                    showNotificationDialog(message);
                }
            } else {
                requestNotificationPermission();
            }
        } else {
            if (shouldShowLoginPrompt()) {
                showConfirmDialog();
            } else {
                showStartPlaybackDialog();
            }
        }
    }

    private void onJumpClick(View view) {
        showJumpDialog();
    }

    private void onPreviousClick(View view) {
        goToPreviousSura();
    }

    private void onPlayPauseClick(View view) {
        togglePlayback();
    }

    private static void doNothing() {
        // no-op
    }

    /**
     * API 26+ uses the EXTRA_APP_PACKAGE extra; older releases receive the package and uid as
     * app_package and app_uid extras. The dialog is dismissed after settings are launched.
     */
    private void openNotificationSettings(DialogInterface dialog, int which) {
        Intent settingsIntent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, "com.example.alquran.melayu");
        } else {
            settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra("app_package", "com.example.alquran.melayu");
            settingsIntent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        startActivity(settingsIntent);
        dialog.dismiss();
    }

    private static void dismissNotificationDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Reads the uidfk flag. onCreate resets it to false after its launch action, so later calls
     * return false unless it is set again.
     */
    private boolean shouldShowLoginPrompt() {
        return preferences.getBoolean("uidfk", false);
    }

    private void onServerChecked(Integer responseCode) {
        runOnUiThread(() -> doNothing());
    }

    /**
     * Pauses through MurattalService, then refreshes the play/pause icon.
     */
    private void pauseMurattal() {
        MurattalService.pause(this);
        updatePlayIcon();
    }

    private void unbindDownloadService() {
        downloadService.removeListener(this);
    }

    /**
     * Chooses pause or play from the PLAYING state, then broadcasts so that updateReceiver resyncs
     * the icons and the pager.
     */
    private void togglePlayback() {
        String playbackState = MurattalService.playbackState;
        if (playbackState.equals("PLAYING")) {
            pauseMurattal();
        } else {
            startPlayback();
        }
        broadcastUpdate();
    }

    /**
     * Plays the stored playback position. A ready track starts the service, as a foreground
     * service on API 26+, and calls play. Otherwise the service is stopped, with showRepeatDialog
     * when the sura counts as downloaded and showStartPlaybackDialog when it does not.
     */
    public void startPlayback() {
        int sura = preferences.getInt("uwnsl", 1);
        int aya = preferences.getInt("mskdj", 1);
        String trackName = App.getAyahFileName(sura, aya);
        if (App.isFileReady(this, trackName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, MurattalService.class));
            } else {
                startService(new Intent(this, MurattalService.class));
            }
            MurattalService.play(this);
            updatePlayIcon();
        } else if (App.isSuraDownloaded(this, sura) && !App.isFileReady(this, trackName)) {
            showRepeatDialog(aya);
            Intent service = new Intent(this, MurattalService.class);
            stopService(service);
        } else {
            showStartPlaybackDialog();
            Intent service = new Intent(this, MurattalService.class);
            stopService(service);
        }
    }

    /**
     * Public entry point for playback. It checks permission and channel and pulls the range around
     * the playback position, then starts playback, or shows the notice when the uidfk flag is set.
     */
    public void checkPermissionsAndStart() {
        boolean hasPermission = hasNotificationPermission();
        if (hasPermission) {
            boolean channelEnabled = isNotificationChannelEnabled();
            if (channelEnabled) {
                saveReadingPosition();
                if (shouldShowLoginPrompt()) {
                    showConfirmDialog();
                } else {
                    startPlayback();
                }
            } else {
                String message = getString(R.string.msg_notification_blocked);
                showNotificationDialog(message);
            }
        } else {
            requestNotificationPermission();
        }
    }

    /**
     * Supplies one FragmentAlQuran per page, passing PAGING, SURA and AYA arguments. Pager index i
     * shows page reversePosition(i), so index 0 holds the last page.
     */
    private class ViewerAdapter extends FragmentStatePagerAdapter {

        /**
         * Start position for a pager index. Mode 1 starts at aya 1 of sura pageIndex + 1, mode 2
         * asks the index, and any other mode returns null.
         */
        private QuranIndex.AyaPosition getPageRange(int position) {
            int pageIndex = reversePosition(position);
            QuranIndex.AyaPosition range;
            switch (pagingMode) {
                case 1:
                    range = new QuranIndex.AyaPosition(pageIndex + 1, 1);
                    break;
                case 2:
                    range = App.instance.index.getPageStart(2, pageIndex + 1);
                    break;
                default:
                    range = null;
                    break;
            }
            return range;
        }

        @Override
        public int getCount() {
            // Unknown modes fall back to mode 1's count.
            switch (pagingMode) {
                case 1:
                    return App.instance.index.getCount(1);
                case 2:
                    return App.instance.index.getCount(2);
                default:
                    return App.instance.index.getCount(1);
            }
        }

        private ViewerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment;
            try {
                fragment = new FragmentAlQuran();
                Bundle args = new Bundle();
                QuranIndex.AyaPosition range = getPageRange(pos);
                // The page holding sura:aya gets that exact aya as its start, so the fragment
                // opens there; other pages open at their own start.
                int positionPage = computePagePosition(sura, aya);
                if (pos == positionPage) {
                    range.sura = sura;
                    range.aya = aya;
                }
                args.putInt("PAGING", pagingMode);
                args.putInt("SURA", range.sura);
                args.putInt("AYA", range.aya);
                fragment.setArguments(args);
            } catch (NullPointerException e) {
                fragment = new FragmentAlQuran();
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Mode 1 titles read "n. name" and mode 2 titles are the text_halaman string plus the
            // page number; other modes and out-of-range indexes get an empty title. Example in
            // mode 1 with 114 pages: index 0 shows page 114 and that sura's name.
            if (position < getCount()) {
                int pageIndex = reversePosition(position);
                switch (pagingMode) {
                    case 1:
                        return (pageIndex + 1) + ". " +
                                App.getSuraName(context, pageIndex + 1);
                    case 2:
                        return getResources().getString(R.string.text_halaman) + " " +
                                (pageIndex + 1);
                }
            }
            return "";
        }
    }

    /**
     * Keeps the activity in step with swipes: the header refreshes on scroll-state changes, and a
     * page selection updates the position, the sura button and the controls.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                    updateSuraHeader();
                }

                @Override
                public void onPageSelected(int position) {
                    FragmentAlQuran fragmentAlQuran = currentFragment();
                    QuranIndex.AyaPosition pageStart = App.instance.index.getPageStart(pagingMode, reversePosition(position - 1));
                    int newSura = pageStart.sura;
                    // While playback runs, only the field changes and the audio position is left
                    // alone. Otherwise the stored playback position and paging mode move to the
                    // page start.
                    if (MurattalService.isRunning) {
                        sura = newSura;
                        if (fragmentAlQuran != null) fragmentAlQuran.refreshContent();
                    } else {
                        preferencesEditor.putInt("jdskj", pagingMode);
                        preferencesEditor.putInt("uwnsl", newSura);
                        preferencesEditor.putInt("mskdj", pageStart.aya);
                        preferencesEditor.apply();
                    }
                    // In mode 1 the sura field always follows the selected page; in mode 2 it does
                    // so only while playback runs.
                    if (pagingMode == 1) {
                        sura = newSura;
                    }
                    initialSura = newSura;
                    updateSuraButton();
                    if (fragmentAlQuran != null) {
                        // A selection left over from the previous page is cleared before the
                        // controls update.
                        if (fragmentAlQuran.actionMode) {
                            fragmentAlQuran.resetSelection();
                        }
                        updateControlsVisibility();
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }
            };

    /**
     * The bottom bar shows only while the current fragment is in action mode; with no fragment it
     * stays hidden.
     */
    public void updateControlsVisibility() {
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            if (fragmentAlQuran.actionMode) {
                bottomBarLayout.setVisibility(View.VISIBLE);
            } else {
                bottomBarLayout.setVisibility(View.GONE);
            }
        } else {
            bottomBarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        context = this;
        // Settings load before the theme check below, which reads them.
        App.instance.settings.load(this);
        // The index loads in parallel, and refreshFragment redraws the page once loading finishes.
        new Thread(() -> refreshCacheInBackground()).start();
        if (App.instance.settings.isLightTheme(this)) {
            setContentView(R.layout.activity_quran);
        } else {
            // setTheme must come before setContentView so that the dark layout is inflated with
            // the dark theme.
            setTheme(R.style.DarkTheme);
            lightTheme = false;
            setContentView(R.layout.activity_quran_b);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackClick(view));
        headerText = findViewById(R.id.surahHeader);
        // preferences must be assigned before updateSuraButton and the playback checks below read
        // it.
        preferences = getSharedPreferences("murattal_audio_by_example", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        playerLayout = findViewById(R.id.actionPlaySuraLayout);
        playerLayout.setVisibility(View.GONE);
        rangeText = findViewById(R.id.textAudioRange);
        bottomBarLayout = findViewById(R.id.bookmark_section);
        bottomBarLayout.setVisibility(View.GONE);
        int action = 0;
        // Saved state wins over the launch intent. The intent defaults are mode 1, position 1:1
        // and action 0.
        if (instance != null) {
            pagingMode = instance.getInt("PAGING");
            sura = instance.getInt("SURA");
            aya = instance.getInt("AYA");
            action = instance.getInt("SURA_ACTION");
        } else {
            Intent intent = getIntent();
            pagingMode = intent.getIntExtra("PAGING", 1);
            sura = intent.getIntExtra("SURA", 1);
            aya = intent.getIntExtra("AYA", 1);
            action = intent.getIntExtra("SURA_ACTION", 0);
        }
        // While audio plays, the screen opens at the playback position and paging mode instead of
        // the requested ones.
        if (MurattalService.isRunning) {
            int mPMode = preferences.getInt("jdskj", 1);
            int mSura = preferences.getInt("uwnsl", 1);
            int mAya = preferences.getInt("mskdj", 1);
            pagingMode = mPMode;
            sura = mSura;
            aya = mAya;
        }
        // Item ids 1 to 4 are the ids onActionMenuSelected dispatches on.
        ActionMenu myActionMenu = new ActionMenu(this, 1);
        ActionItem item1 = new ActionItem(1,
                getResources().getString(R.string.menu_overview), App.getDrawableCompat(this, R.drawable.ic_menu_view));
        ActionItem item2 = new ActionItem(2,
                getResources().getString(R.string.menu_bookmark), App.getDrawableCompat(this, R.drawable.ic_menu_bookmark));
        ActionItem item3 = new ActionItem(3,
                getResources().getString(R.string.menu_search), App.getDrawableCompat(this, R.drawable.ic_search));
        ActionItem item4 = new ActionItem(4, getResources().getString(R.string.menu_settings),
                App.getDrawableCompat(this, R.drawable.ic_playlist_play_b));
        myActionMenu.addItem(item1);
        myActionMenu.addItem(item2);
        myActionMenu.addItem(item3);
        myActionMenu.addItem(item4);
        myActionMenu.setOnItemClickListener((popupMenu, itemIndex, itemId) -> onActionMenuSelected(popupMenu, itemIndex, itemId));
        ImageButton actionMenuBtn = findViewById(R.id.actionMenu);
        actionMenuBtn.setOnClickListener(view -> onMenuButtonClick(myActionMenu, view));
        playSuraButton = findViewById(R.id.actionPlaySura);
        ImageButton jumpMenu = findViewById(R.id.actionJump);
        ImageButton playPageMenu = findViewById(R.id.actionPlayPage);
        playPageMenu.setVisibility(View.VISIBLE);
        playPageMenu.setOnClickListener(view -> onPlayFragmentClick(view));
        // Relies on playSuraButton, playerLayout and preferences, all assigned above.
        updateSuraButton();
        // Page mode hides the play-sura and jump buttons and leaves them without click listeners.
        if (pagingMode == 2) {
            playSuraButton.setVisibility(View.GONE);
            jumpMenu.setVisibility(View.GONE);
        } else {
            playSuraButton.setVisibility(View.VISIBLE);
            playSuraButton.setOnClickListener(view -> onSuraActionClick(view));
            jumpMenu.setVisibility(View.VISIBLE);
            jumpMenu.setOnClickListener(view -> onJumpClick(view));
        }
        initialSura = sura;
        // The adapter is created only after sura, aya and pagingMode are settled, because getItem
        // and getCount read them.
        pagerAdapter = new ViewerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.quranPager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        updatePlayerLayoutVisibility();
        ImageButton btnPrevious = findViewById(R.id.actionPlayPreviousSura);
        btnPrevious.setOnClickListener(view -> onPreviousClick(view));
        playPauseButton = findViewById(R.id.actionPlayPause);
        playPauseButton.setOnClickListener(view -> onPlayPauseClick(view));
        ImageButton btnNext = findViewById(R.id.actionPlayNextSura);
        btnNext.setOnClickListener(view -> onNextClick(view));
        ImageButton btnStop = findViewById(R.id.actionStopService);
        btnStop.setOnClickListener(view -> onStopClick(view));
        updatePlayIcon();
        ImageButton actionMenuSettings = findViewById(R.id.actionMenuSettings);
        actionMenuSettings.setOnClickListener(view -> onSettingsClick(view));
        bookmarkButton = findViewById(R.id.action_bookmark);
        bookmarkButton.setOnClickListener(view -> onBookmarkClick(view));
        increaseButton = findViewById(R.id.action_volume_up);
        increaseButton.setOnClickListener(view -> onIncreaseClick(view));
        decreaseButton = findViewById(R.id.action_volume_down);
        decreaseButton.setOnClickListener(view -> onDecreaseClick(view));
        ImageButton btnLoop = findViewById(R.id.action_loop);
        btnLoop.setOnClickListener(view -> onLoopClick(view));
        // Moves the pager to the requested position; without it the pager would sit at index 0,
        // which is the last page.
        setReadingPosition(pagingMode, sura, aya);
        // Action 1 starts playback after the permission and channel checks; action 2 goes straight
        // to the download flow.
        if (action == 1) {
            boolean hasPermission = hasNotificationPermission();
            if (hasPermission) {
                boolean channelEnabled = isNotificationChannelEnabled();
                if (channelEnabled) {
                    saveReadingPosition();
                    startPlayback();
                    updateSuraButton();
                } else {
                    String message = getString(R.string.msg_notification_blocked);
                    showNotificationDialog(message);
                }
            } else {
                requestNotificationPermission();
            }
        } else if (action == 2) {
            if (shouldShowLoginPrompt()) {
                showConfirmDialog();
            } else {
                showStartPlaybackDialog();
            }
        }
        // The uidfk flag is cleared once the launch action has read it.
        preferencesEditor.putBoolean("uidfk", false);
        preferencesEditor.apply();
    }

    @Override
    protected void onDestroy() {
        // Drops the keep-screen-on flag that onResume or onUserInteraction may have set.
        if (App.instance.settings.keepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Exports to the cloud when a change is pending; the conditions are in checkCloudSync.
        checkCloudSync();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch logs that case.
            unregisterReceiver(updateReceiver);
            unregisterReceiver(refreshReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Settings are saved on every pause and loaded again in onResume.
        App.instance.settings.save(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.instance.settings.load(this);
        if (preferences == null) {
            preferences = getSharedPreferences("murattal_audio_by_example", Context.MODE_PRIVATE);
        }
        // Both receivers are registered here and removed in onPause, so their broadcasts reach
        // only a resumed activity.
        if (updateReceiver != null) {
            registerReceiver(updateReceiver,
                    new IntentFilter("abPcom.example.alquran.melayu"),
                    Context.RECEIVER_EXPORTED);
        }
        if (refreshReceiver != null) {
            registerReceiver(refreshReceiver,
                    new IntentFilter("cDScom.example.alquran.melayu"),
                    Context.RECEIVER_EXPORTED);
        }
        // Keep-screen-on is applied again on resume; onUserInteraction then schedules its removal
        // after a period without interaction.
        if (App.instance.settings.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Resyncs the fields and the pager with the aya the visible fragment reports.
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            if (fragmentAlQuran.isVisible()) {
                QuranIndex.AyaPosition range = fragmentAlQuran.getPosition();
                setReadingPosition(pagingMode, range.sura, range.aya);
            }
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // FLAG_FULLSCREEN is set or cleared with bit operations so the other window flags keep
        // their values.
        if (App.instance.settings.fullScreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(attrs);
    }

    @Override
    protected void onSaveInstanceState(Bundle instance) {
        // Only a visible fragment's position is saved; for missing keys onCreate reads 0.
        // SURA_ACTION is never saved, so a recreated activity reads action 0 and repeats no launch
        // action.
        super.onSaveInstanceState(instance);
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            if (fragmentAlQuran.isVisible()) {
                QuranIndex.AyaPosition range = fragmentAlQuran.getPosition();
                instance.putInt("PAGING", pagingMode);
                instance.putInt("SURA", range.sura);
                instance.putInt("AYA", range.aya);
            }
        }
    }

    /**
     * Header text for the current fragment. In mode 2 it shows the sura number and name; otherwise
     * it shows the text_halaman string with the fragment's page number from mode 2's numbering.
     */
    public void updateSuraHeader() {
        FragmentAlQuran fragmentAlQuran = currentFragment();
        if (fragmentAlQuran != null) {
            QuranIndex.AyaPosition fragmentAyat = fragmentAlQuran.getPosition();
            QuranIndex.SuraInfo surah = App.instance.index.getSura(fragmentAyat.sura);
            int halaman = App.instance.index.findPage(2, fragmentAyat.sura, fragmentAyat.aya);
            try {
                // The header view is looked up again when the field is null.
                if (headerText == null) {
                    headerText = findViewById(R.id.surahHeader);
                }
                if (headerText != null) {
                    String text;
                    if (pagingMode == 2) {
                        text = surah.number + ". " + App.getSuraName(this, surah.number);
                    } else {
                        text = getString(R.string.text_halaman) + " " + halaman;
                    }
                    headerText.setText(text);
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; onStop undoes the binding.
        Intent serviceIntent = new Intent(this, SingleDownloadService.class);
        bindService(serviceIntent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinding happens only while bound. The listener is removed here too, because
        // onServiceDisconnected is not called for a normal unbind.
        if (serviceBound) {
            unbindService(downloadConnection);
            serviceBound = false;
            unbindDownloadService();
        }
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every interaction restarts the countdown of 1000 * 60 * 10 = 600000 ms and turns the
        // flag back on.
        if (App.instance.settings.keepScreenOn) {
            handler.removeCallbacks(clearScreenRunnable);
            handler.postDelayed(clearScreenRunnable, 1000 * 60 * 10);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Builds the zip URL from the server picked by serverType (1, 2 or 3; anything else uses the
     * main server). It then shows a cancelable progress dialog and asks SingleDownloadService to
     * download the playback sura.
     */
    @Override
    public void onCheckServerIsLoaded(int serverType) {
        if (!isFinishing()) {
            int sura = preferences.getInt("uwnsl", 1);
            String baseUrl;
            switch (serverType) {
                case 1:
                    baseUrl = App.getMainServerUrl(context);
                    break;
                case 2:
                    baseUrl = App.getSecondServerUrl(context);
                    break;
                case 3:
                    baseUrl = App.getThirdServerUrl(context);
                    break;
                default:
                    baseUrl = App.getMainServerUrl(context);
                    break;
            }
            String suraNama = App.getSuraName(context, sura);
            String suraKod = AppUtils.formatThreeDigits(sura);
            // The URL is the base URL followed by the code from formatThreeDigits and ".zip". The
            // same code, name and URL form the LabeledItem used for both the request and the
            // cancel.
            String hpgZip = baseUrl + suraKod + ".zip";
            int icon = lightTheme ? R.drawable.ic_file_download : R.drawable.ic_action_download;
            int style = lightTheme ? R.style.AlertDialogTheme : R.style.DarkAlertStyle;
            // Each call creates a fresh dialog, so the isShowing check below is false for it.
            checkProgressDialog = new ProgressDialog(context, style);
            checkProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            checkProgressDialog.setIcon(icon);
            checkProgressDialog.setTitle(context.getResources().getString(R.string.msg_checking_file_1));
            String reciterName = App.getReciterName(context, App.instance.settings.reciter);
            checkProgressDialog.setMessage(context.getResources()
                    .getString(R.string.msg_downloading_2, reciterName, suraNama));
            checkProgressDialog.setCancelable(true);
            checkProgressDialog.setCanceledOnTouchOutside(false);
            checkProgressDialog.setProgress(0);
            // Progress values, in percent, are set later from update(). Cancelling the dialog asks
            // the service to cancel this sura's download.
            checkProgressDialog.setMax(100);
            checkProgressDialog.setIndeterminate(false);
            checkProgressDialog.setProgressNumberFormat(null);
            checkProgressDialog.setOnCancelListener(dialog -> cancelDownload(suraKod, suraNama, hpgZip, dialog));
            if (!checkProgressDialog.isShowing()) {
                checkProgressDialog.show();
            }
            // Afterwards progress arrives through update(), completion through successDownload and
            // successExtract, and failure through error(), as long as this activity is the
            // service's listener.
            SingleDownloadService.requestDownload(context, LabeledItem.of(suraKod, suraNama, hpgZip));
        }
    }

    @Override
    public void error(DownloadEvent event) {
        FlaggedItem eventObj;
        if (event instanceof FlaggedItem && !isFinishing()) {
            // Dismissing can fail once the window is gone; each such failure is only logged.
            try {
                if (checkProgressDialog != null) {
                    if (checkProgressDialog.isShowing()) {
                        checkProgressDialog.dismiss();
                    }
                }
                if (downloadProgressDialog != null) {
                    if (downloadProgressDialog.isShowing()) {
                        downloadProgressDialog.dismiss();
                    }
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            eventObj = (FlaggedItem) event;
            App.showToast(context, eventObj.getLabel());
        }
    }

    @Override
    public void update(DownloadEvent event) {
        boolean eventObj;
        eventObj = event instanceof DownloadItem && !isFinishing();
        if (eventObj) {
            try {
                if (checkProgressDialog != null) {
                    if (checkProgressDialog.isShowing()) {
                        DownloadItem p = (DownloadItem) event;
                        checkProgressDialog.setProgress(p.getVersion());
                        String reciterName = App.getReciterName(context, App.instance.settings.reciter);
                        checkProgressDialog.setMessage(context.getResources()
                                .getString(R.string.msg_downloading_2, reciterName, p.getName() + ".\n" +
                                        "(" + FilePathHelper.formatProgress(p.getVersion(), p.getTotal()) + ")"));
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void successDownload(DownloadEvent event) {
        if (!isFinishing()) {
            try {
                if (checkProgressDialog != null) {
                    if (checkProgressDialog.isShowing()) {
                        checkProgressDialog.dismiss();
                    }
                }
                // The cast throws ClassCastException for other event types, and the final catch
                // logs it.
                DownloadItem item = (DownloadItem) event;
                int style = lightTheme ? R.style.AlertDialogTheme : R.style.DarkAlertStyle;
                downloadProgressDialog = new ProgressDialog(context, style);
                downloadProgressDialog.setCancelable(false);
                downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                downloadProgressDialog.setMessage(getResources()
                        .getString(R.string.msg_extracting_1, item.getName()));
                downloadProgressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void successExtract(DownloadEvent event) {
        if (!isFinishing()) {
            try {
                if (downloadProgressDialog != null) {
                    if (downloadProgressDialog.isShowing()) {
                        downloadProgressDialog.dismiss();
                    }
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean hasPermission = hasNotificationPermission();
            if (hasPermission) {
                boolean channelEnabled = isNotificationChannelEnabled();
                if (channelEnabled) {
                    saveReadingPosition();
                    updateSuraButton();
                    startPlayback();
                } else {
                    String message = getString(R.string.msg_notification_blocked);
                    showNotificationDialog(message);
                }
            } else {
                requestNotificationPermission();
            }
        }
    }

    /**
     * Exports only when cloudNeedChange is set in the remote config preferences, sync is enabled,
     * the network is up and a Firebase user is signed in. Exceptions are logged and do not stop
     * onDestroy.
     */
    public void checkCloudSync() {
        if (getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE).getBoolean("cloudNeedChange", false)
                && App.isCloudSyncEnabled(this) && App.isNetworkAvailable(this)) {
            try {
                FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
                if (fUser != null) {
                    CloudExporter fExport = new CloudExporter();
                    fExport.export(this, fUser, false, response -> onServerChecked(response), true);
                }
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Central position setter. It updates the mode and fields, refreshes the adapter so getCount
     * follows pagingMode, moves the pager to the mirrored index and refreshes the sura button. A
     * failed adapter refresh is logged and the move still happens.
     */
    public void setReadingPosition(int pMode, int sura, int aya) {
        pagingMode = pMode;
        this.sura = sura;
        this.aya = aya;
        try {
            pagerAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int position = computePagePosition(sura, aya);
        pager.setCurrentItem(position);
        updateSuraButton();
    }

    /**
     * Stops through MurattalService when it reports running, then stops the service component in
     * every case and resets the play/pause icon.
     */
    public void stopPlayback() {
        if (MurattalService.isRunning) {
            MurattalService.stop(this);
        }
        Intent serviceIntent = new Intent(this, MurattalService.class);
        stopService(serviceIntent);
        updatePlayIcon();
    }
}
