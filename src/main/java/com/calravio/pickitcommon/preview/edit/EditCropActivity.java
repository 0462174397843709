package com.calravio.pickitcommon.preview.edit;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.commonui.ZoomableImageView;

/**
 * Crop: the view is the crop frame, and the user pans and pinches the photo under it; apply keeps
 * what is inside the frame.
 */
public class EditCropActivity extends ImageEditActivity {
	ZoomableImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.activity_edit_crop, R.string.edit_crop);
		imageView = (ZoomableImageView) findViewById(R.id.imageview_edit_crop);
	}

	@Override
	protected void onImageLoaded() {
		imageView.setImageBitmap(originalBitmap);
	}

	@Override
	protected Bitmap createResult() {
		// Maps the frame back from view to bitmap coordinates through the inverse zoom matrix.
		Matrix inverse = new Matrix();
		imageView.getMatrix().invert(inverse);
		RectF r = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
		inverse.mapRect(r);
		// Clips the frame to the bitmap; when they do not overlap at all, the photo is returned
		// unchanged.
		if (!r.intersect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight())) {
			return originalBitmap;
		}
		// Math.max(1, ...) is needed because createBitmap rejects a zero width or height, which
		// rounding a sliver under half a pixel would give.
		return Bitmap.createBitmap(originalBitmap, Math.round(r.left), Math.round(r.top),
				Math.max(1, Math.round(r.width())), Math.max(1, Math.round(r.height())));
	}
}
