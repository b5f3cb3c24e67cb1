/*
 * Shows the current reciter's sura list, lets the user select rows, start a multi-download and
 * delete downloaded audio. The activity binds to MultiDownloadService in onStart and unbinds in
 * onStop. Once bound, loadDownloadList either adopts the service's in-progress list or builds a
 * fresh list on a background task. A download passes notification checks, then runs
 * ZipDownloadTask with this activity as callback; onCheckServerIsLoaded then receives a server
 * number, picks a base URL and enqueues every selected, not-yet-downloaded item. Service callbacks
 * and a broadcast receiver keep the rows and action buttons current, all sharing adapter,
 * downloadService, isBound and selectedPositions.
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
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.prirovio.alquran.interfaces.CheckServerInterface;
import com.prirovio.alquran.interfaces.MsgDownloadInterface;
import com.prirovio.alquran.services.MultiDownloadService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import adapters.DownloadListAdapter;

import app.download.DownloadEvent;
import app.download.DownloadItem;
import app.download.FlaggedItem;
import app.download.LabeledItem;
import app.download.LanguagePack;

import app.util.FilePathHelper;
import app.util.AppUtils;

import tasks.ZipDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing both interfaces lets ZipDownloadTask call back with a server result, and lets the
 * service call update, error and successDownload once loadDownloadList registers this activity as
 * a listener.
 */
public class ActivityAudioManager extends AppCompatActivity implements CheckServerInterface, MsgDownloadInterface {

    private AppCompatCheckBox selectAllCheckBox;
    private ListView listView;
    private ImageButton deleteButton;
    private ImageButton actionButton;
    /**
     * Starts as this and is set again in onCreate; used for toasts, App lookups and service
     * enqueue calls.
     */
    private Context context = this;
    /**
     * Raw list of the 1-based item numbers selected when startDownload last ran;
     * onCheckServerIsLoaded reads it, so it must be filled before the server callback arrives.
     */
    private ArrayList selectedPositions;
    private MultiDownloadService downloadService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds only when
     * it is set.
     */
    private boolean isBound = false;
    /**
     * Set false in onCreate for the dark theme; it picks dialog styles and icons and is passed to
     * every adapter.
     */
    private boolean isLightTheme = true;
    /**
     * Replaced by loadDownloadList or LoadingInitList; most handlers dereference it, so they rely
     * on the list having been loaded.
     */
    private DownloadListAdapter adapter;

    /**
     * Created in the constructor, registered in onResume and unregistered in onPause; on each
     * broadcast it only refreshes the action buttons.
     */
    public BroadcastReceiver downloadReceiver;

    private final ActivityResultLauncher<String> permissionLauncher;

