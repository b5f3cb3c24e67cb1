/*
 * Measures itself to the given Layout plus padding, and draws that Layout shifted by the left and
 * top padding.
 */
package textlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that draws a prepared text Layout and is as large as that layout and its padding.
 */
public class TextLayoutView extends View {

    protected Layout textLayout;

    public TextLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does not call requestLayout or invalidate, so the caller must do that when the size or text
     * changes.
     */
    public void setTextLayout(Layout layout) {
        textLayout = layout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a layout the view measures as its padding alone.
        int width = textLayout == null ? 0 : textLayout.getWidth();
        int height = textLayout == null ? 0 : textLayout.getHeight();
        // resolveSize lets an exact or at-most parent spec override the wanted size, for example
        // clipping a 500-pixel layout to 300 pixels.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (textLayout != null) {
            // save and restore keep the padding translation from reaching later drawing on the
            // same canvas.
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            textLayout.draw(canvas);
            canvas.restore();
        }
    }
}
