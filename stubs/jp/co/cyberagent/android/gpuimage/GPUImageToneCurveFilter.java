// Stand-in for GPUImage 1.x's GPUImageToneCurveFilter: the library's OpenGL renderer cannot run on
// the JVM, so this computes on the CPU (see GPUImageFilter). It maps each channel through curves
// given by control points, joined by straight lines.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    private PointF[] rgb, red, blue;

    /** Applied to all three channels, before the channel curves. */
    public void setRgbCompositeControlPoints(PointF[] points) {
        rgb = points;
    }

    public void setRedControlPoints(PointF[] points) {
        red = points;
    }

    public void setBlueControlPoints(PointF[] points) {
        blue = points;
    }

    @Override
    void map(float[] c, int i) {
        c[0] = curve(red, curve(rgb, c[0]));
        c[1] = curve(rgb, c[1]);
        c[2] = curve(blue, curve(rgb, c[2]));
    }

    /** The curve through points (ordered by x) at v; flat beyond the first and last; none leaves v. */
    private static float curve(PointF[] p, float v) {
        if (p == null || p.length == 0) {
            return v;
        }
        if (v <= p[0].x) {
            return p[0].y;
        }
        for (int k = 1; k < p.length; k++) {
            if (v <= p[k].x) {
                return p[k - 1].y + (p[k].y - p[k - 1].y) * (v - p[k - 1].x) / (p[k].x - p[k - 1].x);
            }
        }
        return p[p.length - 1].y;
    }
}
