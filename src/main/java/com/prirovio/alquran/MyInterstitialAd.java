/*
 * Keeps one interstitial ad in a static field shared by all callers, and runs its load, show and
 * reload cycle. loadAd mutes ad audio and requests an ad for the app's unit id. Once the ad loads,
 * loadAd stores it and attaches a callback that clears the field and loads a new ad whenever the
 * ad is dismissed or fails to show. showAd reads a last-shown timestamp and a minute interval from
 * the remote config preferences and returns early while the interval has not passed. Otherwise it
 * shows the stored ad, if there is one, and records the current time, so nothing is displayed
 * until a load has succeeded.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class MyInterstitialAd {

    /**
     * Null until a load succeeds, and set back to null after a failed load, a dismiss or a failed
     * show, so showAd's null check is what keeps a used ad from being shown again.
     */
    private static InterstitialAd interstitialAd;

    static InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    static void setInterstitialAd(InterstitialAd interstitialAd) {
        MyInterstitialAd.interstitialAd = interstitialAd;
    }

    public static void loadAd(final AppCompatActivity activity) {
        try {
            // A failure to mute is only printed; the ad request below still goes ahead.
            MobileAds.setAppMuted(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        AdRequest adRequest = new AdRequest.Builder().build();
        // The callback keeps the activity passed here only weakly, and reuses it for a reload after
        // a dismiss or a failed show while it is not destroyed.
        final WeakReference<AppCompatActivity> owner = new WeakReference<>(activity);
        InterstitialAd.load(activity, App.getInterstitialAdUnitId(), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                // The ad is stored first because the callback is then attached through the getter,
                // which reads the field.
                setInterstitialAd(ad);
                getInterstitialAd().setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        setInterstitialAd(null);
                        reload();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        setInterstitialAd(null);
                        reload();
                    }

                    private void reload() {
                        AppCompatActivity activity = owner.get();
                        // No reload happens once the activity has been collected or destroyed, so
                        // the load chain stops together with its screen.
                        if (activity != null && !activity.isDestroyed()) loadAd(activity);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                setInterstitialAd(null);
            }
        });
    }

    public static void showAd(AppCompatActivity activity) {
        SharedPreferences prefsRemoteConfig = activity.getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);
        long lastShown = prefsRemoteConfig.getLong("lastTimeToShowInterstitial", 0);
        // The interval is stored in minutes and converted to milliseconds: the default 30 gives
        // 1,800,000 ms, and a lastShown of 0 (never shown) lets the first call through.
        long delayShown = prefsRemoteConfig.getLong("minuteToShowInterstitial", 30) * 60000L;

        if (System.currentTimeMillis() < (lastShown + delayShown)) {
            return;
        }

        // The timestamp is written only when an ad was there to show, so calls made with no loaded
        // ad do not restart the interval.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            SharedPreferences.Editor edit = prefsRemoteConfig.edit();
            edit.putLong("lastTimeToShowInterstitial", System.currentTimeMillis());
            edit.apply();
        }
    }

}
