/*
 * Text view that refits its text size on each layout after a change of bounds or text. fitText
 * lays the text out with a copy of its paint at sizes one pixel apart, from the size given at
 * construction downwards, and keeps the first that fits the lines and space. It stops at
 * MIN_TEXT_SIZE sp converted to pixels.
 */
package com.calravio.pickitcommon.commonui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to MIN_TEXT_SIZE sp, until the
 * text fits its width and height (its height only when that is not wrap_content) within its
 * maximum lines.
 */
public class AutoResizeTextView extends TextView {
	static final float MIN_TEXT_SIZE = 8;

	/**
	 * The starting size in pixels; it is not changed by fitText, so a later, shorter text can grow
	 * back to it.
	 */
	float maxTextSize;
	boolean needsResize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// requestLayout makes onLayout run again, and the flag makes it refit even when the bounds
		// stay the same.
		needsResize = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed || needsResize) {
			// Cleared first, because the setTextSize in fitText lays out again; that pass refits
			// only if the bounds changed.
			needsResize = false;
			// The room for text is the view's size less the compound paddings, which include any
			// drawables beside the text.
			fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
		}
	}

	void fitText(int width, int height) {
		if (width <= 0 || getText().length() == 0)
			return;
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Without layout params the height is taken as bounded.
		boolean boundedHeight = lp == null || lp.height != ViewGroup.LayoutParams.WRAP_CONTENT;
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// If no size fits, the loop ends at or below min and the size is clamped up to it. For min
		// 16.5 px, tries 40, 39, down to 17, ends at 16, and 16.5 is set.
		for (; size > min; size--) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
					getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
			// A single line is measured unwrapped, since the layout would wrap it over several
			// lines.
			boolean widthFits = getMaxLines() != 1 || paint.measureText(getText().toString()) <= width;
			// A max lines value below 1 is taken as no line limit.
			if (widthFits && (getMaxLines() < 1 || layout.getLineCount() <= getMaxLines())
					&& (!boundedHeight || layout.getHeight() <= height))
				break;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, min));
	}
}
