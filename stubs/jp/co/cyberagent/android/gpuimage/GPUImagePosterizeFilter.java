// Stand-in for GPUImage 1.x's GPUImagePosterizeFilter: the library's OpenGL renderer cannot run on
// the JVM, so this computes on the CPU (see GPUImageFilter). It rounds each channel to one of a
// number of levels.
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePosterizeFilter extends GPUImageFilter {

    private int colorLevels = 10;

    public void setColorLevels(int colorLevels) {
        this.colorLevels = colorLevels;
    }

    @Override
    void map(float[] c, int i) {
        // As the library's shader: floor(c * levels + 0.5) / levels, so 0 levels divides by zero.
        for (int k = 0; k < 3; k++) {
            c[k] = (float) Math.floor(c[k] * colorLevels + 0.5f) / colorLevels;
        }
    }
}
