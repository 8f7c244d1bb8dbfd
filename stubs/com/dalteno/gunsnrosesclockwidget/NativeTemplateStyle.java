package com.dalteno.gunsnrosesclockwidget;

/** Stand-in for the native ad template style (Google Mobile Ads templates, not served): no style set. */
public class NativeTemplateStyle {

    public static class Builder {
        public NativeTemplateStyle build() { return new NativeTemplateStyle(); }
    }
}
