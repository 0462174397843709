/*
 * Checks that SearchSettingsActivity keeps its checkbox choices across a destroy and a new
 * instance, both in its static flags and in the reopened checkboxes. It also checks that on an
 * xhdpi screen the close button's label text size equals the dimension resource in pixels.
 */
package com.calravio.pickitcommon.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calravio.pickitcommon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SearchSettingsActivityTest {

    @Test
    public void choicesAreSavedAndReadBack() {
        ActivityController<SearchSettingsActivity> first = Robolectric.buildActivity(SearchSettingsActivity.class).setup();
        SearchSettingsActivity settings = first.get();
        // Google starts checked, so one click turns it off.
        assertTrue(settings.checkBoxGoogle.isChecked());
        settings.checkBoxGoogle.performClick();
        settings.checkBoxImgur.performClick();
        settings.checkBoxBaidu.performClick();
        first.pause().stop().destroy();

        // A new instance reads the saved choices back. Bing was never clicked and stays off.
        SearchSettingsActivity reopened = Robolectric.buildActivity(SearchSettingsActivity.class).setup().get();
        assertFalse(SearchSettingsActivity.google);
        assertTrue(SearchSettingsActivity.imgur);
        assertFalse(reopened.checkBoxGoogle.isChecked());
        assertTrue(reopened.checkBoxBaidu.isChecked());
        assertFalse(reopened.checkBoxBing.isChecked());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void titleBarLabelIsItsSizeOnADenseScreen() {
        ActivityController<SearchSettingsActivity> controller = Robolectric.buildActivity(SearchSettingsActivity.class).setup();
        SearchSettingsActivity settings = controller.get();
        // getDimension already applies the screen density, so matching within half a pixel shows
        // that the density is applied once and not a second time.
        assertEquals(settings.getResources().getDimension(R.dimen.action_btn_font_size), ((TextView) settings.closeButton.getChildAt(1)).getTextSize(), 0.5f);
        controller.pause().stop().destroy();
    }
}
