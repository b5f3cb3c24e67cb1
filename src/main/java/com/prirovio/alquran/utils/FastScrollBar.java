package com.prirovio.alquran.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.prirovio.alquran.customviews.MyRecyclerView;

/**
 * The fast-scroll thumb MyRecyclerView draws along its right edge: dragging it scrolls the list to
 * the same share of its length.
 */
public class FastScrollBar {

    private final MyRecyclerView recyclerView;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int thumbWidth;
    private final int thumbHeight;
    private final int touchWidth;
    private final Rect thumb = new Rect();
    private int thumbTop = -1;
    private boolean visible;
    private boolean dragging;
    private int dragOffset;

    public FastScrollBar(MyRecyclerView recyclerView, AttributeSet attrs, int activeColor, int inactiveColor) {
        this.recyclerView = recyclerView;
        float density = recyclerView.getResources().getDisplayMetrics().density;
        thumbWidth = Math.round(6 * density);
        thumbHeight = Math.round(48 * density);
        touchWidth = Math.round(32 * density);
        thumbPaint.setColor(activeColor);
        trackPaint.setColor(inactiveColor);
        trackPaint.setAlpha(40);
    }

    public void initialize() {
        visible = recyclerView.isAlwaysVisible();
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            recyclerView.invalidate();
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public int getMaxWidth() {
        return touchWidth;
    }

    public void setThumbActiveColor(int color) {
        thumbPaint.setColor(color);
        recyclerView.invalidate();
    }

    public void setTrackInactiveColor(int color) {
        trackPaint.setColor(color);
        trackPaint.setAlpha(40);
        recyclerView.invalidate();
    }

    /** Where the thumb's top is; -1 hides it. */
    public void setThumbOffset(int x, int y) {
        if (thumbTop != y) {
            thumbTop = y;
            recyclerView.invalidate();
        }
    }

    private boolean isNearThumb(int x, int y) {
        return thumbTop >= 0 && x >= recyclerView.getWidth() - touchWidth
                && y >= thumbTop - touchWidth / 2 && y <= thumbTop + thumbHeight + touchWidth / 2;
    }

    public void handleTouchEvent(MotionEvent event, int downX, int downY, int lastY) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isNearThumb(downX, downY)) {
                    dragging = true;
                    dragOffset = downY - thumbTop;
                    setVisible(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    Rect padding = recyclerView.getBackgroundPadding();
                    int track = recyclerView.getHeight() - padding.top - padding.bottom - thumbHeight;
                    float percent = track <= 0 ? 0f : (event.getY() - dragOffset - padding.top) / track;
                    recyclerView.scrollToPercent(Math.max(0f, Math.min(1f, percent)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    recyclerView.onTouchRelease();
                    recyclerView.scheduleHide();
                }
                break;
            default:
                break;
        }
    }

    public void draw(Canvas canvas) {
        if (!visible || thumbTop < 0) {
            return;
        }
        int right = recyclerView.getWidth();
        canvas.drawRect(right - thumbWidth, 0, right, recyclerView.getHeight(), trackPaint);
        thumb.set(right - thumbWidth, thumbTop, right, thumbTop + thumbHeight);
        canvas.drawRect(thumb, thumbPaint);
    }
}
