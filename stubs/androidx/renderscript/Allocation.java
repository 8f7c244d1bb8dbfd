package androidx.renderscript;

import android.graphics.Bitmap;

/** Replacement for androidx.renderscript (not served): the pixels of a bitmap, as ARGB ints. */
public class Allocation {

    final int width, height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The pixels live on the Java heap here, so there is nothing native to release. */
    public void destroy() {
    }
}
