// Stand-in for GPUImage 1.x's GPUImageSaturationFilter: the library's OpenGL renderer cannot run on
// the JVM, so this computes on the CPU (see GPUImageFilter). It moves each colour away from its
// grey (0 grey, 1 leaves the image).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation = 1f;

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    void map(float[] c, int i) {
        float l = luminance(c);
        for (int k = 0; k < 3; k++) {
            c[k] = l + (c[k] - l) * saturation;
        }
    }
}
