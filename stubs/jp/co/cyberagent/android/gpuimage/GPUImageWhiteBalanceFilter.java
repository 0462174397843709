// Stand-in for GPUImage 1.x's GPUImageWhiteBalanceFilter: the library's OpenGL renderer cannot run
// on the JVM, so this computes on the CPU (see GPUImageFilter). It warms the colours above a
// temperature of 5000 and cools them below.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageWhiteBalanceFilter extends GPUImageFilter {

    private float temperature = 5000f;

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @Override
    void map(float[] c, int i) {
        // 2000 gives w = -0.15 (bluer), 8000 gives w = 0.15 (redder).
        float w = 0.25f * (temperature - 5000f) / 5000f;
        c[0] *= 1 + w;
        c[1] *= 1 + w / 4;
        c[2] *= 1 - w;
    }
}
