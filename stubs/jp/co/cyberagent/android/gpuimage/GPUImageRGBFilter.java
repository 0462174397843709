// Stand-in for GPUImage 1.x's GPUImageRGBFilter: the library's OpenGL renderer cannot run on the
// JVM, so this computes on the CPU (see GPUImageFilter). It multiplies red, green and blue by their
// own factors.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageRGBFilter extends GPUImageFilter {

    private float red = 1f, green = 1f, blue = 1f;

    public void setRed(float red) {
        this.red = red;
    }

    public void setGreen(float green) {
        this.green = green;
    }

    public void setBlue(float blue) {
        this.blue = blue;
    }

    @Override
    void map(float[] c, int i) {
        c[0] *= red;
        c[1] *= green;
        c[2] *= blue;
    }
}
