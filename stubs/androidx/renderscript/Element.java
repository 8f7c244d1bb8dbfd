package androidx.renderscript;

/** Replacement for androidx.renderscript (not served): the pixel type, four 8-bit channels (ARGB_8888). */
public class Element {

    public static Element U8_4(RenderScript renderScript) { return new Element(); }
}
