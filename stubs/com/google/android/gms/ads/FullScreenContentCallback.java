package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK (not served): callbacks of a shown full screen ad. */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() { }

    public void onAdFailedToShowFullScreenContent(AdError adError) { }

    public void onAdShowedFullScreenContent() { }
}
