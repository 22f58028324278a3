// Stand-in for the Google Mobile Ads SDK: ads never load, so no callback is ever made.
package com.google.android.gms.ads;

/**
 * Callbacks of an ad; the defaults do nothing.
 */
public class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
