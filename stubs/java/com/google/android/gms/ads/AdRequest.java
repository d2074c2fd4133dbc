/*
 * Stand-in for Google Mobile Ads' AdRequest: an empty request made by its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The code the real SDK reports when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
