package app.prayer;

import app.helpers.TimeTextFormatter;
import app.util.MathUtils;

/**
 * Holds one prayer time as a fractional hour (for example 5.5 is 05:30), plus a code, a name and a
 * display flag.
 */
public class PrayerTime {
    // ==================== فیلدهای اصلی ====================
    private int code;               // کد زمان نماز
    private String name;            // نام نماز
    private double value;           // مقدار زمان نماز (ora)
    private int hours;              // ساعت
    private int minutes;            // دقیقه

    // ==================== متدهای Getter ====================

    public int getHours() { return hours; }
    public int getCode() { return code; }
    public int getMinutes() { return minutes; }
    public String getName() { return name; }
    public double getValue() { return value; }
    /**
     * فرمت زمان نماز با قالب پیش‌فرض (همان قالب شماره 0)
     */
    public String format() {
        return TimeTextFormatter.formatTwentyFourHour(hours, minutes);
    }

    private boolean enabled = false;
    public PrayerTime() {}



    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only types 0, 1 and 2 are known; any other value returns null, so callers must check before
     * showing the text.
     */
    public String formatAt(int formatType) {
        switch (formatType) {
            case 0:
                return TimeTextFormatter.formatTwentyFourHour(hours, minutes);
            case 1:
                return TimeTextFormatter.formatTwelveHourWithSpace(hours, minutes);
            case 2:
                return TimeTextFormatter.formatTwelveHourCompact(hours, minutes);
            default:
                return null;
        }
    }
    /**
     * سازنده کلاس با تنظیم مقادیر اولیه
     * @param code کد زمان نماز
     * @param name نام نماز
     * @param ora مقدار زمان نماز
     */
    public PrayerTime(int code, String name, double ora) {
        this.code = code;
        this.name = name;

        // افزودن 30 ثانیه (1/120 ساعت) به مقدار زمان
        this.value = MathUtils.normalizeHours(ora + 0.008333333333333333);

        // استخراج ساعت و دقیقه
        this.hours = (int) Math.floor(this.value);
        this.minutes = (int) Math.floor((this.value - hours) * 60.0);
    }
}
