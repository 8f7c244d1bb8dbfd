package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/** Stand-in for the Google Mobile Ads SDK (not served): callbacks of a native ad load. */
public abstract class AdListener {

    public void onAdFailedToLoad(@NonNull LoadAdError adError) { }
}
