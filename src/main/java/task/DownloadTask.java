/*
 * Downloads a sura's audio archive and unpacks it on a worker thread, reporting each stage to a
 * Handler. run() streams the body into a temporary file, renames that file to the archive path,
 * extracts into a scratch folder, and only then moves the files into the audio folder. Any failure
 * or cancel deletes both files and posts -1. cancel() may be called from another thread; it sets a
 * volatile flag that the read loop checks and also cancels the in-flight HTTP call.
 */
package task;

import android.content.Context;
import android.os.Handler;

import com.prirovio.alquran.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.download.DownloadItem;
import app.download.FlaggedItem;
import app.download.LabeledItem;
import app.helpers.HttpClientHolder;
import app.util.FilePathHelper;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one sura's audio archive from the request's URL (its label) to the temporary path,
 * then extracts its files into the audio folder. It posts to the handler: 1 progress (a DownloadItem
 * whose version is the percent), 2 downloaded, 3 extracted, -1 an error or a cancel (a FlaggedItem
 * whose flag tells a cancel). A broken archive leaves nothing of itself in the audio folder.
 */
public class DownloadTask implements Runnable {

    private final Context context;
    private final Handler handler;
    private final LabeledItem request;
    /**
     * Volatile because cancel() and run() execute on different threads.
     */
    private volatile boolean cancelled;
    private volatile Call call;

    public DownloadTask(Context context, Handler handler, LabeledItem request) {
        // Holds the application context, so the task outlives no Activity it was created from.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.request = request;
    }

    /**
     * The flag is set before the call is read, so a cancel that lands before download() creates
     * the call still stops the read loop. Cancelling the call unblocks an execute or read that is
     * waiting on the network.
     */
    public void cancel() {
        cancelled = true;
        Call running = call;
        if (running != null) {
            running.cancel();
        }
    }

    @Override
    public void run() {
        String key = request.getKey();
        File temp = new File(FilePathHelper.getTempPath(context, key));
        File zip = new File(FilePathHelper.getZipPath(context, key));
        DownloadItem item = new DownloadItem(context, key, request.getSource(), 0);
        try {
            App.prepareStorage(context);
            download(temp, item);
            // After a cancel the temporary file is partial. Throwing here routes to the catch
            // block, which deletes it and posts -1 with the cancel flag true.
            if (cancelled) {
                throw new IOException("cancelled");
            }
            // Parsed as (zip exists and cannot be deleted) or (rename fails). An older archive is
            // removed first, and either failure is reported as an error.
            if (zip.exists() && !zip.delete() || !temp.renameTo(zip)) {
                throw new IOException("cannot store " + zip);
            }
            // Message 2 goes out before extraction, so a receiver can see the download finish even
            // if extraction then fails.
            handler.obtainMessage(2, item).sendToTarget();
            extract(zip, App.getAudioDir(context));
            zip.delete();
            handler.obtainMessage(3, item).sendToTarget();
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // Both paths are deleted whatever stage failed. String.valueOf turns a null exception
            // message into the text "null".
            zip.delete();
            handler.obtainMessage(-1, new FlaggedItem(key, request.getSource(), String.valueOf(e.getMessage()), cancelled)).sendToTarget();
        }
    }

    private void download(File temp, DownloadItem item) throws IOException {
        // The request's label is the URL. The call is stored before execute so cancel() can reach
        // it.
        call = HttpClientHolder.getClient().newCall(new Request.Builder().url(request.getLabel()).get().build());
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the length is unknown. Then every percent is 0 and only one
            // progress message is sent.
            long total = body.contentLength();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Example: total 200000 and done 8192 give 819200 / 200000, which is 4. A
                    // message is posted only when the whole percent changes, so a known length
                    // yields at most 101 messages.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // Each message gets its own DownloadItem, so a message waiting in the
                        // queue keeps its own percent instead of seeing later updates.
                        DownloadItem progress = new DownloadItem(context, item.getKey(), item.getSource(), percent);
                        progress.update(null, percent, done, total);
                        handler.obtainMessage(1, progress).sendToTarget();
                    }
                }
            }
            // The item is marked 100 when the loop ends, even after a cancel; run() checks the
            // flag next.
            item.update(null, 100, done, total);
        }
    }

    /** Extracts into a scratch folder first, and moves the files into place only once all are read. */
    private static void extract(File zip, File dir) throws IOException {
        // The scratch folder is named after the archive and cleared first, so leftovers from an
        // earlier failed run cannot mix in.
        File scratch = new File(dir, ".extract-" + zip.getName());
        deleteTree(scratch);
        List<File> files = new ArrayList<>();
        try (ZipFile archive = new ZipFile(zip)) {
            if (!scratch.mkdirs()) {
                throw new IOException("cannot create " + scratch);
            }
            for (ZipEntry entry : java.util.Collections.list(archive.entries())) {
                // Only the last name part of each entry is kept, which flattens folders. Two
                // entries with the same file name end with the later one's content.
                File target = new File(scratch, new File(entry.getName()).getName());
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = archive.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                files.add(target);
            }
            // Moves start only after every entry has been read, so an archive that breaks mid-read
            // throws before anything reaches the audio folder.
            for (File file : files) {
                File destination = new File(dir, file.getName());
                // Any existing file with the same name is removed first, so the rename replaces
                // it.
                destination.delete();
                if (!file.renameTo(destination)) {
                    throw new IOException("cannot move " + file);
                }
            }
        } finally {
            // Runs on success and on failure, so the scratch folder never stays behind.
            deleteTree(scratch);
        }
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, so those go straight to
        // delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
