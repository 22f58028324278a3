// Stand-in for the Google Mobile Ads SDK: the interstitial never loads and never shows.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that is never loaded.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** Loads nothing. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing shows. */
    public void show() {
    }
}
