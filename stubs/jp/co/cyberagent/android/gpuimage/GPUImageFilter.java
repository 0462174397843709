// Stand-in for GPUImage 1.x's GPUImageFilter (jp.co.cyberagent.android.gpuimage): the library renders
// with OpenGL ES, which cannot run on the JVM, and the served 2.x moved its filters to another package.
// Here every filter computes on the CPU, on the bitmap's pixels. This base is the identity filter and
// holds what the filters share. Only the members the app calls are here.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GPUImageFilter {

    /** Size of the image being filtered, for filters that depend on a pixel's place. */
    int width, height;

    /** Returns a new mutable bitmap holding src with this filter applied. */
    Bitmap apply(Bitmap src) {
        width = src.getWidth();
        height = src.getHeight();
        int[] px = new int[width * height];
        src.getPixels(px, 0, width, 0, 0, width, height);
        px = filter(px);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, width, 0, 0, width, height);
        return out;
    }

    /** Passes every pixel through map(), keeping its alpha; filters that read neighbours override it. */
    int[] filter(int[] px) {
        float[] c = new float[3];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            c[0] = Color.red(p) / 255f;
            c[1] = Color.green(p) / 255f;
            c[2] = Color.blue(p) / 255f;
            map(c, i);
            px[i] = pack(p, c[0], c[1], c[2]);
        }
        return px;
    }

    /** Changes one pixel's red, green and blue (0..1) in place; i is its index in the image. */
    void map(float[] c, int i) {
    }

    /** 3x3 convolution of the colours (kernel row by row), alpha kept, edges repeated. */
    int[] convolve(int[] px, float[] k) {
        int[] out = new int[px.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float r = 0, g = 0, b = 0;
                for (int j = 0; j < 9; j++) {
                    int yy = Math.max(0, Math.min(height - 1, y + j / 3 - 1));
                    int xx = Math.max(0, Math.min(width - 1, x + j % 3 - 1));
                    int p = px[yy * width + xx];
                    r += k[j] * Color.red(p);
                    g += k[j] * Color.green(p);
                    b += k[j] * Color.blue(p);
                }
                out[y * width + x] = pack(px[y * width + x], r / 255f, g / 255f, b / 255f);
            }
        }
        return out;
    }

    static float luminance(float[] c) {
        return 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2];
    }

    /** The alpha of p with the given colour, each clamped to 0..1. */
    static int pack(int p, float r, float g, float b) {
        return (p & 0xFF000000) | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float v) {
        return Math.round(Math.max(0f, Math.min(1f, v)) * 255f);
    }
}