    public ActivityAudioManager() {
        // The launcher is registered in the constructor because result launchers must be
        // registered before the activity reaches the started state.
        this.permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onPermissionResult
        );
        this.downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is only registered on this activity, in onResume.
                if (!ActivityAudioManager.this.isFinishing()) {
                    onDownloadBroadcast();
                }
            }
        };
    }

    /**
     * Walks every adapter row, so the cost grows with the list; select-all, delete and start all
     * use this count.
     */
    private int countSelected() {
        int count = 0;
        for (LanguagePack item : adapter.getItems()) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A granted POST_NOTIFICATIONS request goes straight to startDownload without the channel
     * check that onDownloadClicked performs; a denial offers the settings dialog.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            startDownload();
        } else {
            showNotificationDialog(getString(R.string.need_permission_notification_msg));
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Toggles the tapped row, then resyncs the select-all checkbox so it is ticked only when every
     * row is selected.
     */
    private void onItemClicked(AdapterView<?> a, View v, int position, long id) {
        adapter.toggleItem(position);
        updateSelectAllState();
    }

    /**
     * With fewer rows selected than the total, every row is selected; otherwise retryDownload runs
     * on every row and the checkbox is cleared. For example, 9 of 10 selected selects all, while
     * 10 of 10 takes the clearing branch. The loop counts 1..totalSize and passes i - 1, covering
     * indices 0..totalSize-1.
     */
    private void onSelectAllClicked(View v) {
        int totalSize = adapter.getCount();
        int i;
        if (countSelected() < totalSize) {
            for (i = 1; i <= totalSize; i++) {
                adapter.selectItem(i - 1);
            }
            selectAllCheckBox.setChecked(true);
        } else {
            // The warning only informs the user; the rows are still reset while the service keeps
            // downloading.
            if (isBound && downloadService != null && downloadService.isDownloading()) {
                App.showToast(context, getResources().getString(R.string.warning_cancel_message));
            }
            for (i = 1; i <= totalSize; i++) {
                adapter.retryDownload(i - 1);
            }
            selectAllCheckBox.setChecked(false);
        }
    }

    /**
     * Bound to the download button. While a download runs it resets every row instead of starting
     * one. Otherwise the checks run in order, permission first and channel second, and
     * startDownload runs only when both pass.
     */
    private void onDownloadClicked(View v) {
        if (downloadService != null && downloadService.isDownloading()) {
            if (isBound && downloadService != null && downloadService.isDownloading()) {
                App.showToast(context, getResources().getString(R.string.warning_cancel_message));
            }
            int size = adapter.getCount();
            for (int i = 1; i <= size; i++) {
               adapter.retryDownload(i - 1);
            }
            selectAllCheckBox.setChecked(false);
        } else if (!hasNotificationPermission()) {
            requestNotificationPermission();
        } else if (!isNotificationChannelEnabled()) {
            showNotificationDialog(getString(R.string.need_permission_channel_msg));
        } else {
            startDownload();
        }
    }

    /**
     * Bound to the delete button. During a download it shows an informational dialog, although
     * refreshActionButtons hides this button in that state; otherwise it asks to confirm deletion.
     */
    private void onActionClicked(View v) {
        if (downloadService != null && downloadService.isDownloading()) {
            showCancelDialog();
        } else {
            confirmDelete();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // downloadService must be set before onServiceBound, because loadDownloadList
            // dereferences it at once.
            MultiDownloadService.DownloadBinder binder = (MultiDownloadService.DownloadBinder) iBinder;
            downloadService = binder.getService();
            isBound = true;
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
            // Saves the adapter's items to the service and drops this listener when the connection
            // is lost.
            handleServiceDisconnected();
        }
    };

    /**
     * Needs at least one selected row; the dialog cannot be cancelled outside its buttons, and
     * only the delete button starts DeleteMultiFiles.
     */
    private void confirmDelete() {
        if (countSelected() >= 1) {
            DialogInterface.OnClickListener okListener = this::deleteSelectedFiles;
            new MaterialAlertDialogBuilder(this)
                    .setMessage(getResources().getString(R.string.delete_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dialog_delete_btn), okListener)
                    .setNegativeButton(getResources().getString(R.string.dialog_cancel_btn), null)
                    .show();
        } else {
            App.showToast(context, getResources().getString(R.string.warning_delete_message));
        }
    }

    /**
     * Three guards run in order: some selection, an available network, then mounted external
     * storage; each failure shows its own toast and starts nothing.
     */
    private void startDownload() {
        if (countSelected() >= 1) {
            if (App.isNetworkAvailable(context)) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    List<LanguagePack> listMultiDownloads = this.adapter.getItems();
                    ArrayList<Integer> arrSelectedPos = new ArrayList<>();

                    // Collects getNumber() of each selected row, not its list index;
                    // onCheckServerIsLoaded later subtracts one to find the row.
                    for (LanguagePack item : listMultiDownloads) {
                        if (item.isSelected())
                            arrSelectedPos.add(item.getNumber());
                    }

                    this.selectedPositions = arrSelectedPos;

                    // Only the first selected number names the zip given to ZipDownloadTask; with
                    // numbers 2, 5 and 9 selected, formatZipName(2) is used.
                    String surahPartNumber = AppUtils.formatZipName((int) arrSelectedPos.get(0));
                    new ZipDownloadTask(
                            this.context,
                            surahPartNumber,
                            this,
                            this.isLightTheme
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    App.showToast(context, getResources().getString(R.string.no_sdcard_msg));
                }
            } else {
                App.showToast(context, getResources().getString(R.string.no_network_msg));
            }
        } else {
            App.showToast(context, getResources().getString(R.string.warning_delete_message));
        }
    }

    /**
     * On API 33 and later this checks the POST_NOTIFICATIONS runtime permission; earlier versions
     * check whether the app's notifications are enabled, and any exception counts as enabled.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            try {
                return NotificationManagerCompat.from(this).areNotificationsEnabled();
            } catch (Exception e) {
                return true;
            }
        }
    }

    /**
     * On API 26 and later, looks up the download channel by its id and rejects only
     * IMPORTANCE_NONE. If the channel does not exist yet, getNotificationChannel returns null, the
     * exception is caught and the check passes.
     */
    private boolean isNotificationChannelEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = notificationManager.getNotificationChannel("download_surah_quran_v2");
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Positive-button handler of the delete dialog; it gathers the selected item numbers and runs
     * the file deletion on the thread pool.
     */
    private void deleteSelectedFiles(DialogInterface dialog, int which) {
        List<LanguagePack> list = this.adapter.getItems();
        ArrayList<Integer> toDelete = new ArrayList<>();
        for (LanguagePack item : list) {
            if (item.isSelected())
                toDelete.add(item.getNumber());
        }
        new DeleteMultiFiles(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, toDelete);
    }

    /**
     * Called back with a server number after startDownload. Servers 1, 2 and 3 map to the main,
     * second and third base URLs. Each stored number n is looked up at adapter index n - 1, so
     * number 5 maps to row 4. Each URL is base + suffix + ".zip".
     */
    @Override
    public void onCheckServerIsLoaded(int server) {
        // Skipped while finishing, so no rows are changed or enqueued for a closing screen.
        if (!isFinishing()) {
            if (server == 1 || server == 2 || server == 3) {
                String zipUrl;
                if (server == 1) {
                    zipUrl = App.getMainServerUrl(context);
                } else if (server == 2) {
                    zipUrl = App.getSecondServerUrl(context);
                } else {
                    zipUrl = App.getThirdServerUrl(context);
                }

                for (int i = 0; i < this.selectedPositions.size(); i++) {
                    LanguagePack item = this.adapter.getItem(
                            (Integer) this.selectedPositions.get(i) - 1
                    );
                    if (item != null) {
                        String number = item.getTitle();
                        String suffix = item.getSuffix();
                        // The file name is set on the row and read back, so the queued item and
                        // the row carry the same URL.
                        item.setFileName(zipUrl + suffix + ".zip");
                        item.setDownloading(true);
                        String str = item.getFileName();

                        // Items already on disk are not enqueued; they are deselected and marked
                        // not downloading, so the list shows only the new work.
                        if (!App.isSuraDownloaded(context, item.getNumber())) {
                            MultiDownloadService.enqueue(
                                    this.context,
                                    LabeledItem.of(suffix, number, str)
                            );
                        } else{
                            item.setSelected(false);
                            item.setDownloading(false);
                        }
                    }
                }

                try {
                    this.adapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Enqueueing and deselection change which rows are selected, so the checkbox is
                // recomputed after the list refresh.
                updateSelectAllState();
            } else {
                // Any other result falls back to the main server
                String base = App.getMainServerUrl(context);
                // Same enqueue loop as above, with the main server URL as the base.
                for (int i = 0; i < this.selectedPositions.size(); i++) {
                    LanguagePack item = this.adapter.getItem(
                            (Integer) this.selectedPositions.get(i) - 1
                    );
                    if (item != null) {
                        String title = item.getTitle();
                        String suffix = item.getSuffix();
                        item.setFileName(base + suffix + ".zip");
                        item.setDownloading(true);
                        String fileName = item.getFileName();

                        if (!App.isSuraDownloaded(context, item.getNumber())) {
                            MultiDownloadService.enqueue(
                                    context,
                                    LabeledItem.of(suffix, title, fileName)
                            );
                        } else {
                            item.setSelected(false);
                            item.setDownloading(false);
                        }
                    }
                }

                try {
                    adapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateSelectAllState();
            }
        }
    }

    /**
     * Registers this activity with the service, then picks the list source. A running download
     * means the service's own list is shown, so progress rows survive leaving and returning.
     * Otherwise LoadingInitList builds a fresh list in the background. The buttons are refreshed
     * either way, with isBound already true.
     */
    private void loadDownloadList() {
        downloadService.addListener(this);
        if (downloadService != null && downloadService.isDownloading()) {
            try {
                ArrayList<LanguagePack> list = downloadService.getDownloadList();
                this.adapter = new DownloadListAdapter(
                        this,
                        list,
                        this.isLightTheme
                );
                try {
                    this.adapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.listView.setAdapter(this.adapter);
                if (this.adapter != null) {
                    // Scrolls to the first selected row so an active download is in view.
                    for (int i = 0; i < this.adapter.getCount(); i++) {
                        LanguagePack item = this.adapter.getItem(i);
                        if (item.isSelected()) {
                            this.listView.setSelection(i);
                            break;
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            new ActivityAudioManager.LoadingInitList(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        this.refreshActionButtons();
    }

    /**
     * Ticks the checkbox only when the selected count equals the row count; an empty list gives 0
     * == 0 and ticks it.
     */
    private void updateSelectAllState() {
        int totalCount = this.adapter.getCount();
        int selectedCount = this.countSelected();
        this.selectAllCheckBox.setChecked(selectedCount == totalCount);
    }

    /**
     * While the bound service downloads, the download button shows the cloud-off icon and the
     * delete button is hidden; otherwise the download icon returns and delete shows.
     */
    private void refreshActionButtons() {
        if (isBound && downloadService != null && downloadService.isDownloading()) {
            actionButton.setImageResource(R.drawable.ic_baseline_cloud_off_24);
            deleteButton.setVisibility(View.GONE);
        } else {
            actionButton.setImageResource(R.drawable.ic_download);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 33 there is no runtime notification permission to request, so the user is pointed
     * to the system settings instead.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            showNotificationDialog(getString(R.string.need_permission_notification_msg));
        }
    }

    /**
     * Held as fields so showNotificationDialog can reuse them for every dialog it builds.
     */
    private DialogInterface.OnClickListener openSettingsListener = this::openNotificationSettings;

    private DialogInterface.OnClickListener dismissDialogListener = (dialog, id) -> dialog.dismiss();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are loaded first because the theme and fullscreen choices below read them.
        App.instance.settings.load(this);
        if (!App.instance.settings.isLightTheme(this)) {
            // setTheme must precede setContentView, or the inflated views keep the light theme.
            this.setTheme(R.style.AppThemeDark);
            this.isLightTheme = false;
        }

        this.setContentView(R.layout.ac_download_layout);

        this.context = this;

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Sets or clears only the fullscreen bit, leaving the other window flags as they are.
        if (App.instance.settings.fullScreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        getWindow().setAttributes(attrs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        App.getAudioPath(this);

        this.selectAllCheckBox = findViewById(R.id.select_all_checkbox);
        this.actionButton = findViewById(R.id.download_btn);
        this.deleteButton = findViewById(R.id.delete_btn);

        AppCompatTextView textView = findViewById(R.id.title_download);
        // The title shows the name of the reciter chosen in settings.
        textView.setText(App.getReciterName(this.context, App.instance.settings.reciter));

        this.listView = (ListView) findViewById(R.id.list);
        this.listView.setFastScrollEnabled(true);
        this.listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        this.listView.setOnItemClickListener(this::onItemClicked);
        this.selectAllCheckBox.setOnClickListener(this::onSelectAllClicked);
        // The download button goes to onDownloadClicked and the delete button to onActionClicked.
        this.actionButton.setOnClickListener(this::onDownloadClicked);
        this.deleteButton.setOnClickListener(this::onActionClicked);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so broadcasts reach the activity only while it
        // is in the foreground.
        unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An explicit export flag is required for context-registered receivers when targeting
        // Android 14 or later.
        if (downloadReceiver != null)
            registerReceiver(
                    downloadReceiver,
                    new IntentFilter("qDScom.example.alquran.melayu"),
                    Context.RECEIVER_EXPORTED
            );
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MultiDownloadService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding completes later, in
        // onServiceConnected.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinds only after a successful bind. The service reference is still held, so
        // saveDownloadState can hand it the rows and remove this listener.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
            saveDownloadState();
        }
        super.onStop();
    }


    /**
     * Informational only: its sole button closes it and leaves the running download untouched.
     */
    private void showCancelDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(getResources().getString(R.string.title_download_item))
                .setIcon(this.isLightTheme ? R.drawable.downloads_d_icon : R.drawable.downloads_icon)
                .setMessage(getResources().getString(R.string.confirmation_cancel_message))
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.dialog_close_btn), null)
                .show();
    }

    /**
     * API 26 and later pass the package through EXTRA_APP_PACKAGE; older versions pass the
     * "app_package" and "app_uid" extras.
     */
    private void openNotificationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * The positive button opens the app's notification settings and the negative one only
     * dismisses.
     */
    private void showNotificationDialog(String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getResources().getString(R.string.warning_message));
        builder.setIcon(this.isLightTheme ? R.drawable.warning_d_icon : R.drawable.warning_icon);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.need_permission_btn), openSettingsListener);
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_btn), dismissDialogListener);
        builder.show();
    }

    /**
     * Hands the adapter's current rows to the service through saveDownloadList; a null adapter
     * raises an exception that is caught, and the listener is removed in either case.
     */
    private void saveDownloadState() {
        try {
            ArrayList<LanguagePack> currentItems = adapter.getItems();
            downloadService.saveDownloadList(currentItems);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        downloadService.removeListener(this);
    }

    /**
     * Any event refreshes the buttons while the activity is live; only DownloadItem events carry
     * progress for the adapter.
     */
    @Override
    public void update(DownloadEvent item) {
        if (!isFinishing()) {
            onDownloadBroadcast();
        }
        if (item instanceof DownloadItem) {
            DownloadItem ddi = (DownloadItem) item;
            this.adapter.updateProgress(ddi);
        }
    }

    @Override
    public void error(DownloadEvent item) {
        // The label is toasted only for a FlaggedItem whose flag is false; every error still
        // resets its row.
        if (item instanceof FlaggedItem && !((FlaggedItem) item).isFlag()) {
            App.showToast(context, ((FlaggedItem) item).getLabel());
        }
        this.adapter.resetItem(item);
    }

    private void onServiceBound() {
        loadDownloadList();
    }

    private void handleServiceDisconnected() {
        saveDownloadState();
    }

    private void onDownloadBroadcast() {
        refreshActionButtons();
    }


    /**
     * Builds one LanguagePack per sura name, numbered from 1 and pointing at the main server. With
     * three names the numbers are 1, 2 and 3 at rows 0, 1 and 2, which is the n - 1 mapping
     * onCheckServerIsLoaded uses.
     */
    private class LoadingInitList extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private final Context context;

        private LoadingInitList(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ArrayList<LanguagePack> list = new ArrayList<>();
            String[] strArr = App.getSuraNames(context);
            int no = 1;
            for (String str : strArr) {
                list.add(new LanguagePack(context, str, no++, App.getMainServerUrl(context), false));
            }
            // The adapter field is set on the worker thread, but it is attached to the list only
            // in onPostExecute on the UI thread.
            adapter = new DownloadListAdapter(context, list, isLightTheme);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The adapter is attached even while finishing; only the dialog dismissal is guarded.
            listView.setAdapter(adapter);
            if (!ActivityAudioManager.this.isFinishing()) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // A non-cancellable spinner blocks input until the list is attached.
            progressDialog = new ProgressDialog(context, isLightTheme ? R.style.DialogThemeLight : R.style.DialogThemeDark);
            progressDialog.setMessage(context.getString(R.string.info_processing));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Resets the finished row and, while the activity is live, restores the idle buttons.
     */
    @Override
    public void successDownload(DownloadEvent item) {
        this.adapter.resetItem(item);
        if (!isFinishing()) {
            refreshActionButtons();
        }
    }

    @Override
    public void successExtract(DownloadEvent item) {

    }

    /**
     * Deletes, for each selected number, the zip, every per-ayah file and the temporary download
     * file on a worker thread, then resets the list on the UI thread.
     */
    private class DeleteMultiFiles extends AsyncTask<ArrayList<Integer>, Void, Boolean> {
        private ProgressDialog progressDialog;
        private final Context context;

        private DeleteMultiFiles(Context context) {
            this.context = context;
        }

        @Override
        protected final Boolean doInBackground(ArrayList<Integer>... arrSelected) {
            for (int i = 0; i < arrSelected[0].size(); i++) {
                int partNumber = arrSelected[0].get(i);
                String suraNumber = AppUtils.formatThreeDigits(partNumber);
                String zipPath = FilePathHelper.getZipPath(context, suraNumber);
                File fileZip = new File(zipPath);
                if (fileZip.exists()) {
                    fileZip.delete();
                }
                int total = App.instance.index.getSura(partNumber).ayaCount;
                // j runs from 0 through ayaCount inclusive, so a sura of 7 ayat checks 8 names,
                // index 0 included.
                for (int j = 0; j <= total; ++j) {
                    try {
                        String fileMerge = App.getAyahFileName(partNumber, j);
                        File file_merge = new File(App.getAudioPath(context) + fileMerge);
                        if (file_merge.exists()) {
                            file_merge.delete();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        // A null path stops only this sura's ayah loop; its temp file is still
                        // deleted and the next sura is processed.
                        break;
                    }
                }
                String zipPathTmp = FilePathHelper.getTempPath(context, suraNumber);
                File fileZipTmp = new File(zipPathTmp);
                if (fileZipTmp.exists()) {
                    fileZipTmp.delete();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The context is cast back to the activity so the dismissal is skipped once it is
            // finishing.
            if (!((ActivityAudioManager) context).isFinishing()) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs retryDownload on every row and refreshes the list, so no deleted row stays
            // selected.
            selectAllCheckBox.setChecked(false);
            for (int i = 1; i <= adapter.getCount(); i++) {
                adapter.retryDownload(i - 1);
            }
            try {
                adapter.notifyDataSetChanged();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown before the background work starts and not cancellable, so deletion cannot be
            // interrupted from the dialog.
            progressDialog = new ProgressDialog(context, isLightTheme ? R.style.DialogThemeLight : R.style.DialogThemeDark);
            progressDialog.setMessage(context.getResources().getString(R.string.info_deleting));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
