/*
 * Lets the user adjust the brightness, contrast, saturation and sharpness of one image with
 * GPUImage filters, then hands back the path of the result file. The image named by the intent's
 * URI extra loads on a background thread once the window first gains focus, and a half-size copy
 * becomes the preview. Touching a slider makes its operation the live one: resetTempBitmap bakes
 * the other three filters into the preview copy, and the handler then shows that copy with only
 * the live filter attached, which onProgressChanged keeps updating. Apply runs all four filters
 * over the full-size bitmap, writes a PNG to a temp path and returns that path; close returns a
 * failure code.
 */
package com.calravio.pickitcommon.preview.adjust;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Acts as its own listener for clicks, slider changes and slider touches, and for the image view's
 * first pre-draw pass.
 */
public class AdjustActivity extends PickitActivity implements ViewTreeObserver.OnPreDrawListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, View.OnTouchListener

{

	/**
	 * One slider per operation; onProgressChanged maps each position to a filter value.
	 */
	SeekBar brightness, contrast, saturation, sharpen;
	TextView textViewValue;
	RelativeLayout textPinLayout;
	TextView header;
	GPUImageView imageView;
	/**
	 * Both hold the intent's URI; the reset button reloads the image from tempOriginalUri.
	 */
	Uri originalUri, tempOriginalUri;
	/**
	 * Full-size image; apply filters this one, while the preview works on the half-size scaled
	 * copy.
	 */
	Bitmap originalBitmap;
	/**
	 * Created anew for each bake or apply run, with its image and filter set one step at a time.
	 */
	GPUImage tempGPUImage;
	GPUImageBrightnessFilter gpuBrightnessFilter;
	GPUImageContrastFilter gpuContrastFilter;
	GPUImageSaturationFilter gpuSaturationFilter;
	GPUImageSharpenFilter gpuSharpenFilter;
	String tempImagePath;
	/**
	 * Codes for operationType; the bake and the handler both branch on them.
	 */
	private static final int OPERATION_ADJUST_BRIGHTNESS = 0;
	private static final int OPERATION_ADJUST_CONTRAST = 1;
	private static final int OPERATION_ADJUST_SATURATION = 2;
	private static final int OPERATION_ADJUST_SHARPNESS = 3;

	/**
	 * The operation whose slider is live; it starts at brightness, matching the header set in
	 * onCreate.
	 */
	int operationType = OPERATION_ADJUST_BRIGHTNESS;

	/** Last selected operation */
	int brightFlag = 0;
	/**
	 * A flag is 1 while its slider is the last one touched, so repeated touches on that slider
	 * skip the rebake. Touching another slider clears the other flags, and reset clears all of
	 * them.
	 */
	int contrastFlag = 0;
	int saturationFlag = 0;
	int sharpnessFlag = 0;

	/**
	 * Last mapped filter value; it is logged and checked by ShowSeekValue.
	 */
	float progressValue;
	RelativeLayout progressBar = null;

	ButtonWithText brightnessButton;
	ButtonWithText contrastButton;
	ButtonWithText saturationButton;
	ButtonWithText sharpnessButton;
	ImageView resetImage;

