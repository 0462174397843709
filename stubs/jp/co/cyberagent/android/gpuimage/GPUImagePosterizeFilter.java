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
        // Fewer than one level leaves a single step: each channel goes to 0 or 1.
        int n = Math.max(1, colorLevels);
        for (int k = 0; k < 3; k++) {
            c[k] = Math.round(c[k] * n) / (float) n;
        }
    }
}
