// Stand-in for GPUImage 1.x's GPUImageTwoInputFilter: the shared base of the blend filters, which
// mix a second bitmap over the image on the CPU (see GPUImageFilter for why).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class GPUImageTwoInputFilter extends GPUImageFilter {

    private Bitmap bitmap;
    private int[] over;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    int[] filter(int[] px) {
        if (bitmap == null) {
            return px;
        }
        // The second image is stretched over the whole first one.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        over = new int[width * height];
        scaled.getPixels(over, 0, width, 0, 0, width, height);
        return super.filter(px);
    }

    @Override
    void map(float[] c, int i) {
        int o = over[i];
        blend(c, new float[] {Color.red(o) / 255f, Color.green(o) / 255f, Color.blue(o) / 255f}, Color.alpha(o) / 255f);
    }

    /** Mixes colour o with opacity a into c in place. */
    abstract void blend(float[] c, float[] o, float a);
}
