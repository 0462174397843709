package com.pelratia.gallery.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView as tall as it is wide (as wide as it is tall where the width is left open).
 */
public class SquareImageView extends ImageView {
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is used for both sides. When the width is unconstrained, the height spec
		// is used instead, so the side follows the height.
		int spec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? heightMeasureSpec : widthMeasureSpec;
		super.onMeasure(spec, spec);
	}
}
