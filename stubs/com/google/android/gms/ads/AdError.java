// Stand-in for the AdMob SDK: the error a failed interstitial reports; the stand-in never fails.
package com.google.android.gms.ads;

/**
 * Carries no code or message, unlike AdMob's AdError.
 */
public class AdError {
}
