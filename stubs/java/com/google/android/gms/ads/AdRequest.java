/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which is not served.
 * A request carries nothing: there is no ad network to send it to.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
