// Stand-in for the AdMob SDK: the error a failed load reports; the stand-in never fails.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
