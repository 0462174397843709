/*
 * Shows checkboxes that choose which image search sources are enabled, and stores the choices in a
 * private preferences file. onCreate loads the stored flags into the static fields through
 * readSettings and then copies them into the checkboxes. onPause writes the checkbox states back
 * to the file but does not update the statics, so the statics change only on the next readSettings
 * call.
 */
package com.calravio.pickitcommon.search;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;

public class SearchSettingsActivity extends PickitActivity implements View.OnClickListener {
	/**
	 * readSettings and onPause must use this same file name and the same keys for a choice to
	 * round-trip.
	 */
	public final static String searchSettingsFile = "search_settings";

	/**
	 * These flags are shared by the whole process. They hold these class defaults only until the
	 * first readSettings call.
	 */
	public static boolean google = false;
	public static boolean picasa = false;
	public static boolean duck = false;
	public static boolean flickr = false;
	public static boolean bing = false;
	public static boolean imgur = false;
	public static boolean baidu= false;

	ButtonWithText closeButton;
	ButtonWithText applyButton;
	ButtonWithText editButton;

	CheckBox checkBoxGoogle;
	CheckBox checkBoxPicasa;
	CheckBox checkBoxDuck;
	CheckBox checkBoxFlickr;
	CheckBox checkBoxBing;
	CheckBox checkBoxImgur;
	CheckBox checkBoxBaidu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_settings);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setText(getResources().getString(R.string.print));
		// The apply button is hidden and gets no listener, so only the close button reaches
		// onClick.
		applyButton.setVisibility(View.GONE);

		findViewById(R.id.textview_titlebar_text).setVisibility(View.GONE);

		// This must run before the checkboxes are set below, or they would show stale static
		// values.
		readSettings(this);

		checkBoxGoogle = (CheckBox) findViewById(R.id.checkbox_search_settings_google);
		checkBoxPicasa = (CheckBox) findViewById(R.id.checkbox_search_settings_picasa);
		checkBoxDuck = (CheckBox) findViewById(R.id.checkbox_search_settings_duck);
		checkBoxFlickr = (CheckBox) findViewById(R.id.checkbox_search_settings_flickr);
		checkBoxBing = (CheckBox) findViewById(R.id.checkbox_search_settings_bing);
		checkBoxImgur = (CheckBox) findViewById(R.id.checkbox_search_settings_imgur);
		checkBoxBaidu = (CheckBox) findViewById(R.id.checkbox_search_settings_baidu);
					
		checkBoxGoogle.setChecked(google);
		checkBoxPicasa.setChecked(picasa);
		checkBoxDuck.setChecked(duck);
		checkBoxFlickr.setChecked(flickr);
		checkBoxBing.setChecked(bing);
		checkBoxImgur.setChecked(imgur);
		checkBoxBaidu.setChecked(baidu);
	}

	/**
	 * With nothing stored, google reads as true and every other source reads as false, so a fresh
	 * install starts with google alone.
	 */
	static void readSettings(Activity activity) {
		SharedPreferences settings=activity.getSharedPreferences(
				searchSettingsFile, 
				Context.MODE_PRIVATE);

		google = settings.getBoolean("google", true);
		picasa =  settings.getBoolean("picasa", false);
		duck =  settings.getBoolean("duck", false);
		flickr =  settings.getBoolean("flickr", false);
		bing =  settings.getBoolean("bing", false);
		imgur =  settings.getBoolean("imgur", false);
		baidu = settings.getBoolean("baidu", false);
	}

	@Override
	protected void onPause() {
		SharedPreferences settings = getSharedPreferences(
				searchSettingsFile, 
				Context.MODE_PRIVATE);
		Editor e = settings.edit();

		e.putBoolean("google", checkBoxGoogle.isChecked());
		e.putBoolean("picasa", checkBoxPicasa.isChecked());
		e.putBoolean("duck", checkBoxDuck.isChecked());
		e.putBoolean("flickr", checkBoxFlickr.isChecked());
		e.putBoolean("bing", checkBoxBing.isChecked());	
		e.putBoolean("imgur", checkBoxImgur.isChecked());	
		e.putBoolean("baidu", checkBoxBaidu.isChecked());	
	
		// commit writes synchronously, before super.onPause runs.
		e.commit();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close) {
			// A BACK down and up pair is dispatched so that closing takes the same path as the
			// device back key.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
		}
	}
}
