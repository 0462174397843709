// Stand-in for GPUImage 1.x's GPUImageGammaFilter: the library's OpenGL renderer cannot run on the
// JVM, so this computes on the CPU (see GPUImageFilter). It raises each channel to the gamma (above
// 1 darkens, below 1 lightens).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {

    private float gamma = 1.2f;

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    @Override
    void map(float[] c, int i) {
        for (int k = 0; k < 3; k++) {
            c[k] = (float) Math.pow(c[k], gamma);
        }
    }
}
