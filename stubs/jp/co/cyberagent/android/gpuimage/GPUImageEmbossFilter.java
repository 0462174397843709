// Stand-in for GPUImage 1.x's GPUImageEmbossFilter: the library's OpenGL renderer cannot run on the
// JVM, so this computes on the CPU (see GPUImageFilter). It convolves with a 3x3 kernel that lights
// edges from the bottom right, by the intensity.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageEmbossFilter extends GPUImageFilter {

    private float intensity = 1f;

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    int[] filter(int[] px) {
        float s = intensity;
        return convolve(px, new float[] {-2 * s, -s, 0, -s, 1, s, 0, s, 2 * s});
    }
}
