package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' interstitial ad, which no registry here serves. Loading
 * fetches nothing and reports the ad loaded; show() puts up a plain dialog naming the ad unit.
 */
public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports loaded, unlike the real ad, which may fail.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("Anuncio")
                .setMessage(adUnitId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
