/*
 * Shows a shared bitmap in a GPU-rendered preview and lets a seek bar change its saturation live.
 * When the user applies the change, the filtered image is rendered to a temporary file and that
 * file's path is returned to the caller. onCreate reads the source URI and wires up the views. The
 * first focus gain loads the bitmap on a worker thread and posts message 0; its handler sizes the
 * preview and puts the bitmap into it. The single filter instance moved by the seek bar is the one
 * the apply path renders with, so the saved file matches the last preview.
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
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class AdjustSaturationActivity extends PickitActivity implements ViewTreeObserver.OnPreDrawListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
	Uri originalUri;
	Bitmap originalBitmap;
	GPUImageView imageView;
	GPUImageSaturationFilter gpuFilter;
	TextView textViewValue;
	SeekBar seekBar;
	float progressValue;
	RelativeLayout textPinLayout;

	RelativeLayout progressBar = null;
	GPUImage tempGPUImage; String tempImagePath;
	
	/**
	 * Built on the main thread during construction, so handleMessage runs on the UI thread. It is
	 * the only place the loaded bitmap reaches the view and the loading overlay is hidden.
	 */
	Handler bitmapLoadFinishedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (imageView != null){
					imageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
					Utils.resizeViewAccodingToImage(AdjustSaturationActivity.this, imageView,
							originalUri);
					imageView.setImage(originalBitmap);
					imageView.setVisibility(View.VISIBLE);
				}
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Runs once saveToPictures reports completion. It drops the temporary GPUImage and finishes
	 * with RESULT_OK, returning the path chosen in onClick under TEMP_IMAGE_FILE_URI.
	 */
	GPUImage.OnPictureSavedListener pictureSavedListener = new GPUImage.OnPictureSavedListener() {
		@Override
		public void onPictureSaved(Uri uri) {
			
			tempGPUImage.deleteImage();
			tempGPUImage = null;
			// The view lets go of the bitmap before recycleSharedBitmap releases it.
			imageView.setImage((Bitmap)null);
			Utils.recycleSharedBitmap();
			Intent intent = new Intent();
			intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
			AdjustSaturationActivity.this.setResult(AdjustSaturationActivity.RESULT_OK,
					intent);
			finish();
			AdjustSaturationActivity.this.overridePendingTransition(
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
					// Runs on the new thread; the UI learns of the result only through the handler
					// message below.
					originalBitmap = Utils.getSharedBitmap(AdjustSaturationActivity.this, originalUri);
					bitmapLoadFinishedHandler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_adjust_saturation);
		Button closeButton = (Button) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		Button applyButton = (Button) findViewById(R.id.btn_titlebar_apply);
		applyButton.setOnClickListener(this);
		TextView headerTextView = (TextView) findViewById(R.id.textview_titlebar_text);
		headerTextView.setText(R.string.saturation);
		imageView = (GPUImageView) findViewById(R.id.imageview_adjust_saturation);
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.addOnPreDrawListener(this);

		textPinLayout = (RelativeLayout) findViewById(R.id.layoutSaturationPin);
		seekBar = (SeekBar) findViewById(R.id.seekBar_saturation);
		seekBar.setOnSeekBarChangeListener(this);
		textViewValue = (TextView) findViewById(R.id.txv_saturationValue);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Medium.ttf");
		textViewValue.setTypeface(font);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_adjust_saturation);
		
		// The source location is read from the same extra key that pictureSavedListener later
		// fills with the result path.
		if (getIntent() != null) {
			Intent intent = getIntent();
			originalUri = Uri.parse(intent			
					.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		}

		// Shared by onProgressChanged for the preview and by onClick for the saved render.
		gpuFilter = new GPUImageSaturationFilter();

	}

	/**
	 * Unregisters itself on the first call, so it fires only once; returning false cancels that
	 * single drawing pass.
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
		// Closing sets no result, so the caller receives the default canceled result. Unlike the
		// apply path, it does not show the loading overlay.
		if (i == R.id.btn_titlebar_close) {
			finish();
			AdjustSaturationActivity.this.overridePendingTransition(
					R.anim.slide_in_left, R.anim.slide_out_right);

		} else if (i == R.id.btn_titlebar_apply) {
			
			progressBar.setVisibility(View.VISIBLE);

			// run() is called directly instead of start(), so this body executes synchronously on
			// the UI thread before onClick returns.
			new Thread(new Runnable() {
				public void run() {

					tempGPUImage = new GPUImage(AdjustSaturationActivity.this);
					tempGPUImage.setImage(originalBitmap);
					tempGPUImage.setFilter(gpuFilter);
					
					try {						
						tempImagePath = Utils
								.getTempPreviewFilePath(AdjustSaturationActivity.this);
						// tempImagePath is assigned before the save so the listener can return it.
						// Exceptions from the lookup or the save are printed and not rethrown.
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
		// Scales the bar linearly onto 0..2. With a max of 100, progress 50 gives 1.0, which
		// leaves saturation unchanged, 0 gives 0.0 and 100 gives 2.0.
		progressValue = ((float) progress / seekBar.getMax()) * 2;
		// The label shows the raw progress with a percent sign, not the filter value.
		textViewValue.setText(String.valueOf(progress) + "%");
		gpuFilter.setSaturation(progressValue);
		// Setting the filter on the view again makes the preview redraw with the new saturation.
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

		// On ACTION_DOWN the pin is moved before it becomes visible, so it never flashes at its
		// previous spot.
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
		AdjustSaturationActivity.this.overridePendingTransition(
				R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
