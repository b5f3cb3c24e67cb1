/*
 * Creates a DownloadTask only for requests that carry a URL in their label.
 */
package task;

import android.content.Context;
import android.os.Handler;

import app.download.LabeledItem;

public final class DownloadTaskFactory {

    /** A task for the request, or null when the request names no URL. */
    public static DownloadTask createTask(Context context, Handler handler, LabeledItem request) {
        // A null or empty label yields null, so callers must check the result before running it.
        if (request.getLabel() == null || request.getLabel().isEmpty()) {
            return null;
        }
        return new DownloadTask(context, handler, request);
    }
}
