/*
 * Shows a sharpen preview of the image whose URI arrives in the launching intent and returns the
 * path of a sharpened copy. When the window first gains focus, a worker thread loads the bitmap
 * and posts to a handler, which shows the image in the GPU view and hides the progress overlay.
 * Each seek bar change turns progress into a sharpness value on one shared filter and reapplies it
 * to the view. Apply renders the original bitmap through that filter into a temporary file, and
 * the save listener frees the images and finishes with the path.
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
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class AdjustSharpenActivity extends PickitActivity implements ViewTreeObserver.OnPreDrawListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    /**
     * Set once by the loader thread; the focus check treats null as not yet loaded.
     */
    Bitmap originalBitmap;
    RelativeLayout textPinLayout;
    TextView textViewValue;
    SeekBar seekBar;
    RelativeLayout progressBar = null;
    /**
     * Last sharpness derived from the seek bar, from -4 at progress 0 to 4 at the maximum.
     */
    float progressValue;
    Uri originalUri;
    String tempImagePath;


    GPUImageView imageView;
    GPUImageSharpenFilter gpuFilter;
    /**
     * Kept in a field because the save listener must delete it after the file is written.
     */
    GPUImage tempGPUImage;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The null check stops later focus changes from loading the bitmap again once it is set.
        if (hasFocus && originalBitmap == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    originalBitmap = Utils.getSharedBitmap(AdjustSharpenActivity.this, originalUri);
                    // Views may only be touched on the main thread, so the result goes through the
                    // handler; message 0 is the only one it acts on.
                    bitmapLoadFinishedHandler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adjust_sharpen);

        Button closeButton = (Button) findViewById(R.id.btn_titlebar_close);
        closeButton.setOnClickListener(this);

        Button applyButton = (Button) findViewById(R.id.btn_titlebar_apply);
        applyButton.setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.textview_titlebar_text);

        titleTextView.setText(R.string.sharpen);

        imageView = (GPUImageView) findViewById(R.id.imageview_adjust_shrapen);

        ViewTreeObserver vto = imageView.getViewTreeObserver();

        vto.addOnPreDrawListener(this);

        textPinLayout = (RelativeLayout) findViewById(R.id.layoutSarpenValuePin);

        seekBar = (SeekBar) findViewById(R.id.seekBar_shrapen);
        seekBar.setOnSeekBarChangeListener(this);

        textViewValue = (TextView) findViewById(R.id.txv_sharpenValue);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        textViewValue.setTypeface(font);

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview_adjust_sharpen);

        if (getIntent() != null) {

            Intent intent = getIntent();
            // The same key carries the result path back in the save listener.
            originalUri = Uri.parse(intent.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
        }

        // Created once and shared by the preview view and the saving GPUImage, so the saved file
        // uses the last sharpness set.
        gpuFilter = new GPUImageSharpenFilter();
    }


    /**
     * Unregisters itself on the first pre-draw; returning false cancels that one drawing pass.
     */
    @Override
    public boolean onPreDraw() {
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.removeOnPreDrawListener(this);
        return false;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_titlebar_close) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (id == R.id.btn_titlebar_apply) {

            // The overlay stays visible until the activity finishes from the save listener.
            progressBar.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Renders the full original bitmap rather than the view's scaled preview.
                    tempGPUImage = new GPUImage(AdjustSharpenActivity.this);

                    tempGPUImage.setImage(originalBitmap);
                    tempGPUImage.setFilter(gpuFilter);

                    try {

                        tempImagePath = Utils.getTempPreviewFilePath(AdjustSharpenActivity.this);
                        // The filtered image is written to the temporary preview path, and
                        // pictureSavedListener continues the flow.
                        tempGPUImage.saveToPictures("", tempImagePath, pictureSavedListener);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).run();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Map progress onto a sharpness range of -4 to 4
        progressValue = ((progress / (float) seekBar.getMax()) - 0.5f) * 8;

        // The label shows raw progress, not sharpness: with a maximum of 100, progress 75 gives
        // sharpness (0.75 - 0.5) * 8 = 2 and the text "75%".
        textViewValue.setText(String.valueOf(progress) + "%");

        gpuFilter.setSharpness(progressValue);
        // The filter is set on the view again so the preview redraws with the new sharpness.
        imageView.setFilter(gpuFilter);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The value pin is visible only while the thumb is being dragged.
        textPinLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        textPinLayout.setVisibility(View.GONE);
    }

    /**
     * Moves the value pin with the finger and hides it on release; returning false lets the view
     * handle the touch as well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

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


    private void ShowSeekValue(int x, int y) {
        // Repositions only when the sharpness is not exactly 1 or -1.
        if (progressValue != 1f && progressValue != -1) {
            // Example: x = 200 gives i = 160, and if 160 is less than the seek bar width minus 40,
            // the pin's left margin becomes 120.
            int i = (x - 40);
            if (i > 0 && i < (seekBar.getWidth() - 40)) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textPinLayout.getLayoutParams();
                lp.leftMargin = i - 40;
                textPinLayout.setLayoutParams(lp);
            }

        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Created without a looper argument, so it runs on the thread that builds the activity, the
     * main thread.
     */
    Handler bitmapLoadFinishedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                if (imageView != null) {
                    imageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
                    // The view is sized to the image before the bitmap is set, so the center crop
                    // uses the final bounds.
                    Utils.resizeViewAccodingToImage(AdjustSharpenActivity.this, imageView, originalUri);

                    imageView.setImage(originalBitmap);
                    imageView.setVisibility(View.VISIBLE);
                }

                progressBar.setVisibility(View.GONE);
            }
        }
    };

    GPUImage.OnPictureSavedListener pictureSavedListener = new GPUImage.OnPictureSavedListener() {
        @Override
        public void onPictureSaved(Uri uri) {
            // The temporary GPUImage is released and dropped once its file exists.
            tempGPUImage.deleteImage();
            tempGPUImage = null;
            // The view lets go of its image before the shared bitmap is recycled on the next line.
            imageView.setImage((Bitmap)null);

            Utils.recycleSharedBitmap();

            Intent intent = new Intent();
            intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);

            // The caller receives RESULT_OK with the file path as a string under the same key that
            // brought the source URI.
            setResult(RESULT_OK, intent);
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    };
}
