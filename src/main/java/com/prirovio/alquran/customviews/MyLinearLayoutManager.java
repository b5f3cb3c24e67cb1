/*
 * Linear layout manager whose smooth scrolls run at a settable speed, given as milliseconds to
 * cross one inch of screen.
 */
package com.prirovio.alquran.customviews;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {
    private float millisPerInch;

    public MyLinearLayoutManager(Context context, float millisPerInch) {
        super(context);
        this.millisPerInch = millisPerInch;
    }

    public void setMillisPerInch(float millisPerInch) {
        this.millisPerInch = millisPerInch;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each request and reads millisPerInch when it computes its
        // speed, so setMillisPerInch affects later scrolls.
        final RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(@NonNull DisplayMetrics displayMetrics) {
                // Converts to milliseconds per pixel. For example, 100 ms per inch on a 400 dpi
                // screen gives 0.25 ms per pixel, so larger values scroll more slowly.
                return millisPerInch / displayMetrics.densityDpi;
            }

            @Nullable
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return super.computeScrollVectorForPosition(targetPosition);
            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
