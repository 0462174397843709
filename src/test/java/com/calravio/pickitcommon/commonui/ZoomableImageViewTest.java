/*
 * Checks that a pinch zoom on ZoomableImageView carries over to the print path. touch builds
 * multi-finger events. A two-finger spread zooms a red-and-blue picture three times. A second
 * view, built on a worker thread at twice the size, is then given the first view's matrix scaled
 * by 2 and drawn off-screen, and the red-blue edge must land where the zoom put it.
 */
package com.calravio.pickitcommon.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ZoomableImageViewTest {

    static void touch(View v, int action, float... xy) {
        // xy holds x,y pairs, one finger per pair with id equal to its index; an odd last value is
        // dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Every event has time 0, pressure 1 and the touchscreen source, and is dispatched through
        // the view as a real touch would be.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void pinchZoomIsWhatThePrintPathDraws() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Red left half, blue right half; covering the 100x100 view it shows x 50 to 150, the
        // red-blue edge in the middle.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(0, 0, 100, 100, red);
        ZoomableImageView view = new ZoomableImageView(c);
        view.setImageBitmap(photo);
        // Measured and laid out at exactly 100x100, so the picture is scaled to cover the view.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);

        // Two fingers around x 30 spread from 20 to 60 apart: three times about (30, 50), which
        // moves the edge to 30 + 3 * 20 = 90.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, 20, 50);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 20, 50, 40, 50);
        // The fingers go from 20 apart (20 and 40) to 60 apart (0 and 60), three times the
        // distance, with their midpoint staying at 30.
        touch(view, MotionEvent.ACTION_MOVE, 0, 50, 60, 50);
        touch(view, MotionEvent.ACTION_POINTER_UP | second, 0, 50, 60, 50);
        touch(view, MotionEvent.ACTION_UP, 0, 50);
        assertTrue(view.wasTouchedByuser());

        // PreviewActivity's print path, on a worker thread: a new view at the print size (here
        // twice the screen) takes the matrix scaled by 2 and is drawn off-screen.
        Bitmap print = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Runs on its own thread like the app's print path; get() waits for it and rethrows any
        // failure.
        FutureTask<Void> printPath = new FutureTask<>(() -> {
            RelativeLayout layout = new RelativeLayout(c);
            layout.layout(0, 0, 200, 200);
            ZoomableImageView iv = new ZoomableImageView(c);
            iv.measure(200, 200);
            iv.layout(0, 0, 200, 200);
            iv.setImageBitmap(photo);
            Matrix m = view.getMatrix();
            // The screen matrix is scaled by 2 for a print twice the screen's size.
            m.postScale(2, 2);
            iv.setMatrix(m);
            layout.addView(iv);
            layout.draw(new Canvas(print));
            return null;
        });
        new Thread(printPath).start();
        printPath.get();
        // The edge sits at 90 on screen, so at 180 on the print: x 160 is still red and x 195 is
        // blue.
        assertEquals(Color.RED, print.getPixel(160, 100));
        assertEquals(Color.BLUE, print.getPixel(195, 100));
    }
}
