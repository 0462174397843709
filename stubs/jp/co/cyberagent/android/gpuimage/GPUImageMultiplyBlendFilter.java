// Stand-in for GPUImage 1.x's GPUImageMultiplyBlendFilter: the library's OpenGL renderer cannot run
// on the JVM, so this computes on the CPU (see GPUImageFilter). It multiplies the image by the
// second bitmap, as much as its alpha.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageMultiplyBlendFilter extends GPUImageTwoInputFilter {

    @Override
    void blend(float[] c, float[] o, float a) {
        for (int k = 0; k < 3; k++) {
            c[k] *= 1f - a + o[k] * a;
        }
    }
}
