/*
 * Reads the TextView attributes from XML and theme into public fields that a layout builder can
 * use. readAttributes first sets defaults, such as a 15sp size converted to pixels for the current
 * display, and then overwrites each field only when the attribute is present. Gravity is kept
 * private so every change goes through setGravity, which fills in missing axes. getLayoutAlignment
 * turns a gravity into a Layout.Alignment for the view's direction.
 */
package textlayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

/**
 * The plain TextView attributes a TextLayoutView reads from its layout: text, colour, size, line
 * spacing, lines, ellipsis, width limit and gravity.
 */
public class TextViewAttrs {

    /** The attributes read, in increasing id order as obtainStyledAttributes wants them. */
    private static final int[] ATTRS = {
            android.R.attr.textSize, android.R.attr.textColor, android.R.attr.ellipsize,
            android.R.attr.gravity, android.R.attr.maxWidth, android.R.attr.text, android.R.attr.maxLines,
            android.R.attr.lineSpacingExtra, android.R.attr.lineSpacingMultiplier};

    /**
     * The index of each getter below is the attribute's position in ATTRS: 0 textSize, 1
     * textColor, and so on up to 8 lineSpacingMultiplier.
     */
    public CharSequence text = "";
    public ColorStateList textColors = ColorStateList.valueOf(Color.BLACK);
    public float textSize;
    public float spacingAdd = 0f;
    public float spacingMult = 1f;
    public int maxLines = Integer.MAX_VALUE;
    /** 0 none, 1 start, 2 middle, 3 end. */
    public int ellipsize = 0;
    public int maxWidth = Integer.MAX_VALUE;
    private int gravity = Gravity.TOP | Gravity.START;

    public void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The default size is converted to pixels before reading, so a missing textSize keeps 15sp
        // at the display's scale.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, context.getResources().getDisplayMetrics());
        // Negative style arguments become 0, which means no default style.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ATTRS, Math.max(defStyleAttr, 0), Math.max(defStyleRes, 0));
        try {
            textSize = a.getDimension(0, textSize);
            // getColorStateList returns null when the attribute is absent, so the black default
            // stays.
            ColorStateList colors = a.getColorStateList(1);
            if (colors != null) {
                textColors = colors;
            }
            ellipsize = a.getInt(2, ellipsize);
            gravity = a.getInt(3, gravity);
            // Without a maxWidth the width stays unlimited at Integer.MAX_VALUE.
            maxWidth = a.getDimensionPixelSize(4, maxWidth);
            CharSequence value = a.getText(5);
            if (value != null) {
                text = value;
            }
            maxLines = a.getInt(6, maxLines);
            spacingAdd = a.getDimension(7, spacingAdd);
            spacingMult = a.getFloat(8, spacingMult);
        } finally {
            // In finally, so the TypedArray is recycled even if a read throws.
            a.recycle();
        }
    }

    public int getGravity() {
        return gravity;
    }

    /** True when the gravity changed. */
    public boolean setGravity(int gravity) {
        // A missing horizontal part becomes START and a missing vertical part becomes TOP. For
        // example, CENTER_VERTICAL alone is stored as CENTER_VERTICAL | START.
        if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.START;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.TOP;
        }
        // The comparison uses the filled-in value, so setting TOP | START over the default returns
        // false.
        boolean changed = this.gravity != gravity;
        this.gravity = gravity;
        return changed;
    }

    /** The layout alignment for a horizontal gravity, in the view's layout direction. */
    public static Layout.Alignment getLayoutAlignment(View view, int gravity) {
        // getAbsoluteGravity turns START and END into LEFT and RIGHT for the view's direction. For
        // example, END in a left-to-right view becomes RIGHT, which gives ALIGN_OPPOSITE.
        switch (Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return Layout.Alignment.ALIGN_CENTER;
            case Gravity.RIGHT:
                // In a right-to-left view the normal edge is the right one, so RIGHT maps to
                // ALIGN_NORMAL there.
                return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
            default:
                // Covers LEFT and a gravity with no horizontal part. In a right-to-left view, END
                // becomes LEFT and so also gives ALIGN_OPPOSITE.
                return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        }
    }
}
