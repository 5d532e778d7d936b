/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), which is not served.
 * No ad network exists here, so no callback is ever made by the stand-ins.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
