// Stand-in for GPUImage 1.x's GPUImageHighlightShadowFilter: the library's OpenGL renderer cannot
// run on the JVM, so this computes on the CPU (see GPUImageFilter). It lifts the shadows by their
// amount (0 none) and dims the highlights as theirs falls below 1.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHighlightShadowFilter extends GPUImageFilter {

    private float shadows = 0f, highlights = 1f;

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }

    public void setHighlights(float highlights) {
        this.highlights = highlights;
    }

    @Override
    void map(float[] c, int i) {
        float l = luminance(c);
        // Dark pixels gain up to half the shadow amount, bright ones lose up to half the missing highlight.
        float d = 0.5f * shadows * (1 - l) * (1 - l) - 0.5f * (1 - highlights) * l * l;
        for (int k = 0; k < 3; k++) {
            c[k] += d;
        }
    }
}
