/*
 * Shows a shared bitmap in a GPU-rendered preview and lets a seek bar change its contrast live.
 * When the user applies the change, the filtered image is rendered to a temporary file and that
 * file's path is returned to the caller. onCreate reads the source URI and wires up the views. The
 * first time the window gains focus, the bitmap is loaded off the UI thread and message 0 is
 * posted; its handler sizes the preview and puts the bitmap into it. Seek bar changes update one
 * shared filter instance, and the apply path reuses that instance, so the saved output matches the
 * last preview.
 */
package com.calravio.pickitcommon.preview.adjust;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.PickitActivity;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class AdjustContrastActivity extends PickitActivity implements ViewTreeObserver.OnPreDrawListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
	Uri originalUri;
	Bitmap originalBitmap;
	GPUImageView imageView;
	GPUImageContrastFilter gpuFilter;
	TextView textViewValue;
	SeekBar seekBar;
	float progressValue;
	RelativeLayout textPinLayout;
	RelativeLayout progressBar = null;
	GPUImage tempGPUImage;
	String tempImagePath;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread. It
	 * is the only place the loaded bitmap is put into the view and the loading overlay is hidden.
	 */
	Handler bitmapLoadFinishedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				
				if (imageView != null){
					imageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
					Utils.resizeViewAccodingToImage(AdjustContrastActivity.this, imageView,
							originalUri);
					imageView.setImage(originalBitmap);
					imageView.setVisibility(View.VISIBLE);
				}
				progressBar.setVisibility(View.GONE);
				
			}
		}
	};

	/**
	 * Runs once saveToPictures reports completion. It drops the temporary GPUImage and returns
	 * RESULT_OK with the path chosen in onClick, stored under TEMP_IMAGE_FILE_URI.
	 */
	GPUImage.OnPictureSavedListener pictureSavedListener = new GPUImage.OnPictureSavedListener() {
		@Override
		public void onPictureSaved(Uri uri) {
			
			tempGPUImage.deleteImage();
			tempGPUImage = null;
			// The preview is cleared before recycleSharedBitmap runs, so the view no longer holds
			// the bitmap being released.
			imageView.setImage((Bitmap)null);
			Utils.recycleSharedBitmap();
			Intent intent = new Intent();
			intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
			AdjustContrastActivity.this.setResult(AdjustContrastActivity.RESULT_OK,
					intent);
			finish();
			AdjustContrastActivity.this.overridePendingTransition(
					R.anim.slide_in_left, R.anim.slide_out_right);
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The null check limits loading to the period before a bitmap is set; later focus gains
		// reuse the loaded bitmap.
		if (hasFocus && originalBitmap == null) {
			new Thread(new Runnable() {
				public void run() {
					// Runs on the new thread; the result is handed to the UI thread only through
					// the handler message below.
					originalBitmap = Utils.getSharedBitmap(AdjustContrastActivity.this, originalUri);
					bitmapLoadFinishedHandler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_adjust_contrast);
		Button closeButton = (Button) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		Button applyButton = (Button) findViewById(R.id.btn_titlebar_apply);
		applyButton.setOnClickListener(this);
		TextView headerTextView = (TextView) findViewById(R.id.textview_titlebar_text);
		headerTextView.setText(R.string.contrast);
		imageView = (GPUImageView) findViewById(R.id.imageview_adjust_contrast);
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.addOnPreDrawListener(this);

		textPinLayout = (RelativeLayout) findViewById(R.id.layoutContrastPin);
		seekBar = (SeekBar) findViewById(R.id.seekBar_contrast);
		seekBar.setOnSeekBarChangeListener(this);
		textViewValue = (TextView) findViewById(R.id.txv_contrastValue);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Medium.ttf");
		textViewValue.setTypeface(font);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_adjust_contrast);

		// The source location arrives as a string extra under the same key that
		// pictureSavedListener uses for the result.
		if (getIntent() != null) {
			Intent intent = getIntent();
			originalUri = Uri.parse(intent
					.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		}

		// One filter instance is shared by the live preview in onProgressChanged and by the apply
		// path in onClick.
		gpuFilter = new GPUImageContrastFilter();
	}

	/**
	 * Removes itself on the first call, so it fires only once; returning false cancels that one
	 * drawing pass.
	 */
	@Override
	public boolean onPreDraw() {
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.removeOnPreDrawListener(this);

		return false;
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		// Closing sets no result, so the caller receives the default canceled result.
		if (i == R.id.btn_titlebar_close) {
			
			progressBar.setVisibility(View.VISIBLE);
			finish();
			AdjustContrastActivity.this.overridePendingTransition(
					R.anim.slide_in_left, R.anim.slide_out_right);

		} else if (i == R.id.btn_titlebar_apply) {
			
			progressBar.setVisibility(View.VISIBLE);

			// run() is called directly instead of start(), so this body executes synchronously on
			// the UI thread before onClick returns.
			new Thread(new Runnable() {
				public void run() {

					tempGPUImage = new GPUImage(AdjustContrastActivity.this);
					tempGPUImage.setImage(originalBitmap);
					tempGPUImage.setFilter(gpuFilter);

					try {
						tempImagePath = Utils
								.getTempPreviewFilePath(AdjustContrastActivity.this);
						// The empty first argument is passed unchanged, and tempImagePath is set
						// before the save so the listener can return it. Exceptions are printed
						// and not rethrown.
						tempGPUImage.saveToPictures("", tempImagePath,
								pictureSavedListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).run();

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Maps the bar linearly onto 0..2. With a max of 100, progress 50 gives 1.0, which leaves
		// contrast unchanged, and progress 100 gives 2.0.
		progressValue = ((float) progress / seekBar.getMax()) * 2;
		// The label shows the raw progress with a percent sign, not the filter value.
		textViewValue.setText(String.valueOf(progress) + "%");
		gpuFilter.setContrast(progressValue);
		// Setting the filter on the view again makes the preview re-render with the new contrast.
		imageView.setFilter(gpuFilter);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		textPinLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		textPinLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// On ACTION_DOWN the pin is positioned before it is made visible, so it does not appear at
		// its old place first.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ShowSeekValue((int) event.getX(), textViewValue.getTop());
			textPinLayout.setVisibility(View.VISIBLE);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			ShowSeekValue((int) event.getX(), textViewValue.getTop());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			textPinLayout.setVisibility(View.INVISIBLE);
		}

		// Returns false, so the touch is not consumed and the view still handles it normally.
		return false;
	}

	// Moves the value pin horizontally to follow the touch position
	private void ShowSeekValue(int touchX, int touchY) {
		if (progressValue != 0.0f && progressValue != 2.0f) {
			int thumbX = touchX - 40;
			if (thumbX > 0 && thumbX < seekBar.getWidth() - 40) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textPinLayout
						.getLayoutParams();
				lp.leftMargin = thumbX - 40;
				textPinLayout.setLayoutParams(lp);

			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Overrides the transition animation every time the activity pauses.
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back navigation uses the same slide animation as the close button.
		super.onBackPressed();
		AdjustContrastActivity.this.overridePendingTransition(
				R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
