// Stand-in for GPUImage 1.x's GPUImageBrightnessFilter: the library's OpenGL renderer cannot run on
// the JVM, so this computes on the CPU (see GPUImageFilter). It adds a brightness (-1..1, 0 leaves
// the image) to each channel.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {

    private float brightness = 0f;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    void map(float[] c, int i) {
        for (int k = 0; k < 3; k++) {
            c[k] += brightness;
        }
    }
}
