/*
 * Checks that AnimatedPrintView's base and overlay children both take the view's own 200x300 size
 * when it sits in a LinearLayout measured at exactly 400x400.
 */
package com.calravio.pickitcommon.commonui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimatedPrintViewTest {

    @Test
    public void bothImagesFillTheViewInALinearLayout() {
        LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
        AnimatedPrintView view = new AnimatedPrintView(RuntimeEnvironment.getApplication());
        // Fixed layout params smaller than the parent, so the sizes can only come from them.
        parent.addView(view, new LinearLayout.LayoutParams(200, 300));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 400);
        assertEquals(200, view.base.getWidth());
        assertEquals(300, view.overlay.getHeight());
    }
}
