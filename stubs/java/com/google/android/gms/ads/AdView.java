/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), which is not served.
 * An empty view: no ad is ever loaded, so it shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
