/*
 * Recycler view with a fast scroll bar drawn over its content. On each scroll and each draw it
 * estimates an average item height from the visible children, turns the first item's position and
 * offset into pixels scrolled, and places the FastScrollBar thumb in proportion to the total
 * scroll range. Touches go through handleTouch to the bar, and the view keeps the gesture while
 * the thumb is dragged. Unless the bar is set always visible, it is shown when a drag starts and
 * hidden after a delay once scrolling stops.
 */
package com.prirovio.alquran.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovio.alquran.R;
import com.prirovio.alquran.utils.FastScrollBar;

import java.util.Objects;

public class MyRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener {
    private final ScrollState scrollState = new ScrollState();
    /**
     * Insets that shorten the track at the top and bottom. getBackgroundPadding returns this
     * object itself, so callers can change the insets used by the thumb math.
     */
    private final Rect backgroundPadding = new Rect();

    private boolean alwaysVisible;
    /**
     * scrollDy holds the last vertical scroll delta and is read by shouldStopScroll; the touch
     * coordinates are passed to the bar on every event.
     */
    private int scrollDy, touchDownX, touchDownY, lastTouchY, hideDelay;
    private float touchSlop;

    private FastScrollBar fastScrollBar;

    public MyRecyclerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MyRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.MyRecyclerView);
        // The hide delay is in milliseconds, with a default of 1000.
        alwaysVisible = obtainStyledAttributes.getBoolean(R.styleable.MyRecyclerView_thumbAlwaysVisible, false);
        hideDelay = obtainStyledAttributes.getInt(R.styleable.MyRecyclerView_thumbHideDelay, 1000);
        obtainStyledAttributes.recycle();

        // Four density-independent pixels; for example, density 2.0 gives 8 px.
        touchSlop = 4 * getResources().getDisplayMetrics().density;

        Resources resources = getResources();
        int hoverActiveColor = resources.getColor(R.color.carnation);
        int secondColor = resources.getColor(R.color.carnation);
        fastScrollBar = new FastScrollBar(this, attributeSet, hoverActiveColor, secondColor);

        fastScrollBar.initialize();
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            // State 0 is idle and starts the hide timer. State 1 is dragging, which cancels a
            // pending hide and shows the bar. Settling is ignored, so the bar stays as it was
            // until the list is idle.
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int i) {
                if (!isAlwaysVisible()) {
                    switch (i) {
                        case 0:
                            scheduleHide();
                            return;
                        case 1:
                            removeCallbacks(hideRunnable);
                            fastScrollBar.setVisible(true);
                            return;
                        default:
                            return;
                    }
                }
            }

            public void onScrolled(@NonNull RecyclerView recyclerView, int i, int i2) {
                scrollDy = i2;
                updateScrollBar();
            }
        });
    }

    /**
     * Actions are MotionEvent codes: down (0), up (1), move (2) and cancel (3). Each is forwarded
     * to the bar with the down point and the latest y. The return value says whether the bar is
     * dragging, and a true result makes the view keep the gesture.
     */
    private boolean handleTouch(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        switch (action) {
            case 0:
                this.touchDownX = x;
                this.touchDownY = y;
                this.lastTouchY = y;
                // A down that lands while the list is still moving, with its last step under the
                // touch slop, stops the scroll, so a tap can halt a slow scroll.
                if (shouldStopScroll(motionEvent)) {
                    stopScroll();
                }
                fastScrollBar.handleTouchEvent(motionEvent, touchDownX, touchDownY, lastTouchY);
                break;
            case 1:
            case 3:
                onTouchRelease();
                fastScrollBar.handleTouchEvent(motionEvent, touchDownX, touchDownY, lastTouchY);
                break;
            case 2:
                this.lastTouchY = y;
                fastScrollBar.handleTouchEvent(motionEvent, touchDownX, touchDownY, lastTouchY);
                break;
        }
        return fastScrollBar.isDragging();
    }

    /**
     * Returns an average item height in pixels, not a count. Each visible item adds the fraction
     * of its height that lies inside the padded viewport, and the inner height is divided by that
     * sum. For example, a 1000 px view with 300 px items at tops -150, 150, 450 and 750 gives 0.5
     * + 1 + 1 + 0.833 = 3.33, so the result is 300. With fewer than two visible items, the given
     * default is returned.
     */
    protected int computeVisibleItemCount(int nDefaultItemSize) {
        int visibleItemCount = nDefaultItemSize;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            if (lastVisibleItemPosition > firstVisibleItemPosition) {
                int height = getHeight();
                int paddingTop = getPaddingTop();
                int paddingBottom = getPaddingBottom();
                float fHeightSum = 0.0f;
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView;
                    ViewHolder findViewHolderForLayoutPosition = findViewHolderForLayoutPosition(i);
                    if (!(findViewHolderForLayoutPosition == null || (itemView = findViewHolderForLayoutPosition.itemView) == null)) {
                        int height2 = itemView.getHeight();
                        if (height2 != 0) {
                            // Part of the item hidden above the top padding; the next line also
                            // subtracts the part past the bottom padding. Zero-height items are
                            // skipped.
                            int decorationTopLimit = Math.max(0, paddingTop - layoutManager.getDecoratedTop(itemView));
                            fHeightSum += (((float) (height2 - decorationTopLimit)) - ((float) Math.max(0, (layoutManager.getDecoratedBottom(itemView) + paddingBottom) - height))) / ((float) height2);
                        }
                    }
                }
                return Math.round(((float) (height - (paddingTop + paddingBottom))) / fHeightSum);
            }
        }
        return visibleItemCount;
    }

    /**
     * The thumb is recomputed on every frame after the content is drawn, and the bar is painted
     * last so it sits above the items.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        updateScrollBar();
        fastScrollBar.draw(canvas);
    }

    /**
     * Total content height minus the track height, which is how far the list can scroll. For
     * example, 100 items of 300 px with no padding in a 1000 px view give 29000.
     */
    protected int computeScrollRange(int nItemCount, int nDefaultItemSize) {
        return ((nItemCount * nDefaultItemSize) + getPaddingTop() + getPaddingBottom()) - ((getHeight() - this.backgroundPadding.top) - this.backgroundPadding.bottom);
    }

    /**
     * All three fields are reset to -1 first. An empty adapter or no laid-out child therefore
     * leaves a negative position, which callers treat as nothing to place. The adapter must not be
     * null.
     */
    protected void updateState(ScrollState scrollInfo) {
        scrollInfo.firstVisiblePosition = -1;
        scrollInfo.firstItemOffset = -1.0f;
        scrollInfo.itemSize = -1;

        Adapter adapter = getAdapter();
        Objects.requireNonNull(adapter);
        if (adapter.getItemCount() != 0) {
            View childAt = getChildAt(0);
            if (childAt != null) {
                scrollInfo.firstVisiblePosition = getChildLayoutPosition(childAt);

                LayoutManager layoutManager = getLayoutManager();
                Objects.requireNonNull(layoutManager);
                // Negative when the first child is partly scrolled off the top; a top of -150 on a
                // 300 px child gives -0.5.
                scrollInfo.firstItemOffset = ((float) layoutManager.getDecoratedTop(childAt)) / ((float) childAt.getHeight());
                scrollInfo.itemSize = computeVisibleItemCount(childAt.getHeight());
            }
        }
    }

    protected int getAvailableScrollBarHeight() {
        return ((getHeight() - this.backgroundPadding.top) - this.backgroundPadding.bottom) - fastScrollBar.getThumbHeight();
    }

    public Rect getBackgroundPadding() {
        return this.backgroundPadding;
    }

    public FastScrollBar getFastScrollBar() {
        return fastScrollBar;
    }

    public int getMaxScrollbarWidth() {
        return this.fastScrollBar.getMaxWidth();
    }

    public void onTouchRelease() {
    }

    public void setThumbActiveColor(@ColorInt int color) {
        this.fastScrollBar.setThumbActiveColor(color);
    }

    public void setTrackInactiveColor(@ColorInt int color) {
        this.fastScrollBar.setTrackInactiveColor(color);
    }

    /**
     * Cancels any pending hide before posting, so only the latest request runs, hideDelay
     * milliseconds later.
     */
    public void scheduleHide() {
        if (!this.alwaysVisible) {
            removeCallbacks(this.hideRunnable);
            postDelayed(this.hideRunnable, (long) this.hideDelay);
        }
    }

    public boolean isAlwaysVisible() {
        return this.alwaysVisible;
    }

    /**
     * Called on each scroll and each draw; (-1, -1) is passed to the bar when there is no thumb
     * position to compute.
     */
    public void updateScrollBar() {
        Adapter adapter = getAdapter();
        Objects.requireNonNull(adapter);
        int nItemCount = adapter.getItemCount();
        if (nItemCount == 0) {
            this.fastScrollBar.setThumbOffset(-1, -1);
            return;
        }

        updateState(this.scrollState);
        if (this.scrollState.firstVisiblePosition < 0) {
            this.fastScrollBar.setThumbOffset(-1, -1);
        } else {
            updateThumbPosition(this.scrollState, nItemCount);
        }
    }

    /**
     * Jumps so that the given fraction of the scroll range is passed. With a range of 29000 and
     * 300 px items, 0.5 gives 14500, which is position 48 with a -100 px offset. The layout
     * manager must be a LinearLayoutManager for the cast.
     */
    public void scrollToPercent(float fPercent) {
        Adapter adapter = getAdapter();
        Objects.requireNonNull(adapter);
        int nItemCount = adapter.getItemCount();
        if (nItemCount != 0) {
            stopScroll();

            updateState(this.scrollState);
            int range = (int) (fPercent * ((float) computeScrollRange(nItemCount, this.scrollState.itemSize)));

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPositionWithOffset(range / this.scrollState.itemSize, -(range % this.scrollState.itemSize));
            }
        }
    }

    protected boolean shouldStopScroll(MotionEvent motionEvent) {
        return motionEvent.getAction() == MotionEvent.ACTION_DOWN && ((float) Math.abs(scrollDy)) < this.touchSlop && getScrollState() != SCROLL_STATE_IDLE;
    }

    protected void updateThumbPosition(ScrollState scrollInfo, int nItemCount) {
        int availableScrollBarHeight = getAvailableScrollBarHeight();
        int computeScrollRange = computeScrollRange(nItemCount, scrollInfo.itemSize);
        if (computeScrollRange <= 0) {
            this.fastScrollBar.setThumbOffset(-1, -1);
            return;
        }

        // Pixels already scrolled; 300 px items with first position 10 and offset -0.5 give 3150.
        int paddingTop = Math.round(((float) scrollInfo.itemSize) * (((float) scrollInfo.firstVisiblePosition) - scrollInfo.firstItemOffset)) + getPaddingTop();
        // Maps the scrolled pixels onto the track above the thumb; with a range of 29000 and 900
        // px available, 3150 puts the thumb 97 px below the top inset.
        this.fastScrollBar.setThumbOffset(this.backgroundPadding.left, this.backgroundPadding.top + ((int) (((float) paddingTop) / computeScrollRange * availableScrollBarHeight)));
    }

    public static class ScrollState {
        float firstItemOffset;
        int firstVisiblePosition, itemSize;
    }

    /**
     * Hides the bar only when it is not being dragged, so a held thumb stays visible.
     */
    final Runnable hideRunnable = new Runnable() {
        public void run() {
            if (!fastScrollBar.isDragging()) {
                fastScrollBar.setVisible(false);
            }
        }
    };

    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view registers itself as an item touch listener once inflated, so it sees touches
        // before its items do.
        addOnItemTouchListener(this);
    }

    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        return handleTouch(motionEvent);
    }

    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        handleTouch(motionEvent);
    }
}
