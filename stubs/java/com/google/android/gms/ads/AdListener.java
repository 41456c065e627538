package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad listener (no registry here serves it).
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
