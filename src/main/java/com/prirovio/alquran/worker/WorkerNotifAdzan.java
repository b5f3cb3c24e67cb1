/*
 * Runs as a WorkManager job that copies its input data (id, title, desc, prayer hour and minute)
 * into intent extras and starts NotifSholatService with them.
 */
package com.prirovio.alquran.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirovio.alquran.services.NotifSholatService;

public class WorkerNotifAdzan extends Worker {
    public WorkerNotifAdzan(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // will be executed in the background thread
    @Override
    public final @NonNull ListenableWorker.Result doWork() {
        Context context = this.getApplicationContext();

        Intent intent = new Intent(context, NotifSholatService.class);
        // Missing integer keys become 0, and missing strings become null.
        intent.putExtra("id", getInputData().getInt("id", 0));
        intent.putExtra("title", getInputData().getString("title"));
        intent.putExtra("desc", getInputData().getString("desc"));
        intent.putExtra("prayerHour", getInputData().getInt("prayerHour", 0));
        intent.putExtra("prayerMinute", getInputData().getInt("prayerMinute", 0));

        // From Android 8.0, a background start must use startForegroundService, and the service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        // Success is reported as soon as the start call returns, whatever the service does
        // afterwards.
        return ListenableWorker.Result.success();
    }
}
