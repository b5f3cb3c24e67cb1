package com.prirovio.alquran.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirovio.alquran.App;
import com.prirovio.alquran.WidgetPTimeBig;

/**
 * The periodic work that keeps the big prayer-time widget fresh: it redraws every instance.
 */
public class WorkerWidgetBig extends Worker {

    public WorkerWidgetBig(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final @NonNull ListenableWorker.Result doWork() {
        App.refreshWidget(getApplicationContext(), WidgetPTimeBig.class);
        return ListenableWorker.Result.success();
    }
}
