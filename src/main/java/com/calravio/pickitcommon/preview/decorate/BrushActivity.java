/*
 * Lets the user paint freehand strokes over a photo and save the merged picture as a PNG. The
 * photo loads on a worker thread. A transparent overlay bitmap is then created from the photo's
 * aspect ratio, with a long side of 1366. Touches are scaled into overlay coordinates, drawn live
 * onto the overlay and recorded as Stroke objects, so undo, redo and other changes can rebuild the
 * overlay by replaying the list. Background work reports back through a Handler using the MESSAGE_
 * constants, and the activity's monitor guards the stroke list and canvas between the UI and
 * redraw threads.
 */
package com.calravio.pickitcommon.preview.decorate;

import afzkl.development.colorpickerview.view.ColorPickerView;
import afzkl.development.colorpickerview.view.ColorPickerView.OnColorChangedListener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Listens to its own toolbar buttons and to touches on the overlay view; the popups it opens also
 * route button clicks and touch interception back to this activity.
 */
public class BrushActivity extends PickitActivity implements OnClickListener,
		OnTouchListener {

	/**
	 * Finished strokes in drawing order. Replay draws them first to last, so later strokes,
	 * erasers included, land on top of earlier ones. It is changed under the activity's lock in
	 * undo, redo and the synchronized touch_up.
	 */
	List<Stroke> strokes = new ArrayList<Stroke>();
	/**
	 * The stroke being drawn between ACTION_DOWN and ACTION_UP, null otherwise; a redraw replays
	 * it after the finished strokes.
	 */
	Stroke currentStroke;
	private ImageView editImageView;
	private ImageView canvasImageView;
	private Bitmap originalBitmap;
	/**
	 * Transparent ARGB_8888 overlay that strokes are drawn into; its size comes from idealWidth
	 * and idealHeight, not from the view or the photo.
	 */
	private Bitmap canvasBitmap;
	/**
	 * Draws into canvasBitmap; it stays null until MESSAGE_CANVAS_FINISHED_LOADING is handled.
	 */
	Canvas canvas;
	private Stack<Stroke> undoneStrokes = new Stack<Stroke>();
	/**
	 * Strokes taken off by undo, popped back by redo; any new touch on the overlay empties it.
	 */
	private Stack<Stroke> redoStrokes = new Stack<Stroke>();
	PopupWindow textPopupWindow;
	EditText editText = null;
	// tab buttons
	ImageButton textButton = null;
	ImageButton fontButton = null;
	ImageButton colorButton = null;
	RelativeLayout layoutPopupContent = null;
	ListView fontView = null;
	ColorPickerView colorPickerView;
	private ButtonWithText brush;
	private ButtonWithText eraser;
	private Button undo;
	private Button redo;
	private ButtonWithText brushSize;
	private ButtonWithText colorPicker;
	private ButtonWithText closeButton, applyButton;
	/**
	 * True while the eraser is active; new strokes then clear overlay pixels instead of painting
	 * them.
	 */
	private boolean isEraser = false;
	private boolean isFirstLaunch = true;
	/**
	 * Chosen in the brush-type popup; outline strokes are painted by renderPath as a colored ring
	 * with a cleared center.
	 */
	private boolean isOutlineBrush = false;
	/**
	 * Brush width in seekbar units, 0 to 100, before touch_down scales it to overlay pixels.
	 */
	private int strokeWidth = 30;
	/**
	 * Color for the next stroke; the color picker changes it, while strokes already made keep
	 * their own color.
	 */
	private int strokeColor = Color.WHITE;
	Paint currentPaint;
	Path currentPath;
	static final int MESSAGE_BITMAP_FINISHED_LOADING = 0;
	static final int MESSAGE_APPLY_SUCCESS = 1;
	static final int MESSAGE_APPLY_FAIL = 2;
	static final int MESSAGE_CLEAR_AND_REDRAW_FINISHED = 3;
	static final int MESSAGE_CANVAS_FINISHED_LOADING = 4;
	/**
	 * Overlay pixels per view pixel on each axis, set once the overlay exists; a touch's view
	 * coordinates are multiplied by these to land in canvasBitmap.
	 */
	float hScale, vScale;
	/**
	 * Working size of the overlay. Both values are reassigned from the photo's aspect ratio before
	 * the bitmap is created, with idealHeight's starting value used as the long side.
	 */
	private int idealWidth = 854;
	private int idealHeight = 1366;
	/**
	 * Path of the PNG written by applyResult, handed back to the caller in the result intent.
	 */
	String resultFile;
	/**
	 * 1 brush, 2 brush size, 3 color picker, 4 eraser; setSelected reads it to set the buttons'
	 * pushed state.
	 */
	int selectedTool = 0;
	/**
	 * Flips between 0 and 1 on each eraser click and decides whether that click turns the eraser
	 * on or off.
	 */
	int eraserToggle = 0;
	Uri originalUri;
	TextView brushSizeValue;
	RelativeLayout progressBar = null;
    /**
     * Holds whichever of the brush-type or brush-size popups is open; each popup's dismiss
     * listener sets it back to null.
     */
    PopupWindow popupWindow = null;
	ImageView brushSizeValueImage;
	private RelativeLayout brushSizePin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decorate_brush);
		((TextView) findViewById(R.id.textview_titlebar_text))
				.setText(R.string.brush);
		this.initViews();
		// The incoming image is named by a URI string in the TEMP_IMAGE_FILE_URI extra; the same
		// key carries the output path back in the result.
		if (getIntent() != null) {
			Intent intent = getIntent();
			originalUri = Uri.parse(intent
					.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The load starts on a focus change while no photo is loaded yet. It runs off the UI
		// thread and reports back through the handler.
		if (originalBitmap == null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						originalBitmap = Utils.getSharedBitmap(
								BrushActivity.this, originalUri);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
                    // This is sent even if loading failed. The handler then closes the screen when
                    // originalBitmap is null.
                    handler.sendEmptyMessage(MESSAGE_BITMAP_FINISHED_LOADING);
				}
			}).start();

		}
	}

	public void initViews() {
		editImageView = (ImageView) this.findViewById(R.id.editImage);
		canvasImageView = (ImageView) this.findViewById(R.id.canvasImage);
		brush = (ButtonWithText) this.findViewById(R.id.btn_brush);
		eraser = (ButtonWithText) this.findViewById(R.id.eraser);
		undo = (Button) this.findViewById(R.id.btn_brush_undo);
		redo = (Button) this.findViewById(R.id.btn_brush_redo);
		brushSize = (ButtonWithText) this.findViewById(R.id.brush_size);
		colorPicker = (ButtonWithText) this.findViewById(R.id.color_picker);
		// When the app name string equals one fixed value, ignoring case, the undo/redo row is
		// hidden; otherwise it is shown.
		if (getResources().getString(R.string.app_name)
				.equalsIgnoreCase("Samsung")) {
			((LinearLayout) this
					.findViewById(R.id.layout_brush_undoredo))
					.setVisibility(View.GONE);
			((LinearLayout) this
					.findViewById(R.id.layout_brush_undoredo))
					.setVisibility(View.GONE);
		} else {
			((LinearLayout) this
					.findViewById(R.id.layout_brush_undoredo))
					.setVisibility(View.VISIBLE);
			((LinearLayout) this
					.findViewById(R.id.layout_brush_undoredo))
					.setVisibility(View.VISIBLE);
		}
		closeButton = (ButtonWithText) this
				.findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		applyButton = (ButtonWithText) this
				.findViewById(R.id.btn_titlebar_apply);
		applyButton.setOnClickListener(this);
		brush.setOnClickListener(this);
		eraser.setOnClickListener(this);
		colorPicker.setOnClickListener(this);
		brushSize.setOnClickListener(this);
		undo.setOnClickListener(this);
		Utils.setPushPullBackgroundResourceForView(undo,
				R.drawable.undo_pull, R.drawable.undo_push);
		redo.setOnClickListener(this);
		Utils.setPushPullBackgroundResourceForView(redo,
				R.drawable.redo_pull, R.drawable.redo_push);
		// Drawing touches come only from the overlay view; onTouch maps them into canvasBitmap
		// coordinates.
		canvasImageView.setOnTouchListener(this);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_decorate_brush);
		brushSizePin = (RelativeLayout) findViewById(R.id.brushSizePin);
		brushSizeValue = (TextView) findViewById(R.id.brushSizeValue);
		brushSizeValueImage = (ImageView) findViewById(R.id.brushSizeValueImage);
		brushSizeValue.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Medium.ttf"));

	}

    /**
     * Updates the pushed state of the four tool buttons to match selectedTool. Choosing the brush
     * (selectedTool 1) also turns the eraser off.
     */
    void setSelected() {
        // On an eraser click, the eraser or the brush button shows pushed, depending on the
        // isEraser value onClick has just set.
        if (selectedTool == 4) {
            if (isEraser) {
                brush.setPushed(false);
                eraser.setPushed(true);
                brushSize.setPushed(false);
                colorPicker.setPushed(false);
            } else {

                brush.setPushed(true);
                eraser.setPushed(false);
                brushSize.setPushed(false);
                colorPicker.setPushed(false);
            }
        }
        if (selectedTool == 1) {
            brush.setPushed(true);
            brushSize.setPushed(false);
            eraser.setPushed(false);
            colorPicker.setPushed(false);
            isEraser = false;
        }

        if (selectedTool == 2) {
            brush.setPushed(false);
            brushSize.setPushed(true);
            eraser.setPushed(false);
            colorPicker.setPushed(false);
        }

        if (selectedTool == 3) {
            brush.setPushed(false);
            brushSize.setPushed(false);
            eraser.setPushed(false);
            colorPicker.setPushed(true);
        }
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_brush) {
			// The popup opens before selectedTool changes, so setSelected runs after the popup's
			// own brush.setPushed(true).
			showBrushTypePopup();
			selectedTool = 1;
			setSelected();
		} else if (id == R.id.brush_size) {
            showBrushSizePopup();
            selectedTool = 2;
            setSelected();
		} else if (id == R.id.color_picker) {
            showColorPicker();
            selectedTool = 3;
            setSelected();
		} else if (id == R.id.eraser) {
            // Each eraser click toggles: the first turns the eraser on, the next turns it off and
            // shows the brush button pushed instead.
            selectedTool = 4;
            if (eraserToggle == 0) {
                isEraser = true;
                setSelected();
                eraserToggle = 1;

            } else {
                isEraser = false;
                setSelected();
                eraserToggle = 0;
            }
            setSelected();
        }
        else if (id == R.id.btn_brush_undo) {
			// Undo acts only when a stroke exists; taking away the last one disables the undo
			// button.
			if (strokes.size() > 0) {
				if (strokes.size() == 1) {
					undo.setEnabled(false);
					undo.setBackgroundResource(R.drawable.undo_push);
				}
				Stroke stroke;
				// Changed under the lock a redraw holds, so it is never changed mid-redraw.
				synchronized (this) {
					stroke = strokes.remove(strokes.size() - 1);
				}
				// The removed stroke goes on redoStrokes so redo can put it back at the end of the
				// list. The overlay is then rebuilt from the remaining strokes, since pixels of a
				// drawn stroke cannot be taken back directly.
				undoneStrokes.push(stroke);
				redoStrokes.push(stroke);
				clearAndRedrawBitmap();
				if (!redo.isEnabled()) {
					redo.setEnabled(true);
					redo.setBackgroundResource(R.drawable.redo_pull);

				}
			}

		} else if (id == R.id.btn_brush_redo) {
			// Redo appends the most recently undone stroke. With strokes [A,B,C], two undos leave
			// [A] and a redo stack with B on top; redo gives [A,B], and a second redo gives
			// [A,B,C].
			if (!redoStrokes.isEmpty()) {
				if (redoStrokes.size() == 1) {
					redo.setEnabled(false);
					redo.setBackgroundResource(R.drawable.redo_push);
				}

				Stroke stroke = redoStrokes.pop();
				synchronized (this) {
					strokes.add(stroke);
				}
				clearAndRedrawBitmap();
				if (!undo.isEnabled()) {
					undo.setEnabled(true);
					undo.setBackgroundResource(R.drawable.undo_pull);
				}
			}

		} else if (id == R.id.btn_titlebar_apply) {

			applyResult();

		} else if (id == R.id.btn_titlebar_close) {

			// Close discards the strokes: the caller gets RESULT_CANCELED and no path.
			setResult(RESULT_CANCELED);
			finish();
		} else if (id == R.id.btn_brush_outline) {
            // Outline and solid clicks come from the brush-type popup's buttons, which register
            // this activity as their listener. Choosing one swaps the toolbar brush icon and
            // closes the popup through popupWindow.
            isOutlineBrush = true;
            brush.replacePushPull(
                    R.drawable.brush_outline_pull,
                    R.drawable.brush_outline_push);
            popupWindow.dismiss();
        } else if (id == R.id.btn_brush_solid) {
            isOutlineBrush = false;
            brush.replacePushPull(R.drawable.brush_btn_pull,
                    R.drawable.brush_btn_push);
            popupWindow.dismiss();
        }


	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v == canvasImageView) {

			// Any touch on the overlay counts as new drawing. Undo is enabled, and a non-empty
			// redo history is dropped, because redoing an older stroke after a new one would
			// reorder the drawing.
			if (!undo.isEnabled()) {
				undo.setEnabled(true);
				undo.setBackgroundResource(R.drawable.undo_pull);
			}
			if (!redoStrokes.isEmpty()) {
				redoStrokes.clear();
				redo.setEnabled(false);
				redo.setBackgroundResource(R.drawable.redo_push);
			}
			Log.d("test", " " + hScale + " " + vScale);
			// View coordinates become overlay pixels. For example, with idealWidth 1366 and a view
			// 683 pixels wide, hScale is 2, and a touch at x 100 lands at x 200.
			float touchX = event.getX() * hScale;
			float touchY = event.getY() * vScale;
			Log.d("test", "onTouch");
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touch_down(touchX, touchY);
				v.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(touchX, touchY);
				v.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				v.invalidate();
				break;
			// Returning true from ACTION_DOWN makes the view keep sending the rest of the gesture.
			// Other actions, such as a second pointer or a cancel, are left unhandled.
			default:
				return false;
			}
			return true;
		} else if (v == colorPickerView) {

			return true;
		} else {
			return false;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("test", "onResume");
		if (!isFirstLaunch) {
			isFirstLaunch = false;
			clearAndRedrawBitmap();
			canvasImageView.invalidate();
		}
	}

	private void showColorPicker() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The text-editing popup layout is reused with its text tools hidden, so only the color
        // picker shows.
        View layout = inflater.inflate(R.layout.popup_window_text, null);

		textPopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		textPopupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bottom_bar_bg));
		textPopupWindow.setOutsideTouchable(true);
		textPopupWindow.setTouchInterceptor(this);
		textPopupWindow.setTouchable(true);
		textPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);

		editText = (EditText) layout
				.findViewById(R.id.edittext_popup_window_text);
		layoutPopupContent = (RelativeLayout) layout
				.findViewById(R.id.layout_popup_window_content);
		textButton = (ImageButton) layout
				.findViewById(R.id.btn_popup_window_text_text);
		fontButton = (ImageButton) layout
				.findViewById(R.id.btn_popup_window_text_font);
		colorButton = (ImageButton) layout
				.findViewById(R.id.btn_popup_window_text_color);
		fontView = (ListView) layout
				.findViewById(R.id.listview_popup_window_fonts);
		colorPickerView = (ColorPickerView) layout
				.findViewById(R.id.colorpicker_popup_window_text);
		// only the color picker is shown
		editText.setVisibility(View.GONE);
		layoutPopupContent.setVisibility(View.VISIBLE);
		textButton.setVisibility(View.GONE);
		fontButton.setVisibility(View.GONE);
		colorButton.setVisibility(View.GONE);
		fontView.setVisibility(View.GONE);
		colorPickerView.setVisibility(View.VISIBLE);
		int editSize = (int) getResources().getDimension(
				R.dimen.decorate_text_edit_bar_size);
		int tabSize = (int) getResources().getDimension(R.dimen.btn_size);
		int totalSize = (int) getResources().getDimension(
				R.dimen.decorate_text_popupsize);
		// The popup's top edge is placed totalSize above the display's bottom. For example, a
		// popup size of 400, a tab size of 60 and an edit bar of 80 give 400 - 60 - 40 = 300.
		totalSize = totalSize - tabSize - editSize / 2;
		int height = getWindowManager().getDefaultDisplay().getHeight();
		textPopupWindow.showAtLocation(layout, Gravity.TOP, 0, height
				- totalSize);
		colorPickerView
				.setOnColorChangedListener(new OnColorChangedListener() {

					@Override
					public void onColorChanged(int newColor) {
						// Only the color for later strokes changes; nothing is redrawn here.
						strokeColor = newColor;

					}
				});

		textPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Rebuilds the overlay when the picker closes.
				clearAndRedrawBitmap();
			}
		});

	}

	/**
	 * Starts a stroke by copying the current width, color, outline and eraser settings into it, so
	 * later setting changes leave this stroke alone, then records its first point.
	 */
	private synchronized void touch_down(float tX, float tY) {
		currentStroke = new Stroke();
		// The width is scaled by the larger axis factor. Width 30 with hScale 2 and vScale 1.9
		// stores 60 pixels, so the line keeps the chosen size on screen.
		currentStroke.strokeWidth = (int) (strokeWidth * (hScale > vScale ? hScale
				: vScale));
		currentStroke.isOutline = isOutlineBrush;
		currentStroke.isEraser = (isEraser);
		if (isEraser)
			currentStroke.strokeColor = Color.TRANSPARENT;
		else
			currentStroke.strokeColor = strokeColor;
		PointF p = new PointF(tX, tY);
		currentStroke.points.add(p);
		currentPath = new Path();
		currentPaint = createPaint(currentStroke.strokeWidth, currentStroke.strokeColor);
		currentPath.moveTo(p.x, p.y);
		// A zero-length segment with a round cap draws a dot, so a tap without movement still
		// leaves a mark.
		currentPath.lineTo(p.x, p.y);
		// Outline paint goes through renderPath. Erasers draw in CLEAR mode, which resets the
		// covered overlay pixels to transparent. A solid brush draws directly.
		if (isOutlineBrush) {
			if (isEraser) {
				currentPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
				// The eraser uses the stored stroke width, as replay does.
				currentPaint.setStrokeWidth(currentStroke.strokeWidth);
				canvas.drawPath(currentPath, currentPaint);
			} else {
				renderPath(currentPath, canvas, currentStroke);
			}
		} else {
			if (isEraser) {
				currentPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
				currentPaint.setStrokeWidth(currentStroke.strokeWidth);
				canvas.drawPath(currentPath, currentPaint);
			} else {
				canvas.drawPath(currentPath, currentPaint);
			}
		}

	}

	/**
	 * Extends currentPath from the last recorded point to the new one and redraws the whole path
	 * so far. Because the path keeps every segment, an outline stroke's clear pass runs over the
	 * full stroke each time, and crossing segments merge into one outline.
	 */
	private synchronized void touch_move(float tX, float tY) {
		PointF p = new PointF(tX, tY);
		// Assumes touch_down has already run. currentStroke then holds at least one point.
		PointF lastPoint = currentStroke.points.get(currentStroke.points.size() - 1);
		currentPath.moveTo(lastPoint.x, lastPoint.y);
		currentPath.lineTo(p.x, p.y);
		if (isOutlineBrush) {
			if (isEraser) {
				currentPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
				currentPaint.setStrokeWidth(currentStroke.strokeWidth);
				canvas.drawPath(currentPath, currentPaint);
			} else {
				renderPath(currentPath, canvas, currentStroke);
			}
		} else {
			if (isEraser) {
				currentPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
				currentPaint.setStrokeWidth(currentStroke.strokeWidth);
				canvas.drawPath(currentPath, currentPaint);
			} else {
				canvas.drawPath(currentPath, currentPaint);
			}
		}
		// The point is stored after drawing, so lastPoint above is always the previous sample.
		if (currentStroke != null)
			currentStroke.points.add(new PointF(tX, tY));

	}

	/**
	 * Moving the stroke into the list and clearing currentStroke both happen under the lock. A
	 * concurrent redraw therefore sees the stroke once, either as the current stroke or in the
	 * list.
	 */
	private synchronized void touch_up() {
		strokes.add(currentStroke);
		if (undo.getVisibility() == View.GONE)
			undo.setVisibility(View.VISIBLE);
		currentStroke = null;
	}

	/**
	 * Every stroke paint is round-capped and round-joined, so joined segments and single dots show
	 * no gaps or sharp corners.
	 */
	private Paint createPaint(int width, int color) {
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(width);
		strokePaint.setColor(color);
		return strokePaint;

	}

	/**
	 * Rebuilds the overlay on a worker thread. The canvas view is disabled until the handler gets
	 * MESSAGE_CLEAR_AND_REDRAW_FINISHED, so no touches land mid-redraw. The redraw holds the
	 * activity's lock, as undo, redo and the touch methods do, so none of them changes the list
	 * or draws on the canvas while another redraw runs.
	 */
	public void clearAndRedrawBitmap() {
        canvasImageView.setEnabled(false);

		new Thread(new Runnable() {
			public void run() {
				synchronized (BrushActivity.this) {
					// eraseColor resets every overlay pixel to transparent before the replay.
					canvasBitmap.eraseColor(Color.TRANSPARENT);
					if (strokes != null) {
						for (Stroke stroke : strokes) {
							drawStroke(stroke);
						}
					}
					// The stroke in progress is drawn last, so it stays on top as it did while
					// being drawn live.
					if (currentStroke != null)
						drawStroke(currentStroke);
				}
				handler.sendEmptyMessage(MESSAGE_CLEAR_AND_REDRAW_FINISHED);
			}
		}).start();
	}

	/**
	 * Replays one stroke onto canvas the way the touch methods drew it. The path grows one point
	 * at a time and is redrawn after each point, so outline and eraser strokes end with the same
	 * pixels they had live. A stroke with no points draws nothing.
	 */
	public void drawStroke(Stroke stroke) {
		Paint paint = createPaint(stroke.getStrokeWidth(),
				stroke.getStrokeColor());
		Path path = new Path();
		boolean firstPoint = true;
		for (PointF point : stroke.getPoints()) {

			// The first point gets a zero-length segment, as in touch_down, so a one-point stroke
			// replays as a dot.
			if (firstPoint) {
				firstPoint = false;
				path.moveTo(point.x, point.y);
				path.lineTo(point.x, point.y);
				if (stroke.isOutline) {
					if (stroke.isEraser) {
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
						canvas.drawPath(path, paint);
					} else {
						renderPath(path, canvas, stroke);
					}
				} else {
					if (stroke.isEraser) {
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
						canvas.drawPath(path, paint);
					} else {
						canvas.drawPath(path, paint);
					}
				}
			} else {
				path.lineTo(point.x, point.y);
				if (stroke.isOutline) {
					if (stroke.isEraser) {
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
						canvas.drawPath(path, paint);
					} else {
						renderPath(path, canvas, stroke);
					}
				} else {
					if (stroke.isEraser) {
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
						canvas.drawPath(path, paint);
					} else {
						canvas.drawPath(path, paint);
					}
				}
			}

		}

	}

	/**
	 * Draws an outline stroke in two passes with the shared currentPaint: the full-width path in
	 * the stroke's color, then the same path at the width divided by 1.7 in CLEAR mode, which
	 * empties the middle. A width of 60 clears a core of about 35 pixels and leaves a ring about
	 * 12 pixels wide on each side. Each call resets width, color and transfer mode first, so the
	 * CLEAR state left by the previous call does not carry over.
	 */
	private void renderPath(Path path, Canvas c, Stroke stroke) {
		currentPaint.setStrokeWidth(stroke.strokeWidth);
		currentPaint.setColor(stroke.strokeColor);
		currentPaint.setXfermode(null);
		c.drawPath(path, currentPaint);
		currentPaint.setStrokeWidth(stroke.strokeWidth / 1.7f);
		currentPaint.setColor(Color.TRANSPARENT);
		currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		c.drawPath(path, currentPaint);
	}

	/**
	 * One recorded stroke for replay: its sampled points in overlay coordinates and the settings
	 * copied at touch_down. touch_down overwrites the default width and color for every stroke it
	 * creates.
	 */
	class Stroke {
		List<PointF> points = new ArrayList<PointF>();
		int strokeWidth = 30;
		int strokeColor = Color.RED;
		boolean isOutline = false;
		boolean isEraser = false;

		public List<PointF> getPoints() {
			return points;
		}

		public void setPoints(List<PointF> points) {
			this.points = points;
		}

		public int getStrokeWidth() {
			return strokeWidth;
		}

		public void setStrokeWidth(int strokeWidth) {
			this.strokeWidth = strokeWidth;
		}

		public int getStrokeColor() {
			return strokeColor;
		}

		public void setStrokeColor(int strokeColor) {
			this.strokeColor = strokeColor;
		}
	}

	/**
	 * Handles the messages sent by the background loading, redraw and apply work
	 **/
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_BITMAP_FINISHED_LOADING) {
				// A photo that could not be loaded closes the screen, as the close button does.
				if (originalBitmap == null) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				// Both views are sized to the photo's proportions before the overlay is made;
				// hScale and vScale are later derived from the overlay view's size.
				Utils.resizeViewAccodingToImage(BrushActivity.this,
						editImageView, originalBitmap.getWidth(),
						originalBitmap.getHeight());
				Utils.resizeViewAccodingToImage(BrushActivity.this,
						canvasImageView, originalBitmap.getWidth(),
						originalBitmap.getHeight());
				new Thread(new Runnable() {
					public void run() {
						try {
                            //calculate the proper size to create temporary bitmap based on input bitmap size
							if (originalBitmap.getWidth() > originalBitmap
									.getHeight()) {
								float scale = (float) originalBitmap.getWidth()
										/ originalBitmap.getHeight();
								idealWidth = idealHeight;
								idealHeight = (int) (idealWidth / scale);
							} else {
                                float scale = (float) originalBitmap.getHeight()
										/ originalBitmap.getWidth();
                                idealWidth = (int) (idealHeight / scale);
							}
							canvasBitmap = Bitmap.createBitmap(idealWidth,
									idealHeight, Config.ARGB_8888);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
                        // This message is sent even when creating the bitmap threw.
                        handler.sendEmptyMessage(MESSAGE_CANVAS_FINISHED_LOADING);
					}
				}).start();
			} else if (msg.what == MESSAGE_CANVAS_FINISHED_LOADING) {
				canvasImageView.setImageBitmap(canvasBitmap);
				// Binds the drawing canvas to the new overlay; the touch and redraw methods draw
				// through it from here on.
				canvas = new Canvas(canvasBitmap);
                //both ImageViews have been sized to the image, now we can calculate the scale
				if (editImageView != null) {
					editImageView.setImageBitmap(originalBitmap);
					progressBar.setVisibility(View.GONE);
				}
				// With a 1366-pixel overlay width and a 683-pixel view width, hScale is 2.
				hScale = (float) idealWidth / canvasImageView.getWidth();
				vScale = (float) idealHeight / canvasImageView.getHeight();

			} else if (msg.what == MESSAGE_APPLY_SUCCESS) {

				// Both views drop their bitmaps before recycling, so neither draws a recycled
				// bitmap. The result path goes back under the same extra key the input URI came in
				// on.
				setResult(RESULT_OK);
				canvasImageView.setImageBitmap(null);
				editImageView.setImageDrawable(null);
				canvasBitmap.recycle();
			    Utils.recycleSharedBitmap();
				Intent intent = new Intent();
				intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
				setResult(RESULT_OK, intent);
				finish();

			} else if (msg.what == MESSAGE_APPLY_FAIL) {

				// On failure the caller gets RESULT_CANCELED, and a short toast is shown before
				// the screen closes.
				setResult(RESULT_CANCELED);
				canvasImageView.setImageBitmap(null);
				canvasBitmap.recycle();
				Toast.makeText(BrushActivity.this, "Error: failed to apply",
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == MESSAGE_CLEAR_AND_REDRAW_FINISHED) {
                // Re-enables drawing once the redraw thread has finished.
                canvasImageView.setEnabled(true);
			}
		}

	};

	/**
	 * Merges the overlay into the photo on a worker thread, writes the result to a temporary file
	 * and reports success or failure to the handler.
	 */
	void applyResult() {
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				try {
                    //draw canvas bitmap on top of input bitmap, that's where the final result is rendered
					Canvas c = new Canvas(originalBitmap);
					// A detached ImageView laid out at the photo's size with FIT_XY stretches the
					// overlay over it; a 1366x683 overlay is drawn at 2000x1000 onto a 2000x1000
					// photo. The drawing goes into originalBitmap itself, so the loaded photo
					// changes in memory.
					ImageView imageView = new ImageView(BrushActivity.this);
					imageView.measure(originalBitmap.getWidth(),
							originalBitmap.getHeight());
					imageView.layout(0, 0, originalBitmap.getWidth(),
							originalBitmap.getHeight());
					imageView.setScaleType(ScaleType.FIT_XY);
					imageView.setImageBitmap(canvasBitmap);
					imageView.draw(c);
					resultFile = Utils.getTempPreviewFilePath(BrushActivity.this);
					FileOutputStream fos = new FileOutputStream(resultFile);
					// PNG is lossless, so the quality argument does not change the output.
					originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					handler.sendEmptyMessage(MESSAGE_APPLY_SUCCESS);
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MESSAGE_APPLY_FAIL);
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// Back uses the default handling; no result is set here, so the caller sees the activity's
		// default result.
		super.onBackPressed();
		return;
	}
	
	/**
	 * Opens a bottom popup offering outline and solid brushes, with the button matching
	 * isOutlineBrush shown pushed. Its buttons send clicks to onClick, which records the choice
	 * and dismisses the popup.
	 */
	public void showBrushTypePopup() {
	    	
	    	
	    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View layout = inflater.inflate(R.layout.popup_window_brushstyle, null);
	        layout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	       int  popUpHeight =  (int) getResources().getDimension(R.dimen.bottom_bar_size);
	        popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, popUpHeight, true);
	        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
	        popupWindow.setOutsideTouchable(true);
	        popupWindow.setTouchInterceptor(this);
	        popupWindow.setTouchable(true);
	        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
	        // With Gravity.BOTTOM, the y offset popUpHeight lifts the popup by its own height
	        // above the bottom edge.
	        popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0,
					popUpHeight);
	        brush.setPushed(true);
	        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					    // Clearing the field lets the next popup take its place; onClick dismisses
					    // through this field.
					    popupWindow = null;
						
				}
	        	
	        });
			layout.findViewById(R.id.btn_brush_outline).setOnClickListener(this);
			layout.findViewById(R.id.btn_brush_solid).setOnClickListener(this);
			if(isOutlineBrush)
				((ButtonWithText) layout
						.findViewById(R.id.btn_brush_outline)).setPushed(true);
			else
					((ButtonWithText) layout
					.findViewById(R.id.btn_brush_solid)).setPushed(true);	
	 }
		
    /**
     * Opens a bottom popup with a seekbar that sets the brush width and shows a preview pin while
     * dragging.
     */
    public void showBrushSizePopup() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_window_brushsize, null);
        layout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int popUpHeight = (int) getResources().getDimension(R.dimen.bottom_bar_size);
        popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, popUpHeight, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(this);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0,
                popUpHeight);
        brush.setPushed(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                popupWindow = null;

            }
        });

        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.brushSizeSeekbar);
        // The seekbar is inflated fresh on each opening. A bar still at 0 is given the current
        // strokeWidth and a range of 0 to 100.
        if (seekBar.getProgress() == 0) {
            seekBar.setProgress(strokeWidth);
            seekBar.setMax(100);
        }

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                brushSizePin.setVisibility(View.GONE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                brushSizePin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only changes made by the user set strokeWidth; the label and preview image
                // follow every change.
                if (fromUser) {
                    strokeWidth = progress;
                }
                brushSizeValue.setText("" + progress + "%");

                // round to the nearest multiple of 5 to pick the preview drawable
                int percentage = (int) ((progress + 0.5f) / 5f);

                // Progress 37 gives 37.5 / 5 = 7.5, cast to 7, then times 5 gives 35. Progress 38
                // also gives 35, and 40 gives 40.
                percentage *= 5;

                if (percentage < 0)
                    percentage = 0;
                else if (percentage > 100)
                    percentage = 100;

                // The preview drawable is looked up by name, from brush_0 to brush_100 in steps of
                // 5.
                int id = getResources().getIdentifier("brush_" + percentage,
                        "drawable", BrushActivity.this.getPackageName());
                brushSizeValueImage.setImageResource(id);
            }
        });
    }
}
