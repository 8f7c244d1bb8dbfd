package androidx.renderscript;

import android.content.Context;

/**
 * Replacement for androidx.renderscript (not served): a context for the blur in this folder, which
 * runs on the CPU in plain Java.
 */
public class RenderScript {

    public static RenderScript create(Context context) { return new RenderScript(); }
}
