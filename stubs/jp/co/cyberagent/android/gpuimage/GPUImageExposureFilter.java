// Stand-in for GPUImage 1.x's GPUImageExposureFilter: the library's OpenGL renderer cannot run on
// the JVM, so this computes on the CPU (see GPUImageFilter). It scales the light by 2 to the power
// of the exposure (0 leaves the image).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure = 0f;

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    void map(float[] c, int i) {
        float f = (float) Math.pow(2, exposure);
        for (int k = 0; k < 3; k++) {
            c[k] *= f;
        }
    }
}
