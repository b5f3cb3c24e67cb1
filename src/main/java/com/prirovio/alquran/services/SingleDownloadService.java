/*
 * Runs single download requests that arrive as intents on a thread pool, tracks their tasks by
 * item key, and passes task results on to registered listeners. requestDownload and requestCancel
 * put a LabeledItem into an intent. onStartCommand reads it, builds a task through the factory
 * with the service's handler, and either stores and executes that task or cancels the task already
 * stored under the same key. Messages handled by ServiceHandler are routed by code to this
 * service's callbacks. Those callbacks notify listeners and drop finished or failed keys, then the
 * service checks whether it can stop.
 */
package com.prirovio.alquran.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.prirovio.alquran.interfaces.MsgDownloadInterface;
import com.prirovio.alquran.interfaces.MsgDownloadServiceInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import app.download.DownloadEvent;
import app.download.DownloadItem;
import app.download.FlaggedItem;
import app.download.LabeledItem;

import task.DownloadTask;
import task.DownloadTaskFactory;

public class SingleDownloadService extends Service implements MsgDownloadServiceInterface {

    /**
     * Hands back the running instance, so a client bound in the same process can call addListener
     * and removeListener directly.
     */
    public class LocalBinder extends Binder {
        public SingleDownloadService getService() {
            return SingleDownloadService.this;
        }
    }
    /**
     * Reset to 1 by every constructor call and read only when the pool is first created, so a
     * change made after getExecutor has run has no effect.
     */
    public static int maxThreads;
    /**
     * Holds the task from the latest accepted request and is overwritten on each one, including
     * cancel requests.
     */
    DownloadTask task;
    private final IBinder binder;
    ThreadPoolExecutor executor;
    /**
     * Latest accepted start id, given to stopSelfResult so that a stop is ignored once a newer
     * start has been delivered.
     */
    private int startId;
    public Handler handler;
    /**
     * Created in onCreate and holds only tasks from non-flagged requests, one per key.
     */
    private HashMap<String, DownloadTask> tasks;

    /**
     * Holds the service weakly, so a queued message does not keep a destroyed service reachable.
     */
    private static class ServiceHandler extends Handler {

        WeakReference serviceRef;
        ServiceHandler(MsgDownloadServiceInterface mdsi) {
            serviceRef = new WeakReference(mdsi);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            MsgDownloadServiceInterface mdsi = (MsgDownloadServiceInterface) serviceRef.get();
            // If the service is gone, the message is dropped and the stop check is skipped.
            if (mdsi == null) return;

            // -1: error, 1: progress, 2: downloaded, 3: extracted
            switch (message.what) {
                case -1: {
                    // error reads the key through a FlaggedItem cast, so only that payload type is
                    // forwarded and any other payload is ignored.
                    if (message.obj instanceof FlaggedItem) {
                        try {
                            mdsi.error((FlaggedItem) message.obj);
                        } catch (IllegalStateException e) {
                            e.getStackTrace();
                        }
                    }
                } break;
                case 2: {
                    if (message.obj instanceof DownloadItem) {
                        try {
                            mdsi.successDownloaded((DownloadItem) message.obj);
                        } catch (IllegalStateException e) {
                            e.getStackTrace();
                        }
                    }
                } break;
                case 3: {
                    if (message.obj instanceof DownloadItem) {
                        try {
                            mdsi.successExtracted((DownloadItem) message.obj);
                        } catch (IllegalStateException e) {
                            e.getStackTrace();
                        }
                    }
                } break;
                case 1: {
                    if (message.obj instanceof DownloadItem) {
                        try {
                            mdsi.sendProgress((DownloadItem) message.obj);
                        } catch (IllegalStateException e) {
                            e.getStackTrace();
                        }
                    }
                } break;
            }
            // Runs after every message, including unknown codes and payloads of the wrong type.
            mdsi.checkIfServiceNeedsToStop();
        }
    }

    private ArrayList<MsgDownloadInterface> listeners;

