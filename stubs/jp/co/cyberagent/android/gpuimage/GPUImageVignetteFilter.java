// Stand-in for GPUImage 1.x's GPUImageVignetteFilter: the library's OpenGL renderer cannot run on
// the JVM, so this computes on the CPU (see GPUImageFilter). It fades the image towards a colour
// from the start distance to the end distance from the centre.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {

    private final PointF center;
    private final float[] color;
    private float start;
    private final float end;

    /** center in 0..1 of the width and height, color as red, green, blue in 0..1. */
    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
        this.center = center;
        this.color = color;
        this.start = start;
        this.end = end;
    }

    public void setVignetteStart(float start) {
        this.start = start;
    }

    @Override
    void map(float[] c, int i) {
        float d = (float) Math.hypot((i % width + 0.5f) / width - center.x, (i / width + 0.5f) / height - center.y);
        float t = end > start ? Math.max(0f, Math.min(1f, (d - start) / (end - start))) : (d < start ? 0f : 1f);
        t = t * t * (3 - 2 * t);
        for (int k = 0; k < 3; k++) {
            c[k] += (color[k] - c[k]) * t;
        }
    }
}
