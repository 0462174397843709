// Stand-in for afzkl's ColorPickerView (Android-ColorPickerPreview): the registries reached here do
// not serve it, so this is a plain View written from the app's calls. It shows every hue across its
// width, from white at the top through the full colours in the middle to black at the bottom; a
// touch picks the colour under the finger and tells the listener. Only the members the app calls.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private OnColorChangedListener listener;
    private Bitmap palette;
    private float pickX = -1, pickY = -1;
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(3);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** The colour at (x, y) of a w by h view. */
    private static int colorAt(float x, float y, int w, int h) {
        // One panel holds hue across the width and lightness down it; afzkl's view instead picks
        // hue on a separate bar beside a saturation/value square.
        float f = Math.max(0f, Math.min(1f, y / h));
        float[] hsv = {360f * Math.max(0f, Math.min(1f, x / w)) % 360f, Math.min(1f, 2 * f), Math.min(1f, 2 - 2 * f)};
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = colorAt(i % w, i / w, w, h);
        }
        palette = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (palette != null) {
            canvas.drawBitmap(palette, 0, 0, null);
        }
        if (pickX >= 0) {
            marker.setColor(pickY < getHeight() / 2f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(pickX, pickY, 12, marker);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        pickX = Math.max(0, Math.min(getWidth() - 1, event.getX()));
        pickY = Math.max(0, Math.min(getHeight() - 1, event.getY()));
        invalidate();
        if (listener != null) {
            listener.onColorChanged(colorAt(pickX, pickY, getWidth(), getHeight()));
        }
        return true;
    }
}
