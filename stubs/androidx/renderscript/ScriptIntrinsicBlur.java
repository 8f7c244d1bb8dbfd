package androidx.renderscript;

/**
 * Replacement for androidx.renderscript (not served): a Gaussian blur of the input allocation into
 * the output one, one pass along the rows and one along the columns, edges clamped.
 */
public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    // radius in pixels, 0 < radius <= 25
    public void setRadius(float radius) { this.radius = radius; }

    public void setInput(Allocation input) { this.input = input; }

    public void forEach(Allocation output) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++)
            sum += kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
        for (int i = 0; i < kernel.length; i++)
            kernel[i] /= sum;
        int[] rows = new int[input.pixels.length];
        pass(input.pixels, rows, input.height, input.width, 1, input.width, kernel);
        pass(rows, output.pixels, input.width, input.height, input.width, 1, kernel);
    }

    // blurs each of the lines (rows or columns) along its length: step is the index distance
    // between neighbours on a line, lineStep between the starts of two lines
    private static void pass(int[] src, int[] dst, int lines, int length, int step, int lineStep, float[] kernel) {
        int r = kernel.length / 2;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int p = 0; p < length; p++) {
                float a = 0, red = 0, green = 0, blue = 0;
                for (int i = -r; i <= r; i++) {
                    int c = src[start + Math.min(length - 1, Math.max(0, p + i)) * step];
                    float k = kernel[i + r];
                    a += k * (c >>> 24);
                    red += k * ((c >> 16) & 0xff);
                    green += k * ((c >> 8) & 0xff);
                    blue += k * (c & 0xff);
                }
                dst[start + p * step] = Math.round(a) << 24 | Math.round(red) << 16 | Math.round(green) << 8 | Math.round(blue);
            }
        }
    }
}
