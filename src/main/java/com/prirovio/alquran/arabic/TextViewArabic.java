/*
 * A view that draws its text through a StaticLayout built during measuring rather than during
 * drawing. Attributes are read into a TextViewAttrs on construction, and the setters for size,
 * typeface, lines, width, gravity and ellipsis drop the current layout so the next measure pass
 * builds a new one. When the useLayoutCache attribute is set, layouts are shared across instances
 * in a static cache keyed by the text. onDraw aligns the layout's right edge with the padded area
 * and places it vertically by gravity.
 */
package com.prirovio.alquran.arabic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.Nullable;

import com.prirovio.alquran.R;

import textlayout.EllipsisSpannedText;
import textlayout.StaticLayoutBuilder;
import textlayout.TextLayoutCache;
import textlayout.TextLayoutView;
import textlayout.TextViewAttrs;

public class TextViewArabic extends TextLayoutView {

    /**
     * Holds the XML attributes (text, colors, size, spacing, lines, ellipsis code, gravity, max
     * width) that the getters and setters read and change.
     */
    TextViewAttrs config = new TextViewAttrs();

    private CharSequence text;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The color currently set on the paint, also the fallback when the color list has no entry for
     * a state.
     */
    private int textColor;

    // When set, built layouts are shared through the layout cache, keyed by text
    private boolean useCache = false;

