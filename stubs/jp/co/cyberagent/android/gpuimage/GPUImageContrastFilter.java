// Stand-in for GPUImage 1.x's GPUImageContrastFilter: the library's OpenGL renderer cannot run on
// the JVM, so this computes on the CPU (see GPUImageFilter). It stretches each channel away from
// mid grey by a factor (1 leaves the image).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {

    private float contrast = 1f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    void map(float[] c, int i) {
        for (int k = 0; k < 3; k++) {
            c[k] = (c[k] - 0.5f) * contrast + 0.5f;
        }
    }
}
