/*
 * Wraps CheckServerIsOn in an AsyncTask: the mirror check runs on a background thread, and the
 * dialog and callback are handled on the main thread in onPostExecute.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.prirovio.alquran.interfaces.CheckServerInterface;
import com.prirovio.alquran.tasks.CheckServerIsOn;

/**
 * Runs a CheckServerIsOn for a sura's archive off the main thread, then closes its dialog and
 * reports which mirror has the archive: 1, 2 or 3, or 4 when none has it or the check was
 * cancelled.
 */
public class ZipDownloadTask extends AsyncTask<String, Void, Integer> {

    private final CheckServerIsOn check;
    private final CheckServerInterface callback;

    public ZipDownloadTask(Context context, String endpoint, CheckServerInterface callback, boolean isLight) {
        this.check = new CheckServerIsOn(context, endpoint, callback, isLight);
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // The execute parameters are ignored; the result comes only from the wrapped check.
        return check.checkSecondServer();
    }

    @Override
    protected void onPostExecute(Integer server) {
        // The dialog is dismissed only when it is showing, so a dialog already closed is left
        // alone.
        if (check.progressDialog.isShowing()) {
            check.progressDialog.dismiss();
        }
        callback.onCheckServerIsLoaded(server);
    }
}
