// Stand-in for the AdMob SDK: banner callbacks.
package com.google.android.gms.ads;

/**
 * AdMob's AdListener also has onAdOpened, onAdClosed, onAdClicked and onAdImpression; this stub
 * does not.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
