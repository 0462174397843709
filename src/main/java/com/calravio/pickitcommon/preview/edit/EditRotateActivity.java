/*
 * Keeps a cumulative angle that the left and right buttons change. Both the preview and the
 * applied result come from createResult rotating originalBitmap by that angle.
 */
package com.calravio.pickitcommon.preview.edit;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calravio.pickitcommon.R;

/**
 * Turns the photo in 90-degree steps; apply writes the turned photo.
 */
public class EditRotateActivity extends ImageEditActivity {
	ImageView imageView;
	/**
	 * Always one of 0, 90, 180 or 270.
	 */
	int angle = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.activity_edit_rotate, R.string.edit_rotate);
		imageView = (ImageView) findViewById(R.id.imageview_edit_rotate);
		findViewById(R.id.btn_rotate_left).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
	}

	@Override
	protected void onImageLoaded() {
		// The preview is rebuilt from the unrotated original each time, so turns never stack up.
		imageView.setImageBitmap(createResult());
	}

	@Override
	protected Bitmap createResult() {
		Matrix m = new Matrix();
		m.postRotate(angle);
		// At 90 or 270 degrees the returned bitmap has width and height swapped.
		return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_rotate_left || id == R.id.btn_rotate_right) {
			// A left turn adds 270, which equals -90 mod 360. Example: 0 becomes 270, and a right
			// turn then brings it back to 0.
			angle = (angle + (id == R.id.btn_rotate_right ? 90 : 270)) % 360;
			// Before the load finishes, only the angle changes. The loader's later onImageLoaded
			// call picks it up.
			if (originalBitmap != null) {
				onImageLoaded();
			}
		} else {
			super.onClick(v);
		}
	}
}
