// Stand-in for GPUImage 1.x's GPUImageView: the library draws on a GLSurfaceView, which cannot run
// on the JVM, so this FrameLayout shows the image filtered on the CPU (see GPUImageFilter) in an
// ImageView. Only the members the app calls.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class GPUImageView extends FrameLayout {

    private final ImageView view;
    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** CENTER_INSIDE fits the whole image in the view, CENTER_CROP fills the view. */
    public void setScaleType(GPUImage.ScaleType scaleType) {
        view.setScaleType(scaleType == GPUImage.ScaleType.CENTER_CROP ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    /** Shows bitmap through the current filter; null clears the view. */
    public void setImage(Bitmap bitmap) {
        image = bitmap;
        render();
    }

    /** Shows the image through filter, with the parameters it has now. */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        render();
    }

    private void render() {
        // This filters on the calling thread before returning, where the library hands rendering
        // to its GL thread and returns at once.
        view.setImageBitmap(image == null ? null : filter.apply(image));
    }
}
