package com.calravio.pickitcommon.commonui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose picture one finger pans and two fingers zoom. Its matrix maps the picture's
 * pixels onto the view: it starts by covering the view (or, with default scale 3, by fitting
 * inside it, centred) and is kept once the user moves the picture or a caller sets it.
 * Safe to create off the main thread: nothing in it needs a Looper.
 */
public class ZoomableImageView extends ImageView {
	public static final int DEFAULT_SCALE_COVER = 2;
	public static final int DEFAULT_SCALE_FIT_INSIDE = 3;

	public boolean wasTouchedByUser = false;
	int defaultScale = DEFAULT_SCALE_COVER;
	Matrix matrix = new Matrix();
	boolean keepMatrix = false;
	PointF last = new PointF();
	float lastDistance;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public boolean wasTouchedByuser() {
		return wasTouchedByUser;
	}

	/** DEFAULT_SCALE_FIT_INSIDE shows the whole picture; any other value covers the view. */
	public void setDefaultScale(int defaultScale) {
		this.defaultScale = defaultScale;
		// A matrix kept from the user or from setMatrix is left alone.
		if (!keepMatrix)
			resetMatrix();
	}

	/** A copy of the zoom matrix, from picture pixels to view pixels. */
	@Override
	public Matrix getMatrix() {
		// Changing the returned matrix does not move the picture.
		return new Matrix(matrix);
	}

	public void setMatrix(Matrix m) {
		matrix.set(m);
		// Later size changes keep this matrix until a new drawable is set.
		keepMatrix = true;
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new picture drops any zoom and starts from the default scale.
		keepMatrix = false;
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!keepMatrix)
			resetMatrix();
	}

	void resetMatrix() {
		Drawable d = getDrawable();
		// matrix is still null while ImageView's constructor sets a drawable from the attributes.
		if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		float sx = getWidth() / dw, sy = getHeight() / dh;
		// Example: a 1000x500 picture in a 500x500 view: covering gives scale 1 and offset -250,0;
		// fitting gives 0.5 and offset 0,125.
		float s = defaultScale == DEFAULT_SCALE_FIT_INSIDE ? Math.min(sx, sy) : Math.max(sx, sy);
		matrix.setScale(s, s);
		matrix.postTranslate((getWidth() - dw * s) / 2, (getHeight() - dh * s) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Pinch tracking starts from the first two fingers' midpoint and spread.
			last.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			lastDistance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Panning goes on from the finger that stays.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stays), event.getY(stays));
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX(), y = event.getY();
			if (event.getPointerCount() > 1) {
				x = (event.getX(0) + event.getX(1)) / 2;
				y = (event.getY(0) + event.getY(1)) / 2;
				float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
				if (lastDistance > 0 && distance > 0)
					matrix.postScale(distance / lastDistance, distance / lastDistance, last.x, last.y);
				lastDistance = distance;
			}
			matrix.postTranslate(x - last.x, y - last.y);
			last.set(x, y);
			wasTouchedByUser = true;
			keepMatrix = true;
			setImageMatrix(matrix);
			break;
		}
		// Always consumed, so every event of the gesture comes here.
		return true;
	}
}
