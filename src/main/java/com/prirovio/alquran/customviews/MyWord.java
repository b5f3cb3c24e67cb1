/*
 * Flow layout that places children along a main axis, horizontal by default, and wraps to a new
 * row or column when a child would pass the available size or its params ask for a new line.
 * onMeasure does all the placement and stores each child's left and top in its FlowLayoutParams,
 * and onLayout only applies them, so positions are valid only after a measure pass. Horizontal
 * rows run right to left by default, and their children are bottom-aligned to the tallest child in
 * the row.
 */
package com.prirovio.alquran.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirovio.alquran.R;

public class MyWord extends ViewGroup {
    private Context context;

    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private int orientation = LinearLayout.HORIZONTAL;
    private boolean rightToLeft = true;

    public MyWord(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.context = context;

        readAttributes(context, attributes);
    }

    /**
     * A child's own margin from its layout params overrides the layout-wide spacing; if the margin
     * is unset, the shared spacing is used. The vertical resolver below works the same way.
     */
    private int resolveHorizontalSpacing(FlowLayoutParams params) {
        if (params.hasHorizontalMargin()) {
            return params.horizontalMargin;
        } else {
            return horizontalSpacing;
        }
    }

    private int resolveVerticalSpacing(FlowLayoutParams params) {
        if (params.hasVerticalMargin()) {
            return params.verticalMargin;
        } else {
            return verticalSpacing;
        }
    }

