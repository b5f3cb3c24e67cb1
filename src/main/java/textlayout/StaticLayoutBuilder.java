/*
 * Collects StaticLayout settings in fields with defaults, then passes them all to
 * StaticLayout.Builder in build(). The start offset is fixed at creation, while setText can swap
 * the text and resets the end to the new length. Each obtain() returns a fresh builder, so no
 * state is shared between callers.
 */
package textlayout;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Gathers a StaticLayout's settings, the text included, and builds it at the end.
 */
public class StaticLayoutBuilder {

    private CharSequence text;
    /**
     * start stays fixed while end follows setText, so start must stay within any text set later.
     */
    private final int start;
    private int end;
    private final TextPaint paint;
    private final int width;
    private float spacingAdd = 0f;
    private float spacingMult = 1f;
    /**
     * Integer.MAX_VALUE means no line limit.
     */
    private int maxLines = Integer.MAX_VALUE;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private boolean includePad = true;
    /**
     * Null means no ellipsis.
     */
    private TextUtils.TruncateAt ellipsize;
    private int ellipsizedWidth;

    private StaticLayoutBuilder(CharSequence text, int start, int end, TextPaint paint, int width) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.paint = paint;
        this.width = width;
        // The ellipsized width defaults to the layout width until setEllipsizedWidth changes it.
        this.ellipsizedWidth = width;
    }

    public static StaticLayoutBuilder obtain(CharSequence text, int start, int end, TextPaint paint, int width) {
        return new StaticLayoutBuilder(text, start, end, paint, width);
    }

    public StaticLayoutBuilder setLineSpacing(float add, float mult) {
        spacingAdd = add;
        spacingMult = mult;
        return this;
    }

    public StaticLayoutBuilder setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public StaticLayoutBuilder setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public StaticLayoutBuilder setIncludePad(boolean includePad) {
        this.includePad = includePad;
        return this;
    }

    public StaticLayoutBuilder setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
        return this;
    }

    /**
     * Setting a shorter text moves end to its length, so the range always covers from start to the
     * end of the current text.
     */
    public StaticLayoutBuilder setText(CharSequence text) {
        this.text = text;
        this.end = text.length();
        return this;
    }

    public StaticLayoutBuilder setEllipsizedWidth(int ellipsizedWidth) {
        this.ellipsizedWidth = ellipsizedWidth;
        return this;
    }

    public StaticLayout build() {
        // A negative width is passed as 0, so -4 becomes 0 and the platform builder always gets a
        // width of zero or more.
        return StaticLayout.Builder.obtain(text, start, end, paint, Math.max(width, 0))
                .setLineSpacing(spacingAdd, spacingMult)
                .setMaxLines(maxLines)
                .setAlignment(alignment)
                .setIncludePad(includePad)
                .setEllipsize(ellipsize)
                .setEllipsizedWidth(ellipsizedWidth)
                .build();
    }
}