	/**
	 * The null check loads the image only on the first focus gain; later gains find originalBitmap
	 * already set.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && originalBitmap == null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					originalBitmap = Utils.getSharedBitmap(AdjustActivity.this, originalUri);
					if (originalBitmap == null) {
						// The photo could not be loaded: message 2 closes the activity.
						bitmapLoadFinishedHandler.sendEmptyMessage(2);
						return;
					}

					// Half size for the preview, e.g. 4000x3000 gives 2000x1500; integer division
					// drops the odd pixel of odd sizes.
					int w = originalBitmap.getWidth() / 2;
					int h = originalBitmap.getHeight() / 2;

					scaled = Bitmap.createScaledBitmap(originalBitmap, w, h, true);
					// Message 0 tells the handler to show the first preview.
					bitmapLoadFinishedHandler.sendEmptyMessage(0);

				}
			}).start();
		}
	}

	/**
	 * Wires the views and listeners and reads the image URI; the bitmap itself loads later, once
	 * the window has focus.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adjust_brightness);

		ButtonWithText btnClose = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		btnClose.setOnClickListener(this);
		ButtonWithText btnApply = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		btnApply.setOnClickListener(this);
		resetImage = (ImageView) findViewById(R.id.view_reset);

		brightnessButton = (ButtonWithText) findViewById(R.id.btn_adjust_brightness);
		contrastButton = (ButtonWithText) findViewById(R.id.btn_adjust_contrast);
		saturationButton = (ButtonWithText) findViewById(R.id.btn_adjust_saturation);
		sharpnessButton = (ButtonWithText) findViewById(R.id.btn_adjust_sharpen);

		// Each mode button consumes every touch by returning true, so it takes no taps; the
		// sliders choose the operation instead.
		brightnessButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}

		});

		contrastButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}

		});
		saturationButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});

		sharpnessButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}

		});

		resetImage.setOnClickListener(this);

		header = (TextView) findViewById(R.id.textview_titlebar_text);
		header.setText(R.string.brightness);

		imageView = (GPUImageView) findViewById(R.id.imageview_adjust_brightness);

		// This one-shot pre-draw listener is removed again in onPreDraw.
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.addOnPreDrawListener(this);

		textPinLayout = (RelativeLayout) findViewById(R.id.layoutBrightnessPin);

		brightness = (SeekBar) findViewById(R.id.seekBar_brightness);
		brightness.setOnSeekBarChangeListener(this);
		brightness.setOnTouchListener(this);
		contrast = (SeekBar) findViewById(R.id.seekBar_Contrast);
		contrast.setOnSeekBarChangeListener(this);
		contrast.setOnTouchListener(this);
		saturation = (SeekBar) findViewById(R.id.seekBar_Saturation);
		saturation.setOnSeekBarChangeListener(this);
		saturation.setOnTouchListener(this);
		sharpen = (SeekBar) findViewById(R.id.seekBar_Sharpen);
		sharpen.setOnSeekBarChangeListener(this);
		sharpen.setOnTouchListener(this);

		textViewValue = (TextView) findViewById(R.id.txv_brightnessValue);

		textViewValue.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_adjust_brightness);

		if (getIntent() != null) {
			Intent intent = getIntent();

			originalUri = Uri.parse(intent.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
			tempOriginalUri = originalUri;
		}

		// One filter object per operation lives for the whole activity, so values set by the
		// sliders carry into later bakes.
		tempGPUImage = new GPUImage(this);
		gpuBrightnessFilter = new GPUImageBrightnessFilter();
		gpuContrastFilter = new GPUImageContrastFilter();
		gpuSaturationFilter = new GPUImageSaturationFilter();
		gpuSharpenFilter = new GPUImageSharpenFilter();

	}

	/**
	 * Removes itself on the first call; returning false cancels that one drawing pass.
	 */
	@Override
	public boolean onPreDraw() {
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.removeOnPreDrawListener(this);

		return false;
	}

	/**
	 * scaled is the unfiltered half-size preview; tempBitmap is what the view shows and, after
	 * apply, the chained full-size result.
	 */
	Bitmap scaled = null, tempBitmap = null;
	/**
	 * Neutral starting values for the sliders; both the bake and apply read these.
	 */
	float currentBrightness = 0f;
	float currentContrast = 1.0f;
	float currentSaturation = 1.0f;
	float currentSharpness = 0f;