    public TextViewArabic(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1, -1);
    }

    /**
     * Passing true also removes the cached layout for the current text, so other views showing
     * that text stop getting the old layout.
     */
    private void resetLayout() {
        resetLayoutCache(true);
    }

    /**
     * Cached entries are dropped only when isTextChanged is true. resetLayout passes true, so a
     * change of size, typeface, lines or ellipsis is built again.
     */
    private void resetLayoutCache(boolean isTextChanged) {
        if (useCache && isTextChanged)
            TextLayoutCache.LAYOUT_CACHE.remove(text);
        setTextLayout(null);
        requestLayout();
        invalidate();
    }

    /**
     * The text is stored before the paint is set up. This is safe because a layout is only built
     * later, in onMeasure.
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        this.config.readAttributes(context, attrs, defStyle, defStyleRes);

        setText(this.config.text);

        TextPaint tp = getTextPaint();
        tp.setColor(textColor = this.config.textColors.getDefaultColor());
        tp.setTextSize(this.config.textSize);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextViewArabic, defStyle, defStyleRes);
        this.useCache = a.getBoolean(R.styleable.TextViewArabic_useLayoutCache, false);
        a.recycle();

    }

    private int getInnerHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Only the paint color changes, not the geometry, so a redraw is enough and no new layout is
     * needed.
     */
    private void updateTextColor() {
        final int[] state = getDrawableState();
        final int color = this.config.textColors.getColorForState(state, textColor);

        if (color != textColor) {
            this.textColor = color;
            getTextPaint().setColor(color);
            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.config.textColors != null && this.config.textColors.isStateful()) {
            updateTextColor();
        }
    }

    /**
     * Spanned text is measured with Layout.getDesiredWidth so spans that change metrics are
     * counted. Plain text uses the paint alone. Both are rounded up to whole pixels.
     */
    protected int measureTextWidth(CharSequence text) {
        return (int) (text instanceof Spanned ? Math.ceil(Layout.getDesiredWidth(text, textPaint)) : Math.ceil(textPaint.measureText(text, 0, text.length())));
    }

    /**
     * Builds a layout for the given inner width. When the width is not fixed the layout shrinks to
     * the text, so onDraw's right alignment hugs the text.
     */
    protected StaticLayout createLayout(CharSequence text, int width, boolean fixedWidth) {
        StaticLayout layout;
        TextUtils.TruncateAt at = getTruncateAt();

        // With a fixed width and no ellipsis the text is never measured. An ellipsis is fitted to
        // the layout's width.
        int textWidth = (fixedWidth && at == null) ? width : measureTextWidth(text);

        // Example: available 300 and text measuring 120 give a layout 120 wide. An available width
        // of 0 or less falls back to the text width.
        if (!fixedWidth) {
            width = width > 0 ? Math.min(width, textWidth) : textWidth;
        }

        StaticLayoutBuilder builder = StaticLayoutBuilder.obtain(text, 0, text.length(), textPaint, width);
        builder.setLineSpacing(this.config.spacingAdd, this.config.spacingMult)
                .setMaxLines(this.config.maxLines)
                .setAlignment(TextViewAttrs.getLayoutAlignment(this, getGravity()))
                .setIncludePad(true);

        if (at != null) {
            builder.setEllipsize(at);
            // The ellipsis text wrapper gets the layout only after build, because the layout is
            // created from that same wrapper.
            EllipsisSpannedText _text = new EllipsisSpannedText(text instanceof Spanned ? (Spanned) text : new SpannableString(text));
            builder.setText(_text);
            builder.setEllipsizedWidth(width);
            layout = builder.build();
            _text.setLayout(layout);
        } else {
            layout = builder.build();
        }
        return layout;
    }

    public int getEllipsize() {
        return this.config.ellipsize;
    }

    public int getGravity() {
        return this.config.getGravity();
    }

    public int getInnerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public int getMaxLines() {
        return this.config.maxLines;
    }

    public int getMaxWidth() {
        return config.maxWidth;
    }

    public TextPaint getPaint() {
        return textPaint;
    }

    public CharSequence getText() {
        return text;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    /**
     * Maps the stored ellipsis code to a truncation mode. Codes other than 1, 2 and 3 give null,
     * which means no ellipsis.
     */
    protected TextUtils.TruncateAt getTruncateAt() {
        switch (this.config.ellipsize) {
            case 1:
                return TextUtils.TruncateAt.START;
            case 2:
                return TextUtils.TruncateAt.MIDDLE;
            case 3:
                return TextUtils.TruncateAt.END;
        }
        return null;
    }

    /**
     * The size is converted to pixels with the display metrics. The layout is only reset when the
     * pixel size really changes.
     */
    public void setTextSizeUnit(float size, int unit) {
        float newSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());

        if (newSize != textPaint.getTextSize()) {
            textPaint.setTextSize(newSize);
            resetLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        Layout layout = this.textLayout;

        if (layout != null) {
            // Puts the layout's right edge at the right padding, whatever the layout's width.
            int right = getPaddingLeft() + getInnerWidth() - layout.getWidth();
            int x = right;
            int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            // 16 and 80 are Gravity.CENTER_VERTICAL and Gravity.BOTTOM. Any other vertical gravity
            // draws from the top padding.
            int y = gravity == 16 ? getPaddingTop() + (getInnerHeight() - layout.getHeight()) / 2 : gravity == 80 ? getPaddingTop() + getInnerHeight() - layout.getHeight() : getPaddingTop();
            canvas.translate(x, y);

            layout.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An EXACTLY spec means the layout must take the whole inner width. Otherwise the width
        // may shrink to the text and is capped by maxWidth.
        boolean fixedWidth = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY);

        if (!fixedWidth && config.maxWidth != Integer.MAX_VALUE) {
            widthSize = widthSize > config.maxWidth ? config.maxWidth : widthSize;
        }

        // Padding is taken off only from a positive size, so a zero or unspecified width stays as
        // it is.
        widthSize = widthSize > 0 ? widthSize - getPaddingLeft() - getPaddingRight() : widthSize;

        // With empty text or no usable width, the existing layout, or null, is kept as it is.
        if (!TextUtils.isEmpty(this.text) && widthSize > 0) {
            if (needsLayout(this.textLayout, widthSize)) {
                // A cache hit is taken only where it fits by the same rule.
                if (useCache) {
                    this.textLayout = TextLayoutCache.LAYOUT_CACHE.get(text);
                    if (needsLayout(this.textLayout, widthSize)) {
                        this.textLayout = createLayout(text, widthSize, fixedWidth);
                        TextLayoutCache.LAYOUT_CACHE.put(text, (StaticLayout) this.textLayout);
                    }
                } else
                    this.textLayout = createLayout(text, widthSize, fixedWidth);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Rebuild when there is no layout, when the width is now narrower than the layout, or when it
     * is wider and the layout wraps. Example: a 200-wide layout of two lines at width 300 is
     * rebuilt, while a single line is kept.
     */
    private static boolean needsLayout(Layout layout, int widthSize) {
        return layout == null || widthSize < layout.getWidth()
                || (widthSize > layout.getWidth() && layout.getLineCount() > 1);
    }

    /**
     * Like the other setters, this resets the layout only when the value actually changes.
     */
    public void setEllipsize(int ellipsize) {
        if (this.config.ellipsize != ellipsize) {
            this.config.ellipsize = ellipsize;
            resetLayout();
        }
    }

    public void setGravity(int gravity) {
        if (this.config.setGravity(gravity))
            resetLayout();
    }

    public void setMaxLines(int maxLines) {
        if (this.config.maxLines != maxLines) {
            this.config.maxLines = maxLines;
            resetLayout();
        }
    }

    public void setMaxWidth(int width) {
        if (config.maxWidth != width) {
            config.maxWidth = width;
            resetLayout();
        }
    }

    /**
     * The text is compared by reference, so an equal but distinct CharSequence still resets the
     * layout. Cached layouts for the old text are kept.
     */
    public void setText(CharSequence text) {
        if (this.text != text) {
            resetLayoutCache(false);
            setTextLayout(null);
            requestLayout();
            invalidate();
        }
        this.text = text;
    }

    public void setTextSize(float size) {
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size is taken as scaled pixels.
        setTextSizeUnit(size, 2);
    }

    public void setTypeface(Typeface tf) {
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);
            resetLayout();
        }
    }

}
