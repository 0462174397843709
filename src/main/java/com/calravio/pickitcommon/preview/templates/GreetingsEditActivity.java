/*
 * Shows a chosen greeting template with the user's photo in its window and renders the composed
 * card to a temporary PNG. onCreate takes the template, and the first window focus starts
 * loadBitmaps, whose background thread fills the bitmap fields and then posts message 0. The
 * handler runs on the main thread and builds the preview by scaling template coordinates to the
 * view. apply removes the preview, redraws the same layers at the base bitmap's resolution on
 * another thread, and saves a PNG. It then posts 1 to return the file's path, or 2 to report
 * failure.
 */
package com.calravio.pickitcommon.preview.templates;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.ImageUtils;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.commonui.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class GreetingsEditActivity extends PickitActivity implements View.OnClickListener {

	/**
	 * Covers the screen while bitmaps load and while apply renders; message 0 and message 1 hide
	 * it.
	 */
	RelativeLayout progressBar = null;
	Uri baseImageUri;
	Uri overlayImageUri;
	Uri originalImageUri;
	
	/**
	 * Filled by loadBitmaps on a background thread and read by the handler and by apply, which
	 * recycles both bitmaps after drawing them.
	 */
	Bitmap baseImageBitmap;
	Bitmap overlayImageBitmap;
	Bitmap originalBitmap;
	
	ImageView greetingsImageView;
	ZoomableImageView originalImageView;
	RelativeLayout layoutImageView;
	
	GreetingTemplate selectedtemplate;
	
	float imageViewWidth;
	float imageViewHeight;
	float layoutWidth,layoutHeight;
	
	/**
	 * Set by apply's render thread to the written PNG path before it posts message 1, which
	 * returns it.
	 */
	String tempImagePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_greetings_edit);
		
		// Set the title bar text and actions
		ButtonWithText btnClose = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		btnClose.setOnClickListener(this);
		ButtonWithText btnApply= (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		btnApply.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.textview_titlebar_text);
		title.setText("");
		
		progressBar = (RelativeLayout) findViewById(R.id.progress_greeting_edit);

		layoutImageView = (RelativeLayout) findViewById(R.id.layoutimageview);
		greetingsImageView = (ImageView)findViewById(R.id.imageview_greeting_edit);

		// The template is taken from a static field of GreetingSelectActivity. That is null when
		// the process has been restarted since the choice, and this screen then closes, back to
		// the choice.
		if (GreetingSelectActivity.selectedTemplate != null)
			selectedtemplate = GreetingSelectActivity.selectedTemplate;
		else {
			finish();
			return;
		}
		
		Log.d("test", selectedtemplate.baseImage + "  " + selectedtemplate.overlayImage);
		
	}
	
	/**
	 * Message 0 arrives after loadBitmaps finishes, 1 after apply saved the card, and any other
	 * value after apply failed.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					// If either is missing, nothing is built and the progress cover stays visible.
					if (greetingsImageView != null && baseImageBitmap != null) {
						boolean portrait = ImageUtils.isPortraitImage(GreetingsEditActivity.this, baseImageUri.getPath());
						// The ratio is forced to at most 1 whatever the template's orientation:
						// 1200x1800 and 1800x1200 both give 0.667.
						float ratio = (float) (selectedtemplate.width / (float)selectedtemplate.height);
						if (ratio > 1)
							ratio = (float) (selectedtemplate.height / (float)selectedtemplate.width);
						Utils.resizeViewAccodingToOrientation(GreetingsEditActivity.this, greetingsImageView, portrait, ratio);
						originalImageView = new ZoomableImageView(GreetingsEditActivity.this);
						ImageView overlayView = new ImageView(GreetingsEditActivity.this);
						try {
							
							// Get the size of the parent view
							View v = (View) greetingsImageView.getParent();
							int parentWidth = v.getWidth();
							int parentHeight = v.getHeight();

							greetingsImageView.setImageBitmap(baseImageBitmap);
							RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) greetingsImageView
								.getLayoutParams();
							// Centres the image view in its parent; for example, a parent 720 wide
							// and a view 600 wide give leftMargin 60.
							int imageOffsetX = (parentWidth - rl.width) / 2;
							int imageOffsetY = (parentHeight - rl.height) / 2;
							rl.leftMargin = imageOffsetX;
							rl.topMargin = imageOffsetY;
							
							// View pixels per template unit; the layer and overlay rectangles
							// below use these factors plus the centring offsets.
							double scaleX = rl.width/selectedtemplate.width;
							double scaleY = rl.height/selectedtemplate.height;
							
							
							// The photo view is a layerWidth by layerHeight box centred on the
							// midpoint of the top-left and bottom-right corners, so it is rotated
							// about that centre. For example, corners at x 100 and 300 with
							// layerWidth 180 give x 110, which becomes 60 + 0.5*110 = 115 with
							// scale 0.5 and offset 60.
							int x = (int) (((selectedtemplate.layer.layerTopLeftX + selectedtemplate.layer.layerBottomRightX)/2) - selectedtemplate.layer.layerWidth/2);
							int y = (int) (((selectedtemplate.layer.layerTopLeftY + selectedtemplate.layer.layerBottomRightY)/2) - selectedtemplate.layer.layerHeight/2);
							x = (int) (imageOffsetX + scaleX*x);
							y = (int) (imageOffsetY + scaleY*y);
							int w= (int) (selectedtemplate.layer.layerWidth*scaleX);
							int h = (int) (selectedtemplate.layer.layerHeight*scaleY);
							
							
							
							// Place original image view on layoutImageView
							RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(w, h);
							photoParams.leftMargin = x;
							photoParams.topMargin = y;
							originalImageView.setLayoutParams(photoParams);
							
							originalImageView.setBackgroundColor(Color.WHITE);
							// Uses the angle readFromJSON derived from the bottom edge.
							Utils.setViewRotation(originalImageView, (float) selectedtemplate.layer.layerAngle);
							originalImageView.setDefaultScale(2);
							originalImageView.setImageBitmap(originalBitmap);
							
							x = (int) (imageOffsetX + selectedtemplate.overlayTopLeftX*scaleX);
							y = (int) (imageOffsetY + selectedtemplate.overlayTopLeftY*scaleY);
							
							w = (int) (selectedtemplate.overlayWidth*scaleX);
							h = (int) (selectedtemplate.overlayHeight*scaleY);
							
							RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(w, h);
							overlayParams.leftMargin = x;
							overlayParams.topMargin = y;							
							overlayView.setLayoutParams(overlayParams);
							overlayView.setImageURI(Uri.parse(selectedtemplate.overlayImage));
							
							
							// This adding order plus the two bringToFront calls puts the photo at
							// the back, the base image above it and the overlay on top. apply
							// stacks its off-screen views in the same order.
							layoutImageView.addView(originalImageView);
							layoutImageView.addView(overlayView);
							
							
							
							
							progressBar.setVisibility(View.GONE);
							greetingsImageView.bringToFront();
							overlayView.bringToFront();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 1) {
				// Success
				progressBar.setVisibility(View.GONE);
				// The caller gets the rendered file's path under the same extra key this screen
				// read its input photo from.
				Intent intent = new Intent();
				intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
				setResult(RESULT_OK, intent);
				finish();
				
			} else {
				// Fail
				setResult(Constants.ADJUST_OPERATION_FAIL);
				finish();
			}
		}
	};
	
	void apply() {
		// A second tap while the first render runs finds the preview gone and does nothing.
		if (greetingsImageView == null)
			return;
		progressBar.setVisibility(View.VISIBLE);
		
		// Get sub view coordinates
		final int height = greetingsImageView.getHeight();
		
		layoutImageView.removeAllViews();
		
		greetingsImageView = null;
		
		
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Bitmap bitmap = Bitmap.createBitmap(baseImageBitmap.getWidth(),
							baseImageBitmap.getHeight(),
							Bitmap.Config.ARGB_8888);
					// For example, a 1800-pixel-tall base bitmap shown 900 high gives a scale of
					// 2.
					float scale = ((float)baseImageBitmap.getHeight() / height);
					
					Canvas c = new Canvas(bitmap);
					
					// This layout is never attached to a window, so it and its children are sized
					// by explicit measure and layout calls and drawn straight into the canvas.
					RelativeLayout lay = new RelativeLayout(GreetingsEditActivity.this);
					lay.layout(0, 0, baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
					lay.setBackgroundColor(Color.TRANSPARENT);
					

					
					// Same placement as the preview, but in bitmap pixels and without centring
					// offsets.
					double scaleX = baseImageBitmap.getWidth()/selectedtemplate.width;
					double scaleY = baseImageBitmap.getHeight()/selectedtemplate.height;
					
					
					int x = (int) (((selectedtemplate.layer.layerTopLeftX + selectedtemplate.layer.layerBottomRightX)/2) - selectedtemplate.layer.layerWidth/2);
					int y = (int) (((selectedtemplate.layer.layerTopLeftY + selectedtemplate.layer.layerBottomRightY)/2) - selectedtemplate.layer.layerHeight/2);
					x = (int) (scaleX*x);
					y = (int) (scaleY*y);
					int w = (int)(selectedtemplate.layer.layerWidth*scaleX);
					int h = (int)(selectedtemplate.layer.layerHeight*scaleY);
					
					ZoomableImageView zView = new ZoomableImageView(GreetingsEditActivity.this);
					zView.measure(w, h);
					zView.layout(x, y, x + w, y + h);
					float angle = (float) selectedtemplate.layer.layerAngle;
					// The from and to angles are equal and fill-after is set, so the animation
					// only holds the view at the layer angle, pivoting on its centre.
					RotateAnimation rotation = new RotateAnimation(angle, angle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					rotation.setFillAfter(true);
					zView.setAnimation(rotation);

					zView.setBackgroundColor(Color.WHITE);
					zView.setDefaultScale(2);
					zView.setImageBitmap(originalBitmap);
					// Post-scales the preview view's matrix by scale before handing it to the
					// render view.
					Matrix m = originalImageView.getMatrix();
					m.postScale(scale, scale);
					zView.setMatrix(m);
					
					ImageView overlayView = new ImageView(GreetingsEditActivity.this);
					x = (int) (selectedtemplate.overlayTopLeftX*scaleX);
					y = (int) (selectedtemplate.overlayTopLeftY*scaleY);
					
					w = (int) (selectedtemplate.overlayWidth*scaleX);
					h = (int) (selectedtemplate.overlayHeight*scaleY);
					
					overlayView.measure(w, h);
					overlayView.layout(x, y, x + w, y + h);
					overlayView.setImageURI(Uri.parse(selectedtemplate.overlayImage));

					ImageView baseView = new ImageView(GreetingsEditActivity.this);
					baseView.measure(baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
					baseView.layout(0, 0, baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
					baseView.setImageBitmap(baseImageBitmap);
					
					
					lay.addView(zView);
					lay.addView(baseView);
					lay.addView(overlayView);
					lay.draw (c);

					// Both source bitmaps are unusable after this; the null check at the top of
					// apply keeps a second render from reaching them.
					originalBitmap.recycle();
					baseImageBitmap.recycle();
					

					// For the dock printer type, the card is drawn onto a half-print-size canvas
					// whose orientation follows the card's own shape.
					if (Constants.appPrinterType == Constants.PRINTER_TYPE_DOCK) {
						Bitmap newBitmap;
						if (bitmap.getWidth() < bitmap.getHeight())
							newBitmap = Bitmap.createBitmap(
									Constants.PRINT_WIDTH/2,
									Constants.PRINT_HEIGHT/2,
									Bitmap.Config.ARGB_8888);
						else
							newBitmap = Bitmap.createBitmap(
									Constants.PRINT_HEIGHT/2,
									Constants.PRINT_WIDTH/2,
									Bitmap.Config.ARGB_8888);

						
						
						// The destination rectangle is inset by half the size difference on each
						// side, so the output keeps its size and is centred on the canvas.
						int insetX = (newBitmap.getWidth() - bitmap.getWidth()) / 2;
						// For example, a 600x900 canvas and a 500x800 card give insets 50,50 and
						// dst 50,50 to 550,850; a larger card gives negative insets and is cropped
						// at the edges.
						int insetY = (newBitmap.getHeight() - bitmap.getHeight()) / 2;
						
						Log.d("test", "GREETING: " + insetX + ", " + insetY + ", "+ newBitmap.getWidth() + ", " + newBitmap.getHeight() + ", " + bitmap.getWidth() + ", " + bitmap.getHeight());
						Canvas tempC = new Canvas(newBitmap);
						Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						Rect dst = new Rect(insetX, insetY, newBitmap.getWidth() - insetX, newBitmap.getHeight() - insetY);

						tempC.drawBitmap(bitmap, src, dst, new Paint());
						
						tempImagePath = Utils
								.getTempPreviewFilePath(GreetingsEditActivity.this);
						OutputStream os = new FileOutputStream(tempImagePath);
						// The quality value has no effect for PNG, which is lossless.
						newBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
						bitmap.recycle();
						newBitmap.recycle();
					} else {
						tempImagePath = Utils
								.getTempPreviewFilePath(GreetingsEditActivity.this);
						OutputStream os = new FileOutputStream(tempImagePath);
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
						bitmap.recycle();
					}
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				} catch (Error e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_apply)
			apply();
		else if (v.getId() == R.id.btn_titlebar_close)
			finish();
	}

	void loadBitmaps() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Both loads happen off the main thread, and message 0 tells the handler the
				// fields are ready.
				baseImageUri = Uri.fromFile(new File(selectedtemplate.baseImage));
				baseImageBitmap = LargeImageOpener.getBitmap(GreetingsEditActivity.this, baseImageUri);
				if (getIntent() != null) {
					// The photo's URI comes from the TEMP_IMAGE_FILE_URI extra, the same key later
					// used to return the result.
					originalImageUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
				}
				originalBitmap = Utils.getSharedBitmap(GreetingsEditActivity.this, originalImageUri);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Loads the bitmaps on the first focus gain. Later focus changes, such as leaving and returning
	 * to the screen, keep what is loaded, so no bitmap is loaded or preview view added twice.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && baseImageBitmap == null)
			loadBitmaps();
	}
}
