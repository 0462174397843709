/*
 * Puts a movable TextView over the photo and, on apply, draws the same text into the bitmap. The
 * EditText, the font list and the colour picker each restyle that overlay through their listeners,
 * and touches on the image move it. createResult then reads the overlay's position, typeface,
 * colour and size back, so the drawn text matches what was on screen. The three tab buttons share
 * the base class click listener, and any click that is not a tab falls through to the title-bar
 * handling in ImageEditActivity.
 */
package com.calravio.pickitcommon.preview.decorate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.preview.edit.ImageEditActivity;

import java.util.ArrayList;

import afzkl.development.colorpickerview.view.ColorPickerView;
import afzkl.development.colorpickerview.view.ColorPickerView.OnColorChangedListener;

/**
 * Text on the photo: typed in the text tab, its font picked from the font list and its colour
 * from the colour picker (the popup_window_text bar that BrushActivity also uses), placed where
 * the photo is touched. Apply draws it into the photo.
 */
public class TextActivity extends ImageEditActivity implements View.OnTouchListener, TextWatcher,
		AdapterView.OnItemClickListener, OnColorChangedListener {
	/**
	 * Shows originalBitmap. Its image matrix, which maps bitmap pixels to view pixels, is what
	 * createResult inverts.
	 */
	ImageView imageView;
	TextView textView;
	EditText editText;
	ListView fontView;
	ColorPickerView colorPickerView;
	/**
	 * Row order must match what FontListAdapter shows, because onItemClick indexes this list by
	 * the clicked position.
	 */
	ArrayList<Font> fonts = new ArrayList<Font>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the layout, so every findViewById below depends on it having run
		// first. It also starts the background bitmap load.
		onCreate(savedInstanceState, R.layout.activity_decorate_text, R.string.decorate_text);
		imageView = (ImageView) findViewById(R.id.imageview_decorate_text);
		imageView.setOnTouchListener(this);
		textView = (TextView) findViewById(R.id.textview_decorate_text);
		editText = (EditText) findViewById(R.id.edittext_popup_window_text);
		editText.addTextChangedListener(this);
		fontView = (ListView) findViewById(R.id.listview_popup_window_fonts);
		colorPickerView = (ColorPickerView) findViewById(R.id.colorpicker_popup_window_text);
		colorPickerView.setOnColorChangedListener(this);
		// These tab buttons reach onClick below, which switches the panel through showTab.
		findViewById(R.id.btn_popup_window_text_text).setOnClickListener(this);
		findViewById(R.id.btn_popup_window_text_font).setOnClickListener(this);
		findViewById(R.id.btn_popup_window_text_color).setOnClickListener(this);

		fonts.add(new Font("Sans", Typeface.SANS_SERIF, Typeface.NORMAL));
		fonts.add(new Font("Sans Bold", Typeface.SANS_SERIF, Typeface.BOLD));
		fonts.add(new Font("Serif", Typeface.SERIF, Typeface.NORMAL));
		fonts.add(new Font("Roboto Light", Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"), Typeface.NORMAL));
		fonts.add(new Font("Roboto", Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"), Typeface.NORMAL));
		fontView.setAdapter(new FontListAdapter(this, fonts));
		fontView.setOnItemClickListener(this);
		// Starts on the text tab, so the EditText is the only panel visible.
		showTab(R.id.btn_popup_window_text_text);
	}

	/**
	 * Shows at most one of the three panels. An id matching no tab hides all three.
	 */
	void showTab(int id) {
		editText.setVisibility(id == R.id.btn_popup_window_text_text ? View.VISIBLE : View.GONE);
		fontView.setVisibility(id == R.id.btn_popup_window_text_font ? View.VISIBLE : View.GONE);
		colorPickerView.setVisibility(id == R.id.btn_popup_window_text_color ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onImageLoaded() {
		imageView.setImageBitmap(originalBitmap);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch coordinates are relative to imageView, so its left and top are added. Example:
		// left 20, top 50, touch (100, 300) and text height 40 give x 120 and y 310, so the text's
		// bottom-left corner sits at the finger. Returning true keeps the rest of the gesture, so
		// dragging moves the text.
		textView.setX(imageView.getLeft() + event.getX());
		textView.setY(imageView.getTop() + event.getY() - textView.getHeight());
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is used directly as an index, relying on the adapter rows being in the same
		// order as fonts.
		Font f = fonts.get(position);
		textView.setTypeface(f.typeface, f.style);
	}

	@Override
	public void onColorChanged(int newColor) {
		textView.setTextColor(newColor);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_popup_window_text_text || id == R.id.btn_popup_window_text_font
				|| id == R.id.btn_popup_window_text_color) {
			showTab(id);
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected Bitmap createResult() {
		// The text's baseline on screen, mapped into the bitmap through the inverse image matrix.
		Matrix inverse = new Matrix();
		// Inverting the image matrix maps view coordinates back to bitmap pixels.
		imageView.getImageMatrix().invert(inverse);
		// drawText takes y as the baseline, so the baseline offset is added to the view's top.
		// Both values are made relative to imageView before mapping.
		float[] p = { textView.getX() - imageView.getLeft(), textView.getY() - imageView.getTop() + textView.getBaseline() };
		inverse.mapPoints(p);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(textView.getTypeface());
		paint.setColor(textView.getCurrentTextColor());
		// mapRadius(1) gives the inverse scale. Example: a photo shown at half size has inverse
		// scale 2, so 30px screen text is drawn 60px tall in the bitmap.
		paint.setTextSize(textView.getTextSize() * inverse.mapRadius(1));
		// The text is drawn straight into originalBitmap, which is then the returned result.
		new Canvas(originalBitmap).drawText(textView.getText().toString(), p[0], p[1], paint);
		return originalBitmap;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Mirrors every edit into the overlay, so it always shows the current text.
		textView.setText(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
