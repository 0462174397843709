// Stand-in for GPUImage 1.x's GPUImageSepiaFilter: the library's OpenGL renderer cannot run on the
// JVM, so this computes on the CPU (see GPUImageFilter). It mixes each colour towards its sepia
// tone by the intensity (0 none, 1 full).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSepiaFilter extends GPUImageFilter {

    private float intensity = 1f;

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    void map(float[] c, int i) {
        // The library's sepia matrix differs, so tones are not the same.
        float r = 0.393f * c[0] + 0.769f * c[1] + 0.189f * c[2];
        float g = 0.349f * c[0] + 0.686f * c[1] + 0.168f * c[2];
        float b = 0.272f * c[0] + 0.534f * c[1] + 0.131f * c[2];
        c[0] += (r - c[0]) * intensity;
        c[1] += (g - c[1]) * intensity;
        c[2] += (b - c[2]) * intensity;
    }
}
