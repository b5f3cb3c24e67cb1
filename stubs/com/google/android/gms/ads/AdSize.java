// Stand-in for the AdMob SDK: a banner size in dp; the anchored adaptive height is 50 dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int height;

    /**
     * The width is dropped, where AdMob's AdSize keeps it for getWidth.
     */
    public AdSize(int width, int height) {
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeight() {
        return height;
    }
}
