package com.prirovio.alquran.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.prirovio.alquran.BuildConfig;
import com.prirovio.alquran.R;
import com.prirovio.alquran.interfaces.MsgDownloadInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.download.DownloadItem;
import app.download.FlaggedItem;
import app.download.LabeledItem;
import app.download.LanguagePack;
import app.helpers.StartupChecker;
import task.DownloadTask;
import task.DownloadTaskFactory;

/**
 * Downloads the suras the audio manager queues, one after another. The screen binds to it for the
 * listeners and to keep its list while downloads run; a flagged request cancels that sura's
 * download. Each change is also broadcast ("qDS" and the package name).
 */
public class MultiDownloadService extends Service {

    public static final String ACTION_CHANGED = "qDS" + BuildConfig.APPLICATION_ID;
    private static final String EXTRA_ITEM = "key_multi_download";
    private static final int NOTIFICATION_ID = 7002;

    public class DownloadBinder extends Binder {
        public MultiDownloadService getService() {
            return MultiDownloadService.this;
        }
    }

    private final IBinder binder = new DownloadBinder();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
    private final ArrayList<MsgDownloadInterface> listeners = new ArrayList<>();
    private ArrayList<LanguagePack> downloadList;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            onTaskMessage(message);
        }
    };

    /** Queues a sura's download, or cancels it when the request is flagged. */
    public static void enqueue(Context context, LabeledItem item) {
        context.startService(new Intent(context, MultiDownloadService.class).putExtra(EXTRA_ITEM, item));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LabeledItem request = intent == null ? null : (LabeledItem) intent.getSerializableExtra(EXTRA_ITEM);
        if (request == null) {
            return START_NOT_STICKY;
        }
        if (request.isFlag()) {
            DownloadTask task = tasks.remove(request.getKey());
            if (task != null) {
                task.cancel();
            }
        } else if (!tasks.containsKey(request.getKey())) {
            DownloadTask task = DownloadTaskFactory.createTask(this, handler, request);
            if (task != null) {
                tasks.put(request.getKey(), task);
                showNotification(request.getName());
                executor.execute(task);
            }
        }
        sendBroadcast(new Intent(ACTION_CHANGED).setPackage(getPackageName()));
        return START_NOT_STICKY;
    }

    private void onTaskMessage(Message message) {
        for (MsgDownloadInterface listener : new ArrayList<>(listeners)) {
            switch (message.what) {
                case 1:
                    listener.update((DownloadItem) message.obj);
                    break;
                case 2:
                    listener.successDownload((DownloadItem) message.obj);
                    break;
                case 3:
                    listener.successExtract((DownloadItem) message.obj);
                    break;
                default:
                    listener.error((FlaggedItem) message.obj);
                    break;
            }
        }
        if (message.what == 3 || message.what == -1) {
            String key = message.what == 3 ? ((DownloadItem) message.obj).getKey() : ((FlaggedItem) message.obj).getKey();
            tasks.remove(key);
            sendBroadcast(new Intent(ACTION_CHANGED).setPackage(getPackageName()));
            if (tasks.isEmpty()) {
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
                stopSelf();
            }
        }
    }

    private void showNotification(String name) {
        if (StartupChecker.needsSetup(this)) {
            StartupChecker.runStartup(this);
        }
        Notification notification = new NotificationCompat.Builder(this, StartupChecker.CHANNEL_DOWNLOAD)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(getString(R.string.title_download_item))
                .setContentText(name)
                .setOngoing(true)
                .build();
        try {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean isDownloading() {
        return !tasks.isEmpty();
    }

    public void addListener(MsgDownloadInterface listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MsgDownloadInterface listener) {
        listeners.remove(listener);
    }

    /** The list the screen had when it last stopped, kept while downloads run. */
    public ArrayList<LanguagePack> getDownloadList() {
        return downloadList;
    }

    public void saveDownloadList(ArrayList<LanguagePack> list) {
        downloadList = list;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (DownloadTask task : tasks.values()) {
            task.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }
}
