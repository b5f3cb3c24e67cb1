package com.prirovio.alquran.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirovio.alquran.App;
import com.prirovio.alquran.WidgetPTimeSmall;

/**
 * The periodic work that keeps the small prayer-time widget fresh: it redraws every instance.
 */
public class WorkerWidgetSmall extends Worker {

    public WorkerWidgetSmall(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final @NonNull ListenableWorker.Result doWork() {
        App.refreshWidget(getApplicationContext(), WidgetPTimeSmall.class);
        return ListenableWorker.Result.success();
    }
}
