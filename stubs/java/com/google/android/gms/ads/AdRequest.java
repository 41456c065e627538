package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad request (no registry here serves it); it carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
