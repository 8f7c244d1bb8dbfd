package com.dalteno.gunsnrosesclockwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Stand-in for the native ad template view (it comes with the Google Mobile Ads templates, which
 * are not served). The layouts hold it hidden; the ads stand-in never loads an ad to show in it.
 */
public class TemplateView extends FrameLayout {

    public TemplateView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setStyles(NativeTemplateStyle styles) { }

    public void setNativeAd(NativeAd nativeAd) { }
}
