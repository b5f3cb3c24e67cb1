// Stand-in for the AdMob SDK's interstitial: a load calls back as loaded, with no network; show()
// opens a plain placeholder screen (a full-screen dialog) whose button closes it.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private static int shownCount;
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // The ad unit id and request are ignored, and the callback runs before load returns.
        loadCallback.onAdLoaded(new InterstitialAd());
    }

    /** How many interstitials were shown in this process. */
    public static int getShownCount() {
        return shownCount;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call opens another dialog, where an AdMob interstitial can be shown only once.
     */
    public void show(Activity activity) {
        shownCount++;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Button close = new Button(activity);
        close.setText("Tutup iklan");
        close.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(close);
        dialog.setOnDismissListener(d -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
    }
}
