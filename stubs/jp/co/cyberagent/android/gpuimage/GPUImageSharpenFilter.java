// Stand-in for GPUImage 1.x's GPUImageSharpenFilter: the library's OpenGL renderer cannot run on
// the JVM, so this computes on the CPU (see GPUImageFilter). It convolves with a 3x3 kernel that
// raises each pixel above its four neighbours by the sharpness (negative blurs).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {

    private float sharpness = 0f;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    int[] filter(int[] px) {
        float s = sharpness;
        return convolve(px, new float[] {0, -s, 0, -s, 1 + 4 * s, -s, 0, -s, 0});
    }
}
