/*
 * Lets the user put a tiled background and a border of strip tiles with rotated corner pieces
 * around a photo, preview it, and save the result as a PNG whose path goes back to the caller.
 * onCreate reads the photo URI and sets the shared Frame sizes for printer type and orientation.
 * On first window focus a worker thread loads the photo, reads the border and background
 * catalogues from the cache directory, and composes a frame into the image field. Every pick from
 * the bottom popup recomposes through loadImage, which shares a lock on the activity with
 * applyResult. The Handler then moves the results onto the views and finishes the screen.
 */
package com.calravio.pickitcommon.preview.decorate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.ImageUtils;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.commonui.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameActivity extends PickitActivity implements View.OnClickListener, View.OnTouchListener{

	/**
	 * Sizes in output pixels of the whole frame and of the inner layer that holds the photo, inset
	 * by X and Y from the top-left. They are static, so onCreate's values hold for every instance
	 * until it runs again. With the defaults, 70 + 1908 leaves 70 px on the right of 2048, and 70
	 * + 1140 leaves 70 px below, within 1280.
	 */
	static class Frame {
		static final float X = 70;
		static final float Y = 70;
		static float HEIGHT = 1280;
		static float WIDTH = 2048;
		static float LAYER_HEIGHT = 1140;
		static float LAYER_WIDTH = 1908;
	};
	
	/**
	 * Every popup button of one kind gets the same view id, so onClick tells borders from
	 * backgrounds by id and reads the chosen entry from the view's tag.
	 */
	static final int BORDER_ID = 100;
	static final int BACKGROUND_ID = 200;
	RelativeLayout layoutImageView = null;
	ImageView imageView;
	ZoomableImageView actualImageView;
	ButtonWithText framesButton;
	ButtonWithText backgroundButton;
	Uri originalUri;
	Bitmap originalBitmap;
	/**
	 * Filled on a worker thread from the JSON catalogues, then read by showPopup to build one
	 * button per entry.
	 */
	ArrayList<Border> borders = new ArrayList<Border>();
	ArrayList<Background> backgrounds = new ArrayList<Background>();
	Border selectedBorder = null;
	Background selectedBackground = null;
	RelativeLayout progressBar = null;
	Bitmap borderBitmap = null;
	Bitmap cornerBitmap = null;
	Bitmap backgroundBitmap = null;
	/**
	 * Path of the PNG written by applyResult; the handler returns it to the caller under
	 * TEMP_IMAGE_FILE_URI.
	 */
	String resultFile;
	class Border {
		String icon;
		String borderImage;
		String cornerImage;
	};
	
	class Background {
		String icon;
		String bgImage;
	};
	/**
	 * Codes a worker thread sends through handler so that view changes and finish() run on the
	 * handler's looper.
	 */
	static final int MESSAGE_BITMAP_FINISHED_LOADING = 0;
	static final int MESSAGE_FRAMES_FINISHED_LOADING = 1;
	static final int MESSAGE_APPLY_FINISHED = 2;
	static final int MESSAGE_BORDER_BITMAP_LOADED = 3;
	PopupWindow popupWindow = null;
	boolean isBackground = false;
	
	/**
	 * Called after a successful apply and from onDestroy; only the two catalogue lists are emptied
	 * here.
	 */
	void releaseAll() {
		borders.clear();
		backgrounds.clear();
		System.gc();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change. A portrait photo sizes the preview from PRINT_WIDTH by
		// PRINT_HEIGHT; any other photo swaps the two.
		if (ImageUtils.isPortraitImage(this, originalUri.getPath())) { 
			Utils.resizeViewAccodingToImage(this, imageView, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT);
		}
		else Utils.resizeViewAccodingToImage(this, imageView, Constants.PRINT_HEIGHT, Constants.PRINT_WIDTH);
			
		// The load starts only when focus is gained and no photo bitmap exists yet, so later focus
		// changes only resize the view.
		if (hasFocus && originalBitmap == null) {
			new Thread(new Runnable () {
				public void run() {
					// The order matters: the photo is needed before composing, and loadImage with
					// nothing selected yet draws a plain white frame for the first preview.
					originalBitmap = Utils.getSharedBitmap(FrameActivity.this, originalUri);
					getBordersAndBackgrounds();
					loadImage();
					handler.sendEmptyMessage(MESSAGE_BITMAP_FINISHED_LOADING);
				} 
			}).start();			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decorate_frame);
		
		ButtonWithText btn = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		btn.setOnClickListener(this);
		
		btn = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		btn.setOnClickListener(this);
		
		TextView textView = (TextView) findViewById(R.id.textview_titlebar_text);
		textView.setText(R.string.frame);
		
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_decorate_frame);
		
		layoutImageView = (RelativeLayout) findViewById(R.id.layout_decorate_imageview);
		
		imageView = (ImageView) findViewById(R.id.imageview_decorate_frame);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		
		actualImageView = (ZoomableImageView) findViewById(R.id.imageview_decorate_frame_actual);
		
		backgroundButton = (ButtonWithText) findViewById(R.id.btn_frame_background);
		
		framesButton = (ButtonWithText) findViewById(R.id.btn_frame_border);
		
		backgroundButton.setOnClickListener(this);
		
		framesButton.setOnClickListener(this);
		actualImageView.setOnTouchListener(this);
		
		if (getIntent() != null) {
			Intent intent = getIntent();
			originalUri = Uri.parse(intent.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));

			// Default print sizes, overridden for the dock printer. A landscape photo swaps them,
			// so WIDTH 2048, HEIGHT 1280, LAYER_WIDTH 1908, LAYER_HEIGHT 1140.
			int frameW = 1280;
			int frameH = 2048;
			int layerW = 1140;
			int layerH = 1908;
			if (Constants.appPrinterType == Constants.PRINTER_TYPE_DOCK){
				frameW = 1200;
				frameH = 1800;
				layerW = 1080;
				layerH = 1652;
			}
			
			if (ImageUtils.isPortraitImage(this, originalUri.getPath())) {
				Frame.HEIGHT = frameH;
				Frame.WIDTH = frameW;
				Frame.LAYER_HEIGHT = layerH;
				Frame.LAYER_WIDTH = layerW;
			}
			else {
				Frame.HEIGHT = frameW;
				Frame.WIDTH = frameH;
				Frame.LAYER_HEIGHT = layerW;
				Frame.LAYER_WIDTH = layerH;
			}
		}		
	}
	
	/**
	 * The composed frame at full output size. loadImage replaces it under the activity lock,
	 * resizeImageViews shows it, and applyResult draws the photo into it before saving.
	 */
	Bitmap image;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so these
	 * branches can touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_BITMAP_FINISHED_LOADING) {
				// A photo that could not be loaded closes the screen, as the close button does.
				if (originalBitmap == null) {
					setResult(Constants.ADJUST_OPERATION_FAIL);
					finish();
				}
			} else if (msg.what == MESSAGE_FRAMES_FINISHED_LOADING) {
				// The catalogues are ready, so the spinner shown by the layout is hidden.
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_BORDER_BITMAP_LOADED) {
				// A composition finished: show the new frame and lay the photo view over its layer
				// area.
				if (imageView != null) {
					resizeImageViews();
				}
					
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_APPLY_FINISHED) {
				// Views and shared bitmaps are released before the result Intent is set and the
				// screen finishes.
				releaseAll();
				imageView.setImageDrawable(null);
				Utils.recycleSharedBitmap();
				
				Intent data = new Intent();
				data.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
				setResult(RESULT_OK, data);
				
				progressBar.setVisibility(View.GONE);
				finish();
			}
		}
	};
	
	/**
	 * Shows the spinner and, on a worker thread, renders the photo as positioned on screen into
	 * the layer rectangle of image at full size, then writes image to a temporary PNG.
	 */
	public void applyResult() {
		progressBar.setVisibility(View.VISIBLE);
		// An off-screen copy of the zoomable view, laid out at layer size, so the same pan and
		// zoom can be drawn at output resolution.
		final ZoomableImageView zmv = new ZoomableImageView(this);
		new Thread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				// Waits for a composition still running, so the photo goes on the frame now chosen.
				synchronized (FrameActivity.this) {
					try {
						Canvas c = new Canvas(image);
						zmv.measure((int)Frame.LAYER_WIDTH, (int)Frame.LAYER_HEIGHT);
						zmv.layout(0, 0, (int)Frame.LAYER_WIDTH, (int)Frame.LAYER_HEIGHT);
						zmv.setBackgroundColor(Color.TRANSPARENT);
						zmv.setImageBitmap(originalBitmap);
						Matrix m = new Matrix(actualImageView.getMatrix());
						// The on-screen transform is scaled up to the off-screen size. For
						// example, with a 954 px wide preview and a 1908 px layer, s is 2, so a 10
						// px pan becomes 20 px.
						float s = (float)zmv.getWidth() / actualImageView.getWidth();
						m.postScale(s, s);
						zmv.setMatrix(m);
						c.save();
						// Clipping to the layer keeps a zoomed photo from covering the border.
						// Translating by X and Y puts the view's origin at the layer's top-left.
						c.clipRect(Frame.X, Frame.Y, Frame.X + Frame.LAYER_WIDTH, Frame.Y + Frame.LAYER_HEIGHT);
						c.translate(Frame.X, Frame.Y);
						zmv.draw(c);
					
						resultFile = Utils.getTempPreviewFilePath(FrameActivity.this);
						FileOutputStream fos = new FileOutputStream(resultFile);
						try {
							// PNG is lossless, so the quality of 100 has no effect. The composed
							// frame and photo are kept exactly.
							image.compress(Bitmap.CompressFormat.PNG, 100, fos);
						}
						finally {
							fos.close();
						}
						// This is sent only after the PNG has been written. If an exception is thrown,
						// the screen closes without a result instead.
						handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
					
					}
					catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(FrameActivity.this, "Error: failed to apply", Toast.LENGTH_SHORT).show();
								setResult(Constants.ADJUST_OPERATION_FAIL);
								finish();
							}
						});
					}
				}
				
			}
		}).start();
	}
	
	@Override
	public void onClick(View view){
		if (view.getId() == R.id.btn_titlebar_close) {
			// Closing reports ADJUST_OPERATION_FAIL, the same code used when loading or applying
			// fails.
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();
			
		} else if (view.getId() == R.id.btn_titlebar_apply) {	
			applyResult();		
		} else if (view.getId() == R.id.btn_frame_background) {	
			isBackground = true;
			showPopup(isBackground);
			// The button of the open catalogue is tinted blue and the other is set back to white.
			backgroundButton.setBackgroundColor(Color.rgb(48, 133, 222));
			framesButton.setBackgroundColor(Color.rgb(255, 255, 255));
		} else if (view.getId() == R.id.btn_frame_border) {				
			isBackground = false;
			showPopup(isBackground);
			framesButton.setBackgroundColor(Color.rgb(48, 133, 222));
			backgroundButton.setBackgroundColor(Color.rgb(255, 255, 255));
		} else if (view.getId() == BORDER_ID){
			Border o = (Border)view.getTag();
			// The spinner stays until loadImage's MESSAGE_BORDER_BITMAP_LOADED. A border pick
			// keeps the current background.
			progressBar.setVisibility(View.VISIBLE);
			selectedBorder = o;
			loadImage();
		} else if (view.getId() == BACKGROUND_ID){
			Background o = (Background)view.getTag();
			progressBar.setVisibility(View.VISIBLE);
			selectedBackground = o;
			// Picking a background clears the border, so the new frame shows the background alone
			// until a border is picked again.
			selectedBorder = null;
			loadImage();
		}
	}
	
	/**
	 * Must run on the handler's thread, since it changes views. Errors are only logged, which
	 * leaves the previous layout in place.
	 */
	public void resizeImageViews() {
		try {
			final View parent = (View)imageView.getParent();
			final int width = parent.getWidth();
			final int height = parent.getHeight();	
			imageView.setImageBitmap(image);
			
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			// Centres the frame view in its parent. A 1080 px parent and a 900 px view give a left
			// margin of 90.
			p.leftMargin = (width-p.width)/2;
			p.topMargin = (height-p.height)/2;
			
			// The zoomable view covers the frame's inner layer area, scaled to the displayed frame
			RelativeLayout.LayoutParams actualParams = (RelativeLayout.LayoutParams) actualImageView.getLayoutParams();
			// Ratio of displayed size to output size. A 1024 px view over a 2048 px image gives
			// 0.5, so the photo view starts 35 px in and is 954 px wide.
			float scaleW = ((float)p.width)/image.getWidth();
			float scaleH = ((float)p.height)/image.getHeight();
			actualParams.leftMargin = (int) (p.leftMargin + scaleW*Frame.X);
			actualParams.topMargin = (int) (p.topMargin + scaleH*Frame.Y);
			actualParams.width = (int) (Frame.LAYER_WIDTH*scaleW);
			actualParams.height = (int) (Frame.LAYER_HEIGHT*scaleH);
			imageView.setLayoutParams(p);
			actualImageView.setLayoutParams(actualParams);
			actualImageView.setImageBitmap(originalBitmap);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadImage() {
		new Thread(new Runnable(){
			public void run() {
				// One composition at a time: a later pick waits here, so it never recycles the
				// bitmaps an earlier one is still drawing; apply takes the same lock.
				synchronized (FrameActivity.this) {
					// The previous strip and background bitmaps are freed before new ones are
					// decoded, which is safe because no other composition holds the lock.
					if (borderBitmap != null && !borderBitmap.isRecycled()) {
						borderBitmap.recycle();
						borderBitmap = null;
					}
					if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
						backgroundBitmap.recycle();
						backgroundBitmap = null;
					}
					if (selectedBorder != null) {	
						cornerBitmap = BitmapFactory.decodeFile(getCacheDir()+"/borders/" + selectedBorder.cornerImage);
					}
				
					if (selectedBackground != null) {
						backgroundBitmap = BitmapFactory.decodeFile(getCacheDir()+"/backgrounds/" + selectedBackground.bgImage);				
					}
					
					if (selectedBorder != null) {
						borderBitmap = BitmapFactory.decodeFile(getCacheDir()+"/borders/" + selectedBorder.borderImage);				
					}
				
					// Both sizes come from the shared Frame values, so the output matches the
					// layer rectangle used by applyResult and resizeImageViews.
					try {
						image = Bitmap.createBitmap((int)Frame.WIDTH, (int)Frame.HEIGHT,
							Bitmap.Config.ARGB_8888);
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
						image = Bitmap.createBitmap((int)Frame.WIDTH, (int)Frame.HEIGHT,
								Bitmap.Config.RGB_565);
					}
				

					Canvas c = new Canvas(image);
					Matrix m = new Matrix();
					// image is created from Frame.WIDTH and HEIGHT, so with the whole-number sizes
					// set in onCreate both scales come out as 1.
					float scaleW = image.getWidth() / Frame.WIDTH;
					float scaleH = image.getHeight() / Frame.HEIGHT;
					Paint p = new Paint();
					p.setStrokeWidth(12*scaleW);
					// With no background picked, or one that failed to decode, the frame is plain
					// white.
					if (backgroundBitmap == null) {										
						c.drawColor(Color.WHITE);
					}
					else {												
						m.reset();									
						m.setScale(scaleW, scaleH);
						c.save();
						c.setMatrix(m);
						int w = (int)(backgroundBitmap.getWidth()*scaleW);
						int h = (int)(backgroundBitmap.getHeight()*scaleH);	
					
						// The background tile repeats across the whole image. A 500 px tile over
						// 2048 px draws columns at 0, 500, 1000, 1500 and 2000, and the canvas
						// clips the last one.
						for (int x = 0; x < image.getWidth(); x+=w){
							for (int y = 0; y<image.getHeight(); y+=h) {
								c.drawBitmap(backgroundBitmap, x/scaleW, y/scaleH, p);
							}
						}
						
						c.restore();
					}
					if (borderBitmap != null) {												
						int w;	
						w = (int)(borderBitmap.getWidth()*scaleW);
						int bgW = image.getWidth();
						int bgH = image.getHeight();
						m.reset();					
						m.postScale(scaleW, scaleH);
						// Top edge: strip tiles laid left to right, unrotated, each one tile width
						// w further along.
						for (int x = 0; x<bgW; x+=w){
							c.drawBitmap(borderBitmap, m, p);
							m.postTranslate(w, 0);
						}
					
						// Bottom edge: the 180° turn puts the first tile at x from -w to 0, and
						// the shift by bgH moves it to the bottom edge. The loop therefore runs to
						// bgW+w. With bgW 2048 and w 256 that is nine draws, and the last covers
						// 1792 to 2048.
						m.reset();
						m.postRotate(180);
						m.postScale(scaleW, scaleH);
						m.postTranslate(0, bgH);
						for (int x = 0; x<bgW+w; x+=w){
							c.drawBitmap(borderBitmap, m, p);
							m.postTranslate(w, 0);
						}
					
						// Right edge: the 90° turn lays the strip along y with its long side
						// vertical. The shift by bgW puts it at the right edge, and it steps down
						// by w.
						m.reset();
						m.postRotate(90);
						m.postScale(scaleW, scaleH);
						m.postTranslate(bgW, 0);
						for (int y = 0; y<bgH; y+=w){
							c.drawBitmap(borderBitmap, m, p);
							m.postTranslate(0, w);
						}
					
						// Left edge: the -90° turn puts the tile at y from -w to 0, so the first
						// shift by w brings it to the top-left, and each later draw moves down by
						// w.
						m.reset();
						m.postRotate(-90);
						m.postScale(scaleW, scaleH);
						m.postTranslate(0, w);
						for (int y = 0; y<bgH; y+=w){
							c.drawBitmap(borderBitmap, m, p);
							m.postTranslate(0, w);
						}												
					}
					// One corner image in top-left orientation is turned 0°, 90°, 180° and -90°
					// and shifted into each corner. It is drawn after the strips, so it covers
					// where they meet.
					if (selectedBorder != null && cornerBitmap != null) {
						m.reset();										
						m.postScale(scaleW, scaleH);
						c.drawBitmap(cornerBitmap, m, p);
						m.postRotate(90);
						m.postTranslate(image.getWidth(), 0);
						c.drawBitmap(cornerBitmap, m, p);
						m.reset();										
						m.postScale(scaleW, scaleH);
						m.postRotate(180);	
						m.postTranslate(image.getWidth(), image.getHeight());
						c.drawBitmap(cornerBitmap, m, p);
						m.reset();										
						m.postScale(scaleW, scaleH);
						m.postRotate(-90);	
						m.postTranslate(0, image.getHeight());
						c.drawBitmap(cornerBitmap, m, p);
					}								
				}
				// Sent after the lock is released, even when nothing was selected, so the handler
				// always hides the spinner.
				handler.sendEmptyMessage(MESSAGE_BORDER_BITMAP_LOADED);
			}
		}).start();
	}

	
	/**
	 * Catalogues are JSON objects with a "templates" array. Border entries need icon, borderImage
	 * and cornerImage, and background entries need icon and bgImage, each a file name in the same
	 * cache folder. A missing key stops the parse of the rest.
	 */
	private void getBordersAndBackgrounds(){
		try {
			final File f = new File(getCacheDir() + "/borders/borders.json");
			final File backgroundsFile = new File(getCacheDir() + "/backgrounds/backgrounds.json");
			// Only the borders file is checked. If it is missing, a toast is shown and the screen
			// finishes.
			if (f.exists()) {
				new Thread(new Runnable(){
					public void run() {
						try {
							String text = Utils.getStringFromFile(f.getAbsolutePath());
							JSONObject obj = new JSONObject(text);
							JSONArray arr = obj.getJSONArray("templates");
							for (int i = 0; i<arr.length(); i++){		
								JSONObject o = arr.getJSONObject(i);
								Border b = new Border();
								b.icon = o.getString("icon");
								b.borderImage = o.getString("borderImage");
								b.cornerImage = o.getString("cornerImage");
								borders.add(b);														
								Log.d("test", f.toString());
								Log.d("test", "Loaded json: " + f.getName() + " " + b.icon + "," + b.borderImage + "," + b.cornerImage);
							}
							
							text = Utils.getStringFromFile(backgroundsFile.getAbsolutePath());
							obj = new JSONObject(text);
							arr = obj.getJSONArray("templates");
							for (int i = 0; i<arr.length(); i++){		
								JSONObject o = arr.getJSONObject(i);
								Background b = new Background();
								b.icon = o.getString("icon");
								b.bgImage = o.getString("bgImage");
								backgrounds.add(b);														
								Log.d("test", backgroundsFile.toString());
								Log.d("test", "Loaded json background: " + backgroundsFile.getName() + " " + b.icon + "," + b.bgImage);
							}
							
							// Sent only when both catalogues parsed. After any exception the error
							// is only logged.
							handler.sendEmptyMessage(MESSAGE_FRAMES_FINISHED_LOADING);
	    				}
	    				catch (Exception e) {
	    					e.printStackTrace();
	    				}
					}
				}).start();		
			}
			else {
				// Called from a worker thread; the toast needs the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(FrameActivity.this, "Frames not loaded", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseAll();
	}

	/**
	 * Redraws the container as the photo view is panned or zoomed. Returning false lets the touch
	 * reach the view's own handling, and also the popup, which uses this as its touch interceptor.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		layoutImageView.invalidate();
		return false;
	}
	
	/**
	 * Back finishes without setting a result, so the caller sees the default RESULT_CANCELED
	 * rather than ADJUST_OPERATION_FAIL.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Builds a new bottom popup on each call, with one icon button per border or background. A
	 * click on an icon reaches onClick, which tells the two kinds apart by id and tag.
	 */
	public void showPopup(boolean isBackground) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupLayout = inflater.inflate(R.layout.popup_window_sticker, null);
		popupLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		int popupHeight = (int) getResources().getDimension(R.dimen.bottom_bar_size);
		popupWindow = new PopupWindow(popupLayout, LinearLayout.LayoutParams.MATCH_PARENT, popupHeight, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);

        LinearLayout containerLayout = (LinearLayout) popupLayout.findViewById(R.id.layout_popup_sticker);
        int sizeOfIcon = (int) getResources().getDimension(R.dimen.btn_size_big);
        int spaceBetweenIcon = (int) getResources().getDimension(R.dimen.filter_btn_spacing);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizeOfIcon, sizeOfIcon);
        lp.setMargins(spaceBetweenIcon, 0, spaceBetweenIcon, 0);
        lp.gravity = Gravity.CENTER;
        containerLayout.setBackgroundColor(Color.rgb(255, 255, 255));

        if(isBackground){
        	for (final Background o : backgrounds){
        		ImageButton button = new ImageButton(this);
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setImageURI(Uri.fromFile(new File(getCacheDir() + "/backgrounds/" + o.icon)));
				button.setLayoutParams(lp);
				// Background icons are stretched to fill the square button. Border icons below
				// keep their aspect ratio.
				button.setScaleType(ImageView.ScaleType.FIT_XY);
				button.setPadding(0, 0, 0, 0);
				button.setTag(o);
				button.setId(BACKGROUND_ID);
				button.setOnClickListener(this);
				containerLayout.addView(button);
        	}
        } else {
        	for (final Border o : borders){
    			ImageButton button = new ImageButton(this);
    			button.setBackgroundColor(Color.TRANSPARENT);
    			button.setImageURI(Uri.fromFile(new File(getCacheDir() + "/borders/" + o.icon)));
    			button.setLayoutParams(lp);
    			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    			button.setAdjustViewBounds(true);
    			button.setPadding(0, 0, 0, 0);
    			button.setTag(o);
    			button.setId(BORDER_ID);
    			button.setOnClickListener(this);
    			containerLayout.addView(button);
    		}
        }
        
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
		// With BOTTOM gravity, the y offset of one bar height lifts the popup above the bottom bar
		// instead of covering it.
		popupWindow.showAtLocation(popupLayout, Gravity.BOTTOM, 0, popupHeight);
	}
}