	/**
	 * Bakes every filter except the live one into a copy of scaled on a background thread, then
	 * sends message 1 so the handler shows it with the live filter attached. Meanwhile the view
	 * stays hidden and the progress layout shows.
	 */
	void resetTempBitmap() {
		progressBar.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		brightnessButton.setPushed(false);
		contrastButton.setPushed(false);
		sharpnessButton.setPushed(false);
		saturationButton.setPushed(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// Starts from the unfiltered copy every time, so no filter is applied twice;
					// e.g. with contrast live, brightness, saturation and sharpen are baked in and
					// contrast stays adjustable.
					tempBitmap = scaled;
					tempGPUImage = new GPUImage(AdjustActivity.this);
					if (operationType != OPERATION_ADJUST_BRIGHTNESS) {
						tempGPUImage.setImage(tempBitmap);
						tempGPUImage.setFilter(gpuBrightnessFilter);
						tempBitmap = tempGPUImage.getBitmapWithFilterApplied();
					}
					if (operationType != OPERATION_ADJUST_CONTRAST) {
						tempGPUImage.setImage(tempBitmap);
						tempGPUImage.setFilter(gpuContrastFilter);
						tempBitmap = tempGPUImage.getBitmapWithFilterApplied();
					}
					if (operationType != OPERATION_ADJUST_SATURATION) {
						tempGPUImage.setImage(tempBitmap);
						tempGPUImage.setFilter(gpuSaturationFilter);
						tempBitmap = tempGPUImage.getBitmapWithFilterApplied();
					}
					if (operationType != OPERATION_ADJUST_SHARPNESS) {
						tempGPUImage.setImage(tempBitmap);
						// sharpness is applied at a quarter of the selected value
						gpuSharpenFilter.setSharpness(currentSharpness / 4);
						tempGPUImage.setFilter(gpuSharpenFilter);
						tempBitmap = tempGPUImage.getBitmapWithFilterApplied();
					}
					// The filters get the stored values again; sharpness stays at the quarter that
					// apply uses, so the live preview shows what apply saves.
					gpuBrightnessFilter.setBrightness(currentBrightness);
					gpuContrastFilter.setContrast(currentContrast);
					gpuSaturationFilter.setSaturation(currentSaturation);
					gpuSharpenFilter.setSharpness(currentSharpness / 4);
					bitmapLoadFinishedHandler.sendEmptyMessage(1);

				} catch (Exception e) {
					e.printStackTrace();
					bitmapLoadFinishedHandler.sendEmptyMessage(2);

				} catch (Error e) {
					e.printStackTrace();
					bitmapLoadFinishedHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	/**
	 * Close returns ADJUST_OPERATION_FAIL, apply saves the full-size result, and reset puts the
	 * sliders and values back to neutral.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_titlebar_close) {

			progressBar.setVisibility(View.GONE);
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();
		} else if (v.getId() == R.id.btn_titlebar_apply) {
			progressBar.setVisibility(View.VISIBLE);
			Thread applyThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// The four filters get the stored values and then run as a chain over the
					// full-size originalBitmap, each output feeding the next step.
					gpuBrightnessFilter.setBrightness(currentBrightness);
					gpuContrastFilter.setContrast(currentContrast);
					gpuSaturationFilter.setSaturation(currentSaturation);
					gpuSharpenFilter.setSharpness(currentSharpness);
					tempGPUImage = new GPUImage(AdjustActivity.this);

					tempGPUImage.setImage(originalBitmap);
					tempGPUImage.setFilter(gpuBrightnessFilter);

					tempBitmap = tempGPUImage.getBitmapWithFilterApplied();

					tempGPUImage.setImage(tempBitmap);
					tempGPUImage.setFilter(gpuContrastFilter);
					tempBitmap = tempGPUImage.getBitmapWithFilterApplied();

					tempGPUImage.setImage(tempBitmap);
					tempGPUImage.setFilter(gpuSaturationFilter);
					tempBitmap = tempGPUImage.getBitmapWithFilterApplied();

					tempGPUImage.setImage(tempBitmap);
					// sharpness is applied at a quarter of the selected value
					gpuSharpenFilter.setSharpness(currentSharpness / 4);
					tempGPUImage.setFilter(gpuSharpenFilter);
					// Frees the half-size preview copy before the full-size save.
					scaled.recycle();

					try {
						tempImagePath = Utils.getTempPreviewFilePath(AdjustActivity.this);
						// Written to the temp path here (saveToPictures would write under the public
						// Pictures folder, taking the path as a file name there); the saved file's
						// path is sent back in pictureSavedListener, on the main thread.
						FileOutputStream fos = new FileOutputStream(tempImagePath);
						// Applying sharpen yields the final bitmap; PNG is lossless, so the
						// quality of 100 has no effect.
						tempGPUImage.getBitmapWithFilterApplied().compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pictureSavedListener.onPictureSaved(Uri.fromFile(new File(tempImagePath)));
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
						bitmapLoadFinishedHandler.sendEmptyMessage(2);
					}
				}

			});
			// The full-size work runs on its own thread, so the screen shows the progress meanwhile.
			applyThread.start();
		} else if (v.getId() == R.id.btn_adjust_brightness) {

		} else if (v.getId() == R.id.btn_adjust_contrast) {

		} else if (v.getId() == R.id.btn_adjust_saturation) {

		} else if (v.getId() == R.id.btn_adjust_sharpen) {

		} else if (v.getId() == R.id.view_reset) {
			// setProgress calls onProgressChanged with fromUser false, so only the label changes
			// there; the current values are reset below. With a max of 100, a position of 50 maps
			// back to brightness 0 and contrast and saturation 1.0.
			Log.e("hi", "in reset click");

			brightness.setProgress(50);
			sharpen.setProgress(50);
			saturation.setProgress(50);
			contrast.setProgress(50);
			brightFlag = 0;
			contrastFlag = 0;
			sharpnessFlag = 0;
			saturationFlag = 0;
			// Reloads the image on the main thread and halves it again; the copy goes into a
			// local, so the field scaled keeps the copy made at load.
			Bitmap originalBitm = Utils.getSharedBitmap(AdjustActivity.this, tempOriginalUri);

			int w = originalBitm.getWidth() / 2;
			int h = originalBitm.getHeight() / 2;

			Bitmap scaled = Bitmap.createScaledBitmap(originalBitm, w, h, true);

			// A fresh brightness filter at its default replaces the live one; the other filter
			// objects keep their last values.
			gpuBrightnessFilter = new GPUImageBrightnessFilter();

			imageView.setFilter(gpuBrightnessFilter);
			imageView.setImage(scaled);
			tempBitmap = scaled;

			currentBrightness = 0f;
			currentContrast = 1.0f;
			currentSaturation = 1.0f;
			currentSharpness = 0f;

			imageView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Runs on the main thread after apply writes the file. It frees the GPU image and bitmaps,
	 * then returns the temp path as a string under TEMP_IMAGE_FILE_URI with RESULT_OK; the uri
	 * argument is not read.
	 */
	GPUImage.OnPictureSavedListener pictureSavedListener = new GPUImage.OnPictureSavedListener() {

		@Override
		public void onPictureSaved(Uri uri) {

			tempGPUImage.deleteImage();
			tempGPUImage = null;
			imageView.setImage((Bitmap) null);

			tempBitmap.recycle();

			Utils.recycleSharedBitmap();
			Intent data = new Intent();
			data.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
			setResult(RESULT_OK, data);
			finish();

		}

	};

	/**
	 * The label updates on every change, but the value is mapped and applied only when the user
	 * drags. The mapped value goes both into the current field for later bakes and into the live
	 * filter. Brightness maps to -1..1, e.g. 75 of 100 gives (0.75 - 0.5) * 2 = 0.5.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		textViewValue.setText(String.valueOf(progress) + "%");
		if (fromUser) {

			if (operationType == OPERATION_ADJUST_BRIGHTNESS) {
				progressValue = ((float) progress / seekBar.getMax() - 0.5f) * 2;
				currentBrightness = progressValue;
				gpuBrightnessFilter.setBrightness(progressValue);

				imageView.setFilter(gpuBrightnessFilter);
			} else if (operationType == OPERATION_ADJUST_CONTRAST) {
				// Contrast and saturation map to 0..2, so the middle of the bar gives the neutral
				// 1.0, e.g. 50 of 100 gives 0.5 * 2 = 1.0.
				progressValue = ((float) progress / seekBar.getMax()) * 2;
				currentContrast = progressValue;
				gpuContrastFilter.setContrast(progressValue);

				imageView.setFilter(gpuContrastFilter);
			} else if (operationType == OPERATION_ADJUST_SATURATION) {
				progressValue = ((float) progress / seekBar.getMax()) * 2;
				currentSaturation = progressValue;
				gpuSaturationFilter.setSaturation(progressValue);

				imageView.setFilter(gpuSaturationFilter);
			} else if (operationType == OPERATION_ADJUST_SHARPNESS) {
				// Maps the bar to -4..4, e.g. 75 of 100 gives (0.75 - 0.5) * 8 = 2.0; the filter
				// gets a quarter of it, as apply does.
				progressValue = ((float) progress / seekBar.getMax() - 0.5f) * 8;
				currentSharpness = progressValue;
				gpuSharpenFilter.setSharpness(progressValue / 4);

				imageView.setFilter(gpuSharpenFilter);
			}
			Log.d("test", "" + progressValue);
		}

	}

	/**
	 * Show changing filter values
	 */
	private void ShowSeekValue(int x, int y) {
		if (progressValue != 1 && progressValue != -1) {
			int width = x - 40;
			if (width > 0 && width < brightness.getWidth() - 40) {
			}
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Created during construction on the main thread, so its messages run there: 0 shows the first
	 * preview, 1 shows a finished bake, and any other value finishes the activity.
	 */
	Handler bitmapLoadFinishedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (imageView != null) {
					imageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
					tempBitmap = scaled;
					imageView.setImage(tempBitmap);
					imageView.setVisibility(View.VISIBLE);
				}
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == 1) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImage(tempBitmap);

				// Gives -1 whatever the max, since a progress of 0 is used.
				progressValue = (0 / (float) brightness.getMax() - 0.5f) * 2;

				if (operationType == OPERATION_ADJUST_BRIGHTNESS) {
					imageView.setFilter(gpuBrightnessFilter);
					// Each seekPosition inverts its slider's mapping, e.g. brightness 0.5 with a
					// max of 100 gives (0.25 + 0.5) * 100 = 75.
					float seekPosition = (currentBrightness / 2f + 0.5f) * brightness.getMax();
				} else if (operationType == OPERATION_ADJUST_CONTRAST) {
					imageView.setFilter(gpuContrastFilter);
					float seekPosition = currentContrast / 2 * contrast.getMax();
				} else if (operationType == OPERATION_ADJUST_SATURATION) {
					imageView.setFilter(gpuSaturationFilter);
					float seekPosition = currentSaturation / 2 * saturation.getMax();
				} else if (operationType == OPERATION_ADJUST_SHARPNESS) {
					imageView.setFilter(gpuSharpenFilter);
					float seekPosition = (currentSharpness / 8f + 0.5f) * sharpen.getMax();
				}

				brightness.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.GONE);
				finish();
			}
		}

	};

	/**
	 * Switches the live operation when a different slider is touched, then shows the value pin
	 * while the finger is down. Returning false lets the slider still handle the drag itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v.getId() == R.id.seekBar_brightness) {

			contrastFlag = 0;
			sharpnessFlag = 0;
			saturationFlag = 0;
			// brightFlag starts at 0, so even the first touch on the default brightness slider
			// runs a bake.
			if (brightFlag == 0) {
				brightFlag = 1;
				operationType = OPERATION_ADJUST_BRIGHTNESS;
				resetTempBitmap();
				header.setText(R.string.brightness);
				Log.e("brightflag in if", "::" + brightFlag);

			}
		} else if (v.getId() == R.id.seekBar_Contrast) {
			brightFlag = 0;

			saturationFlag = 0;
			sharpnessFlag = 0;
			if (contrastFlag == 0) {
				operationType = OPERATION_ADJUST_CONTRAST;
				resetTempBitmap();
				header.setText(R.string.contrast);
				contrastFlag = 1;
			}

		} else if (v.getId() == R.id.seekBar_Saturation) {
			brightFlag = 0;
			contrastFlag = 0;

			sharpnessFlag = 0;
			if (saturationFlag == 0) {
				operationType = OPERATION_ADJUST_SATURATION;
				resetTempBitmap();
				header.setText(R.string.saturation);
				saturationFlag = 1;
			}

		} else if (v.getId() == R.id.seekBar_Sharpen) {
			brightFlag = 0;
			contrastFlag = 0;

			saturationFlag = 0;
			if (sharpnessFlag == 0) {
				operationType = OPERATION_ADJUST_SHARPNESS;
				resetTempBitmap();
				header.setText(R.string.sharpen);
				sharpnessFlag = 1;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ShowSeekValue((int) event.getX(), textViewValue.getTop());
			textPinLayout.setVisibility(View.VISIBLE);

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			ShowSeekValue((int) event.getX(), textViewValue.getTop());

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			textPinLayout.setVisibility(View.INVISIBLE);
		}
		return false;

	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Finishes without calling setResult, so the caller gets the default canceled result.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

}
