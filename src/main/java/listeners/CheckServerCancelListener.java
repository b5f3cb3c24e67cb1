package listeners;

import android.content.DialogInterface;

import com.prirovio.alquran.tasks.CheckServerIsOn;

/**
 * Cancelling the server check's dialog cancels the check: it then reports 4.
 */
public class CheckServerCancelListener implements DialogInterface.OnCancelListener {

    private final CheckServerIsOn check;

    public CheckServerCancelListener(CheckServerIsOn check) {
        this.check = check;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        check.cancelled = true;
    }
}