    private void readAttributes(Context context, AttributeSet attributes) {
        final TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.MyWord);
        try {
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.MyWord_wordHorizontalSpacing, 0);
            verticalSpacing = a.getDimensionPixelSize(R.styleable.MyWord_wordVerticalSpacing, 0);
            orientation = a.getInteger(R.styleable.MyWord_wordOrientation, LinearLayout.HORIZONTAL);
            rightToLeft = a.getBoolean(R.styleable.MyWord_wordRightToLeft, true);
        } finally {
            a.recycle();
        }
    }

    /**
     * Bottom-aligns a finished horizontal row: each visible child's stored top moves down by the
     * row height minus its own height, so a 40 px child in a 60 px row moves 20 px. It must run
     * after the row's tops are set and before onLayout reads them.
     */
    private void alignRow(int start, int end, int rowSize) {
        for (int i = start; i < end; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
                final int childVSize = child.getMeasuredHeight();
                lp.top = lp.top + (rowSize - childVSize);
            }
        }
    }

    @Override
    protected FlowLayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT, FlowLayoutParams.WRAP_CONTENT);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(context, attrs);
    }

    @Override
    protected FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new FlowLayoutParams(layoutParams);
    }

    /**
     * Only FlowLayoutParams pass this check, so other params given to addView are converted
     * through generateLayoutParams and the casts in measure and layout hold.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return layoutParams instanceof FlowLayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            child.layout(lp.left, lp.top, lp.left + child.getMeasuredWidth(), lp.top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed first, so main and cross positions count from zero inside the
        // padding.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int mainSize = orientation == LinearLayout.HORIZONTAL ? widthSize : heightSize;
        final int mainMode = orientation == LinearLayout.HORIZONTAL ? widthMode : heightMode;

        int totalCrossSize = 0;
        int mainMax = 0;
        int rowStart = 0;

        // cross size of the current row, without and with spacing
        int rowCrossSize = 0;
        int rowCrossExtent = 0;

        int mainPosition = 0;
        int crossPosition = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // An exact parent size is passed to children as an upper limit, so they can be smaller
            // than this view.
            child.measure(MeasureSpec.makeMeasureSpec(widthSize, widthMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : heightMode));

            final FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            final int horizontalSpacing = resolveHorizontalSpacing(lp);
            final int verticalSpacing = resolveVerticalSpacing(lp);

            final int childHSize = child.getMeasuredWidth();
            final int childVSize = child.getMeasuredHeight();

            final int childMainSize;
            final int childCrossSize;
            final int mainSpacing;
            final int crossSpacing;

            if (orientation == LinearLayout.HORIZONTAL) {
                childMainSize = childHSize;
                childCrossSize = childVSize;
                mainSpacing = horizontalSpacing;
                crossSpacing = verticalSpacing;
            } else {
                childMainSize = childVSize;
                childCrossSize = childHSize;
                mainSpacing = verticalSpacing;
                crossSpacing = horizontalSpacing;
            }

            // The child ends at the current main position, and the next child starts after the
            // spacing. For example, widths of 120 with spacing 10 end at 120 and 250, and a third
            // child would end at 380.
            int childMainEnd = mainPosition + childMainSize;
            mainPosition = childMainEnd + mainSpacing;

            // Wraps when the params ask for it, or when the main size is bounded and the child
            // would end past it. With a main size of 300, the third child above starts a new row
            // and ends at 120. An unspecified size wraps only on request.
            if (lp.startsNewLine || mainMode != MeasureSpec.UNSPECIFIED && childMainEnd > mainSize) {
                if (orientation == LinearLayout.HORIZONTAL) {
                    // The row just closed is aligned before rowStart moves to this child; vertical
                    // columns are not aligned.
                    alignRow(rowStart, i, rowCrossSize);
                    rowStart = i;
                }
                // The new line starts one full previous extent, spacing included, further along
                // the cross axis.
                crossPosition += rowCrossExtent;
                mainPosition = childMainSize + mainSpacing;
                rowCrossSize = childCrossSize;
                rowCrossExtent = childCrossSize + crossSpacing;
                childMainEnd = childMainSize;
            }

            // Keeps the largest child in the line; the extent adds the spacing and decides where
            // the next line starts.
            rowCrossExtent = Math.max(rowCrossExtent, childCrossSize + crossSpacing);
            rowCrossSize = Math.max(rowCrossSize, childCrossSize);

            int childLeft, childTop;

            if (orientation == LinearLayout.HORIZONTAL) {
                // Right-to-left counts from the right edge. For example, mainSize 300 and end 80
                // give left 220 past the left padding.
                childLeft = rightToLeft ? getPaddingLeft() + mainSize - childMainEnd : getPaddingLeft() + childMainEnd - childMainSize;
                childTop = getPaddingTop() + crossPosition;
            } else {
                childLeft = getPaddingLeft() + crossPosition;
                // Columns count from the top, using the child's end on the main axis.
                childTop = getPaddingTop() + childMainEnd - childVSize;
            }

            lp.setPosition(childLeft, childTop);

            // mainMax keeps the longest line, and totalCrossSize ends at the last line without its
            // trailing spacing.
            mainMax = Math.max(mainMax, childMainEnd);
            totalCrossSize = crossPosition + rowCrossSize;
        }

        if (orientation == LinearLayout.HORIZONTAL) {
            // The last row is never closed inside the loop, so it is aligned here. The needed size
            // plus padding is then clamped to the parent's limits by resolveSize.
            alignRow(rowStart, count, rowCrossSize);
            setMeasuredDimension(resolveSize(mainMax + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), resolveSize(totalCrossSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(totalCrossSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), resolveSize(mainMax + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }
    }

    /**
     * Child params that carry an optional spacing override, a forced line break and the position
     * written by onMeasure.
     */
    public static class FlowLayoutParams extends LayoutParams {
        private int horizontalMargin = UNSET;
        private int verticalMargin = UNSET;
        private boolean startsNewLine = false;
        /**
         * -1 marks a margin as unset, so a margin of exactly -1 px counts as no override.
         */
        private static int UNSET = -1;
        private int left;
        private int top;

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        public FlowLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            readLayoutAttributes(c, attrs);
        }

        /**
         * When built from other params, only the base width and height carry over; the margins
         * stay unset and no line break is forced.
         */
        public FlowLayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }

        private void readLayoutAttributes(Context context, AttributeSet attrs) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyWord_Layout);
            try {
                horizontalMargin = a.getDimensionPixelSize(R.styleable.MyWord_Layout_wordLayoutHorizontalMargin, UNSET);
                verticalMargin = a.getDimensionPixelSize(R.styleable.MyWord_Layout_wordLayoutVerticalMargin, UNSET);
                startsNewLine = a.getBoolean(R.styleable.MyWord_Layout_wordLayoutNewLine, false);
            } finally {
                a.recycle();
            }
        }

        public boolean hasHorizontalMargin() {
            return horizontalMargin != UNSET;
        }

        public boolean hasVerticalMargin() {
            return verticalMargin != UNSET;
        }

        /**
         * Called for each visible child during measuring, then read by alignRow and onLayout.
         */
        public void setPosition(int left, int top) {
            this.left = left;
            this.top = top;
        }
    }
}
