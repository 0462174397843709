// Stand-in for GPUImage 1.x's GPUImageNormalBlendFilter: the library's OpenGL renderer cannot run
// on the JVM, so this computes on the CPU (see GPUImageFilter). It lays the second bitmap over the
// image by its alpha.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageNormalBlendFilter extends GPUImageTwoInputFilter {

    @Override
    void blend(float[] c, float[] o, float a) {
        for (int k = 0; k < 3; k++) {
            c[k] += (o[k] - c[k]) * a;
        }
    }
}