    /**
     * Sends a copy of the item with its flag set to true, which onStartCommand treats as a cancel
     * for that key. Any exception from startService is printed and swallowed, so the caller gets
     * no signal that the request failed.
     */
    public static void requestCancel(Context context, LabeledItem item) {
        LabeledItem di;
        Intent newIntent;
        try {
            di = new LabeledItem(item.getKey(), item.getSource(), item.getLabel(), true);
            newIntent = new Intent(context, SingleDownloadService.class);
            newIntent.putExtra("key_single_download", di);
            context.startService(newIntent);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the item unchanged, so its own flag decides whether it starts a download or cancels
     * one.
     */
    public static void requestDownload(Context context, LabeledItem item) {
        Intent newIntent;
        try {
            newIntent = new Intent(context, SingleDownloadService.class);
            newIntent.putExtra("key_single_download", item);
            context.startService(newIntent);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so handleMessage and
     * the callbacks it invokes run there.
     */
    public SingleDownloadService() {
        this.binder = new LocalBinder();
        this.executor = null;
        this.startId = 0;
        this.handler = new ServiceHandler(this);
        this.listeners = new ArrayList<>();
        SingleDownloadService.maxThreads = 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.tasks = new HashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LabeledItem filterRequest;

        try {
            // The intent can be null when a sticky service is restarted. The resulting
            // NullPointerException is caught, and nothing starts.
            filterRequest = (LabeledItem) intent.getSerializableExtra("key_single_download");
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return START_STICKY_COMPATIBILITY;
        } catch (Exception e) {
            e.printStackTrace();
            return START_STICKY_COMPATIBILITY;
        }
        if (filterRequest == null) return START_STICKY_COMPATIBILITY;

        // A second download request for a key that is already tracked is ignored, so one item is
        // never fetched twice. Flagged (cancel) requests pass through.
        if (this.tasks.containsKey(filterRequest.getKey())) {
            if (!filterRequest.isFlag()) {
                return START_STICKY_COMPATIBILITY;
            }
        }

        // Updated only for requests that got past the duplicate check.
        this.startId = startId;

        // The factory is also called for cancel requests. Such a task is neither stored nor
        // executed. Its non-null result only gates the call to cancelTask.
        this.task = DownloadTaskFactory.createTask(this, handler, filterRequest);
        if (!filterRequest.isFlag() && task != null) {
            tasks.put(filterRequest.getKey(), task);
        }
        // A flagged request cancels the running task for the same key
        if(this.task!=null) {
            if (!filterRequest.isFlag()) {
                // With maxThreads at 1, tasks run one at a time in submission order, and the rest
                // wait in the pool's queue.
                this.getExecutor().execute(task);
            } else {
                cancelTask(filterRequest);
            }
        }
        // START_STICKY is returned only for requests that reached the factory. Every earlier exit
        // returns START_STICKY_COMPATIBILITY.
        return START_STICKY;
    }

    /**
     * Leaves the entry in the map. It goes away only through error, successExtracted or the clear
     * in checkIfServiceNeedsToStop.
     */
    private void cancelTask(LabeledItem filterRequest) {
        DownloadTask task = getTask(filterRequest);
        if (task != null) {
            task.cancel();
        }
    }

    private DownloadTask getTask(LabeledItem filterRequest) {
        if (tasks.containsKey(filterRequest.getKey())) {
            return tasks.get(filterRequest.getKey());
        }
        return null;
    }

    /**
     * Removes one equal entry. addListener does not check for duplicates, so a listener added
     * twice stays registered once after a single removal.
     */
    public void removeListener(MsgDownloadInterface mdi) {
        if (this.listeners.indexOf(mdi) >= 0) {
            this.listeners.remove(mdi);
        }
    }

    /**
     * Listeners are called in the order they were added. A listener must not add or remove
     * listeners during a callback, because the list iterator would then throw
     * ConcurrentModificationException.
     */
    public void notifyError(DownloadEvent event) {
        Iterator<MsgDownloadInterface> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().error(event);
        }
    }

    /**
     * Lazily creates a fixed pool sized from maxThreads. The stop check calls this too, so the
     * pool can be created just to be inspected.
     */
    public ThreadPoolExecutor getExecutor() {
        if(executor==null) {
            this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(SingleDownloadService.maxThreads);
        }
        return executor;
    }

    @Override
    public void onDestroy() {
        // shutdown lets already submitted tasks finish and accepts no new ones.
        if (executor != null) executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void startService() {

    }

    @Override
    public void checkIfServiceNeedsToStop() {
        // The service stops when no pool thread is busy and none is queued, or nothing is tracked,
        // and the map is cleared so later requests for the same keys are accepted again. A newer
        // start request keeps it running.
        if ((this.getExecutor().getActiveCount() == 0 && this.getExecutor().getQueue().isEmpty())
                || tasks.size() == 0) {
            this.tasks.clear();
            this.stopSelfResult(this.startId);
        }

    }

    @Override
    public void error(DownloadEvent event) {
        notifyError(event);
        // The cast relies on the handler forwarding only FlaggedItem payloads. Removing the key
        // lets a later request for the same item start again.
        tasks.remove(((FlaggedItem) event).getKey());
    }

    /**
     * Each add means one more notification per event for that listener.
     */
    public void addListener(MsgDownloadInterface mdi) {
        this.listeners.add(mdi);
    }

    public void notifySuccessDownload(DownloadEvent event) {
        Iterator<MsgDownloadInterface> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().successDownload(event);
        }
    }

    public void notifySuccessExtract(DownloadEvent event) {
        Iterator<MsgDownloadInterface> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().successExtract(event);
        }
    }

    public void notifyUpdate(DownloadEvent event) {
        Iterator<MsgDownloadInterface> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().update(event);
        }
    }

    @Override
    public void sendProgress(DownloadEvent event) {
        this.notifyUpdate(event);
    }

    @Override
    public void successDownloaded(DownloadEvent event) {
        // The key stays tracked after download. Only extraction or an error ends the entry, so a
        // task spans both phases.
        notifySuccessDownload(event);
    }

    @Override
    public void successExtracted(DownloadEvent event) {
        notifySuccessExtract(event);
        // Frees the key once extraction is done, so a fresh request for it is accepted.
        tasks.remove(((DownloadItem) event).getKey());
    }

}
