/*
 * Supplies fixed toast placement values that ignore the given style: gravity 17, zero x and y
 * offsets, and zero horizontal and vertical margins.
 */
package toast;

import com.hjq.toast.config.IToastStyle;

public abstract class ToastPosition {
    public static int getGravity(IToastStyle iToastStyle) {
        return 17;
    }

    public static float getXOffset(IToastStyle iToastStyle) {
        return 0.0f;
    }

    public static float getYOffset(IToastStyle iToastStyle) {
        return 0.0f;
    }

    public static int getHorizontalMargin(IToastStyle iToastStyle) {
        return 0;
    }

    public static int getVerticalMargin(IToastStyle iToastStyle) {
        return 0;
    }
}
