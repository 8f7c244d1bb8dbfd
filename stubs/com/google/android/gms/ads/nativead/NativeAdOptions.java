package com.google.android.gms.ads.nativead;

/** Stand-in for the Google Mobile Ads SDK (not served): native ad options, none set. */
public class NativeAdOptions {

    public static class Builder {
        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
