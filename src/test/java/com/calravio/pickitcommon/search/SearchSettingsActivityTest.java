package com.calravio.pickitcommon.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchSettingsActivityTest {

    @Test
    public void choicesAreSavedAndReadBack() {
        ActivityController<SearchSettingsActivity> first = Robolectric.buildActivity(SearchSettingsActivity.class).setup();
        SearchSettingsActivity settings = first.get();
        assertTrue(settings.checkBoxGoogle.isChecked());
        settings.checkBoxGoogle.performClick();
        settings.checkBoxImgur.performClick();
        settings.checkBoxBaidu.performClick();
        first.pause().stop().destroy();

        SearchSettingsActivity reopened = Robolectric.buildActivity(SearchSettingsActivity.class).setup().get();
        assertFalse(SearchSettingsActivity.google);
        assertTrue(SearchSettingsActivity.imgur);
        assertFalse(reopened.checkBoxGoogle.isChecked());
        assertTrue(reopened.checkBoxBaidu.isChecked());
        assertFalse(reopened.checkBoxBing.isChecked());
    }
}
