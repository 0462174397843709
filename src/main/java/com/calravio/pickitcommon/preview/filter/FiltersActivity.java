/*
 * Lets the user pick a filter for one image, preview it, and return the filtered image to the
 * caller as a PNG file path. onCreate binds the views and reads the image URI. The first window
 * focus starts a worker thread that renders a small thumbnail for every tile and then loads the
 * full bitmap, which bitmapLoadFinishedHandler shows. GPU tiles put a GPUImageFilter on the live
 * GPUImageView, and the seek bar sets its parameter through applyFilterWithValue. Overlay and
 * effect tiles render into filterImageView through FilterBitmapAsync, and the seek bar sets that
 * view's alpha. Apply posts message 1 to handler, which renders at full size on a worker thread,
 * writes the file and finishes.
 */
package com.calravio.pickitcommon.preview.filter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener: for clicks on the title-bar buttons and every tile, for seek
 * bar changes, and for the one-off pre-draw callback. onClick tells the sources apart by view id,
 * so a new tile needs both a setOnClickListener call in onCreate and a branch in onClick.
 */
public class FiltersActivity extends PickitActivity implements ViewTreeObserver.OnPreDrawListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener
{
	/**
	 * Caption under each tile. resetAndSelectImageViews and deselectAll restyle these, and a
	 * selected tile's background is set on the caption's parent, which the code casts to
	 * LinearLayout.
	 */
	TextView textViewFiltersValue,textview_filters_emboss,textview_filters_original,textview_filters_exposurem,textview_filters_gamma,textview_filters_highlight_shadow,
					textview_filters_posterize,textview_filters_sepia,textview_filters_vignette,textview_filters_white_balance,textview_filters_hearts,textview_filters_bubbles,
					textview_filters_lensflare,textview_filters_starry_night,textview_filters_flowers,textview_filters_ivy,textview_filters_grunge,textview_filters_angel,textview_filters_summerof69,
					textview_filters_sunrise,textview_filters_western,textview_filters_gritty,textview_filters_cool,textview_filters_chocolate;

	/**
	 * Spinner for each tile. The thumbnail thread hides it on the main thread once that tile's
	 * bitmap is set, so a spinner that stays up means its thumbnail step was never reached.
	 */
	ProgressBar progressbar_filters_emboss,progressbar_filters_original,progressbar_filters_exposurem,progressbar_filters_gamma,progressbar_filters_highlight_shadow,
				progressbar_filters_posterize,progressbar_filters_sepia,progressbar_filters_vignette,progressbar_filters_white_balance,progressbar_filters_hearts,progressbar_filters_bubbles,
				progressbar_filters_lensflare,progressbar_filters_starry_night,progressbar_filters_flowers,progressbar_filters_ivy,progressbar_filters_grunge,progressbar_filters_angel,progressbar_filters_summerof69,
				progressbar_filters_sunrise,progressbar_filters_western,progressbar_filters_gritty,progressbar_filters_cool,progressbar_filters_chocolate;

	/**
	 * Shown together with layoutFiltersSeekbar whenever the selected filter has an adjustable
	 * value, and made invisible for the original tile.
	 */
	View view_pop;
	/**
	 * progressbar_filters is a layout covering the preview while work runs. onClick brings it to
	 * the front and invalidates mainLayout so it draws above the image views before it is made
	 * visible.
	 */
	RelativeLayout progressbar_filters,mainLayout;

	/**
	 * Full-size image from Utils.getSharedBitmap. It stays null until the loader thread finishes,
	 * and that null is what lets onWindowFocusChanged start loading. The overlay save path draws
	 * onto this bitmap through a Canvas before writing it out.
	 */
	Bitmap originalBitmap;
	/**
	 * Parsed from the TEMP_IMAGE_FILE_URI string extra in onCreate and used both for the thumbnail
	 * decode and for sizing the preview views.
	 */
	Uri originalUri;

	RelativeLayout textPinLayout,layoutFiltersSeekbar;
	/**
	 * filterImageView shows the rendered overlay or effect above the preview. Its visibility also
	 * decides which save path the apply handler takes: VISIBLE means overlay or effect, anything
	 * else means the GPU filter.
	 */
	ImageView filterImageView,imageview_filters_emboss,imageview_filters_original,imageview_filters_exposurem,imageview_filters_gamma,imageview_filters_highlight_shadow,
						imageview_filters_posterize,imageview_filters_sepia,imageview_filters_vignette,imageview_filters_white_balance,imageview_filters_hearts,imageview_filters_bubbles,
						imageview_filters_lensflare,imageview_filters_starry_night,imageview_filters_flowers,imageview_filters_ivy,imageview_filters_grunge,imageview_filters_angel,imageview_filters_summerof69,
						imageview_filters_sunrise,imageview_filters_western,imageview_filters_gritty,imageview_filters_cool,imageview_filters_chocolate;
	/**
	 * Holds the unfiltered full bitmap. Overlay and effect tiles hide the GPU view and show this
	 * one, so the translucent filterImageView above it blends the effect over the original in the
	 * preview.
	 */
	ImageView imageview_filters_secondcopy;
	/**
	 * Live GPU preview. Every GPU branch calls setFilter again after changing a parameter, so the
	 * view picks up the new value.
	 */
	GPUImageView imageView;
	SeekBar seekBar;

	/**
	 * Alpha from 0 to 255 that the overlay save path draws the effect with. applyFilterWithValue
	 * keeps it in step with the slider for overlay and effect types. It starts at 0, and the apply
	 * handler refreshes it before saving.
	 */
	int finalAlpha = 0;

	/**
	 * Set when the full bitmap is shown. It is true only for width strictly greater than height,
	 * so a square image uses the portrait overlay names. It is false until the load finishes.
	 */
	boolean isImageLandscape = false;

	/**
	 * Last slider value seen by onProgressChanged. It starts at 50, the value every tile resets
	 * the slider to. The apply handler re-applies it before saving, and ShowSeekValue stops moving
	 * the pin at 0 and 100.
	 */
	int progressValue = 50;

	/**
	 * GPU filter used for the preview and the GPU save path. Overlay and effect tiles set it to a
	 * plain GPUImageFilter, which matches none of the subclass checks in applyFilterWithValue, so
	 * the slider falls through to the currentFilterType branches.
	 */
	GPUImageFilter currentFilter;

	/**
	 * Scratch GPUImage. overlayFilter, each effect method and the GPU save path assign a fresh one
	 * to this field. pictureSavedListener calls deleteImage on whichever instance the field holds
	 * at that moment.
	 */
	GPUImage tempGPUImage;
	/**
	 * Output file from Utils.getTempPreviewFilePath. It is returned to the caller as the
	 * TEMP_IMAGE_FILE_URI extra by both save paths.
	 */
	String tempImagePath;
	/**
	 * Overlay file name picked by the last overlay tile, landscape or portrait variant. Effect
	 * tiles pass it on unchanged, and FilterBitmapAsync ignores it for them.
	 */
	String imagename;
	/**
	 * FILTER_TYPE value of the last overlay or effect tile, 0 until one is tapped. It keeps its
	 * value after a GPU tile is picked, because the instanceof checks in applyFilterWithValue run
	 * before it is consulted.
	 */
	int currentFilterType;

	// UI FIlters
	private static final int FILTER_TYPE_ANGEL = 1;
	/**
	 * For the overlay types (hearts, bubbles, lensflare, starry night, flowers, ivy, grunge) the
	 * value doubles as an index into filters. The JSON templates must therefore sit at those
	 * positions, for example the template at index 19 is read for hearts. The effect types only
	 * select a code path.
	 */
	private static final int FILTER_TYPE_COOL = 2;
	private static final int FILTER_TYPE_GRITTY = 5;
	private static final int FILTER_TYPE_SUMMEROF69 = 6;
	private static final int FILTER_TYPE_SUNRISE = 7;
	private static final int FILTER_TYPE_WESTERN = 8;
	private static final int FILTER_TYPE_CHOCOLATE = 9;
	private static final int FILTER_TYPE_GRUNGE = 10;
	private static final int FILTER_TYPE_STARRY_NIGHT = 11;
	private static final int FILTER_TYPE_BUBBLES = 18;
	private static final int FILTER_TYPE_HEARTS = 19;
	private static final int FILTER_TYPE_LENSFLARE = 20;
	private static final int FILTER_TYPE_FLOWERS= 22;
	private static final int FILTER_TYPE_IVY= 21;

	// Json Filters
	ArrayList<Filters> filters= new ArrayList<  Filters>();
	Filters selectedFilter = null;

	/**
	 * Written by FilterBitmapAsync.doInBackground on its worker thread and read by onPostExecute
	 * on the main thread.
	 */
	Bitmap effectBitmap;

	/**
	 * Loading waits for the window to gain focus and starts only while originalBitmap is null.
	 * Once the worker thread has set it, later focus changes do nothing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		if(hasFocus&&originalBitmap==null)
		{
			// One worker thread does everything in order: parse the overlay list, render every
			// thumbnail, then load the full image and signal the main thread. The overlay
			// thumbnails need the list, and the preview needs the full bitmap, so the order
			// matters.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{

					// Same vignette centre and parameters as the vignette tile in onClick, so the
					// thumbnail matches the preview at its default settings.
					PointF centerPoint = new PointF();
					centerPoint.x = 0.5f;
					centerPoint.y = 0.5f;
					// The filter_btn_size dimension bounds both sides of the thumbnail decode, so
					// every tile renders from one small bitmap instead of the full image.
					int size = (int) getResources().getDimension(R.dimen.filter_btn_size);
					final Bitmap tempBitmap = LargeImageOpener.getScaledAndRotatedBitmap(FiltersActivity.this, FiltersActivity.this.originalUri, size, size, true);

					// Overlay thumbnails below take their file names from filters by index, up to
					// get(22). getFilters parses on this thread, so the entries are in place, in
					// template order, when these lines run.
					getFilters();
					// This overload renders the thumbnail here on the worker thread with its own
					// GPUImage. Only setting the bitmap and hiding the tile's spinner are posted
					// to the main thread.
					createFilterForView(tempBitmap,imageview_filters_emboss,progressbar_filters_emboss,new GPUImageEmbossFilter());
					createFilterForView(tempBitmap,imageview_filters_emboss,progressbar_filters_emboss,new GPUImageEmbossFilter());
					createFilterForView(tempBitmap,imageview_filters_exposurem,progressbar_filters_exposurem,new GPUImageExposureFilter());
					createFilterForView(tempBitmap,imageview_filters_gamma,progressbar_filters_gamma,new GPUImageGammaFilter());
					createFilterForView(tempBitmap,imageview_filters_highlight_shadow,progressbar_filters_highlight_shadow,new GPUImageHighlightShadowFilter());
					createFilterForView(tempBitmap,imageview_filters_posterize,progressbar_filters_posterize,new GPUImagePosterizeFilter());
					createFilterForView(tempBitmap,imageview_filters_sepia,progressbar_filters_sepia,new GPUImageSepiaFilter());
					createFilterForView(tempBitmap,imageview_filters_vignette,progressbar_filters_vignette,new GPUImageVignetteFilter(centerPoint,new float[] {0.0f, 0.0f, 0.0f},0.3f,0.75f));
					createFilterForView(tempBitmap,imageview_filters_white_balance,progressbar_filters_white_balance,new GPUImageWhiteBalanceFilter());
					// The overlay thumbnails always use the portrait overlay file. These need at
					// least 23 parsed templates: with fewer, get throws IndexOutOfBoundsException
					// on this thread, and nothing below runs, including the full-image load. If an
					// overlay file cannot be opened, overlayFilter returns the thumbnail
					// unchanged.
					createFilterForView(imageview_filters_hearts,progressbar_filters_hearts,overlayFilter(filters.get(FILTER_TYPE_HEARTS).portraitOverlay,tempBitmap));
					createFilterForView(imageview_filters_bubbles,progressbar_filters_bubbles,overlayFilter(filters.get(FILTER_TYPE_BUBBLES).portraitOverlay,tempBitmap));
					createFilterForView(imageview_filters_lensflare,progressbar_filters_lensflare,overlayFilter(filters.get(FILTER_TYPE_LENSFLARE).portraitOverlay,tempBitmap));
					createFilterForView(imageview_filters_starry_night,progressbar_filters_starry_night,overlayFilter(filters.get(FILTER_TYPE_STARRY_NIGHT).portraitOverlay,tempBitmap));
					createFilterForView(imageview_filters_flowers,progressbar_filters_flowers,overlayFilter(filters.get(FILTER_TYPE_FLOWERS).portraitOverlay,tempBitmap));
					createFilterForView(imageview_filters_ivy,progressbar_filters_ivy,overlayFilter(filters.get(FILTER_TYPE_IVY).portraitOverlay,tempBitmap));
					createFilterForView(imageview_filters_grunge,progressbar_filters_grunge,overlayFilter(filters.get(FILTER_TYPE_GRUNGE).portraitOverlay,tempBitmap));
					// The effect thumbnails run the same multi-pass chains used at full size, here
					// on the small bitmap, and the other overload only posts the finished result.
					createFilterForView(imageview_filters_sunrise,progressbar_filters_sunrise,sunriseFilter(tempBitmap));
					createFilterForView(imageview_filters_western,progressbar_filters_western,westernFilter(tempBitmap));
					createFilterForView(imageview_filters_angel,progressbar_filters_angel,angelFilter(tempBitmap));
					createFilterForView(imageview_filters_gritty,progressbar_filters_gritty,grittyFilter(tempBitmap));
					createFilterForView(imageview_filters_cool,progressbar_filters_cool,coolFilter(tempBitmap));
					createFilterForView(imageview_filters_summerof69,progressbar_filters_summerof69,summerOf69(tempBitmap));
					createFilterForView(imageview_filters_chocolate,progressbar_filters_chocolate,chocolateFilter(tempBitmap));
					// The original tile gets the unfiltered thumbnail, posted after all the
					// filtered ones.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							imageview_filters_original.setImageBitmap(tempBitmap);
							progressbar_filters_original.setVisibility(View.GONE);
						}
					});

					// Requests a collection before the full-size decode, since the thumbnail
					// passes above leave many intermediate bitmaps unreferenced.
					System.gc();
					// The shared bitmap is released in pictureSavedListener through
					// Utils.recycleSharedBitmap after the preview stops referring to it.
					originalBitmap = Utils.getSharedBitmap(FiltersActivity.this, originalUri);
					// bitmapLoadFinishedHandler was created with the activity on the main thread,
					// so message 0 is handled there and can touch views.
					bitmapLoadFinishedHandler.sendEmptyMessage(0);

				}
				// Fills filters from the cached JSON list. If the file is absent, filters stays
				// empty and the overlay thumbnail lookups above fail.
				private void getFilters() {
				
					// The overlay images are read from this same filteroverlayimages folder by
					// overlayFilter, so the list and its files are expected side by side.
					final File f = new File(getCacheDir() + "/filteroverlayimages/filterOverlayImages.json");
					Log.e("Files::", ":"+f);
					Log.e("Files status::", ":"+f.exists());

					if(f.exists()){


						new Thread(new Runnable() {

							public void run() {

								try 
								{
									String jsonString= Utils.getStringFromFile(f.getAbsolutePath());
									JSONObject object = new JSONObject(jsonString);

									// Expects a top-level object whose templates array holds
									// objects with string fields id, portraitOverlay and
									// landscapeOverlay. getString throws if any of them is
									// missing.
									JSONArray array = object.getJSONArray("templates");
									Log.e("Array Size",""+array.length());

									for(int i = 0 ; i < array.length() ; i ++)
									{

										JSONObject templateObject=array.getJSONObject(i);
										Filters newFilters = new Filters();

										newFilters.id = templateObject.getString("id");
										newFilters.portraitOverlay = templateObject.getString("portraitOverlay");
										newFilters.landscapeOverlay = templateObject.getString("landscapeOverlay");

										// Entries are appended in array order, so list index i is
										// the template at position i. Duplicates are kept as they
										// come.
										filters.add(newFilters);
										Log.d("test",f.toString());
										Log.e("test", "Loaded json: " + f.getName() + " "+newFilters.id+","+newFilters.portraitOverlay+","+ newFilters.landscapeOverlay);
									}
								} 
								catch (Exception e) 
								{
									// A parse error ends the loop, but the templates added before
									// it stay in filters.
									e.printStackTrace();
								}
							} 
						}).run();
					}
				}
			}
			).start();
		}
	}

	/**
	 * Only binds views, registers listeners and reads the image URI. The heavy decoding is
	 * deferred to onWindowFocusChanged, so the layout can come up first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filters);

		ButtonWithText closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		ButtonWithText applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.textview_titlebar_text);
		title.setText(R.string.filters_title);

		mainLayout =(RelativeLayout)findViewById(R.id.mainLayout);

		// filterImageView is brought to the front so the overlay draws above the GPU preview in
		// the shared parent.
		imageView = (GPUImageView) findViewById(R.id.imageview_filters);
		filterImageView = (ImageView) findViewById(R.id.imageview_filters_overlay);
		filterImageView.bringToFront();
		view_pop = findViewById(R.id.view_popup);

		progressbar_filters = (RelativeLayout) findViewById(R.id.progress_preview_filters);

		// Every tile registers this activity, and onClick dispatches on the view id.
		// imageview_filters_secondcopy below is display-only and gets no listener.
		imageview_filters_emboss = (ImageView) findViewById(R.id.imageview_filters_emboss);
		imageview_filters_emboss.setOnClickListener(this);
		imageview_filters_exposurem = (ImageView) findViewById(R.id.imageview_filters_exposurem);
		imageview_filters_exposurem.setOnClickListener(this);
		imageview_filters_gamma = (ImageView) findViewById(R.id.imageview_filters_gamma);
		imageview_filters_gamma.setOnClickListener(this);
		imageview_filters_highlight_shadow = (ImageView) findViewById(R.id.imageview_filters_highlight_shadow);
		imageview_filters_highlight_shadow.setOnClickListener(this);
		imageview_filters_original = (ImageView) findViewById(R.id.imageview_filters_original);
		imageview_filters_original.setOnClickListener(this);
		imageview_filters_posterize = (ImageView) findViewById(R.id.imageview_filters_posterize);
		imageview_filters_posterize.setOnClickListener(this);
		imageview_filters_sepia = (ImageView) findViewById(R.id.imageview_filters_sepia);
		imageview_filters_sepia.setOnClickListener(this);
		imageview_filters_vignette = (ImageView) findViewById(R.id.imageview_filters_vignette);
		imageview_filters_vignette.setOnClickListener(this);
		imageview_filters_white_balance = (ImageView) findViewById(R.id.imageview_filters_white_balance);
		imageview_filters_white_balance.setOnClickListener(this);
		imageview_filters_hearts = (ImageView) findViewById(R.id.imageview_filters_hearts);
		imageview_filters_hearts.setOnClickListener(this);
		imageview_filters_bubbles = (ImageView) findViewById(R.id.imageview_filters_bubbles);
		imageview_filters_bubbles.setOnClickListener(this);
		imageview_filters_lensflare = (ImageView) findViewById(R.id.imageview_filters_lensflare);
		imageview_filters_lensflare.setOnClickListener(this);
		imageview_filters_starry_night = (ImageView) findViewById(R.id.imageview_filters_starry_night);
		imageview_filters_starry_night.setOnClickListener(this);
		imageview_filters_flowers = (ImageView) findViewById(R.id.imageview_filters_flowers);
		imageview_filters_flowers.setOnClickListener(this);
		imageview_filters_ivy = (ImageView) findViewById(R.id.imageview_filters_ivy);
		imageview_filters_ivy.setOnClickListener(this);
		imageview_filters_grunge = (ImageView) findViewById(R.id.imageview_filters_grunge);
		imageview_filters_grunge.setOnClickListener(this);
		imageview_filters_angel = (ImageView) findViewById(R.id.imageview_filters_angel);
		imageview_filters_angel.setOnClickListener(this);
		imageview_filters_summerof69 = (ImageView) findViewById(R.id.imageview_filters_summerof69);
		imageview_filters_summerof69.setOnClickListener(this);
		imageview_filters_sunrise = (ImageView) findViewById(R.id.imageview_filters_sunrise);
		imageview_filters_sunrise.setOnClickListener(this);
		imageview_filters_western = (ImageView) findViewById(R.id.imageview_filters_western);
		imageview_filters_western.setOnClickListener(this);
		imageview_filters_gritty = (ImageView) findViewById(R.id.imageview_filters_gritty);
		imageview_filters_gritty.setOnClickListener(this);
		imageview_filters_cool = (ImageView) findViewById(R.id.imageview_filters_cool);
		imageview_filters_cool.setOnClickListener(this);
		imageview_filters_chocolate = (ImageView) findViewById(R.id.imageview_filters_chocolate);
		imageview_filters_chocolate.setOnClickListener(this);
		imageview_filters_secondcopy = (ImageView) findViewById(R.id.imageview_filters_secondcopy);
		
		textPinLayout =(RelativeLayout)findViewById(R.id.layoutFiltersPin);
		layoutFiltersSeekbar  =(RelativeLayout)findViewById(R.id.layout_filters_seekbar);

		// Each caption is looked up so the selection code can restyle it and reach its parent
		// layout.
		textview_filters_emboss = (TextView) findViewById(R.id.textview_filters_emboss);
		textview_filters_exposurem = (TextView) findViewById(R.id.textview_filters_exposurem);
		textview_filters_gamma = (TextView) findViewById(R.id.textview_filters_gamma);
		textview_filters_highlight_shadow = (TextView) findViewById(R.id.textview_filters_highlight_shadow);
		textview_filters_original = (TextView) findViewById(R.id.textview_filters_original);
		textview_filters_posterize = (TextView) findViewById(R.id.textview_filters_posterize);
		textview_filters_sepia = (TextView) findViewById(R.id.textview_filters_sepia);
		textview_filters_vignette = (TextView) findViewById(R.id.textview_filters_vignette);
		textview_filters_white_balance = (TextView) findViewById(R.id.textview_filters_white_balance);
		textview_filters_hearts = (TextView) findViewById(R.id.textview_filters_hearts);
		textview_filters_bubbles = (TextView) findViewById(R.id.textview_filters_bubbles);
		textview_filters_lensflare = (TextView) findViewById(R.id.textview_filters_lensflare);
		textview_filters_starry_night = (TextView) findViewById(R.id.textview_filters_starry_night);
		textview_filters_angel = (TextView) findViewById(R.id.textview_filters_angel);
		textview_filters_flowers = (TextView) findViewById(R.id.textview_filters_flowers);
		textview_filters_summerof69 = (TextView) findViewById(R.id.textview_filters_summerof69);
		textview_filters_western = (TextView) findViewById(R.id.textview_filters_western);
		textview_filters_gritty = (TextView) findViewById(R.id.textview_filters_gritty);
		textview_filters_cool = (TextView) findViewById(R.id.textview_filters_cool);
		textview_filters_chocolate = (TextView) findViewById(R.id.textview_filters_chocolate);
		textview_filters_sunrise = (TextView) findViewById(R.id.textview_filters_sunrise);
		textview_filters_ivy = (TextView) findViewById(R.id.textview_filters_ivy);
		textview_filters_grunge = (TextView) findViewById(R.id.textview_filters_grunge);

		progressbar_filters_emboss = (ProgressBar) findViewById(R.id.progress_filters_emboss);
		progressbar_filters_exposurem = (ProgressBar) findViewById(R.id.progress_filters_exposurem);
		progressbar_filters_gamma = (ProgressBar) findViewById(R.id.progress_filters_gamma);
		progressbar_filters_highlight_shadow = (ProgressBar) findViewById(R.id.progress_filters_highlight_shadow);
		progressbar_filters_original = (ProgressBar) findViewById(R.id.progress_filters_original);
		progressbar_filters_posterize = (ProgressBar) findViewById(R.id.progress_filters_posterize);
		progressbar_filters_sepia = (ProgressBar) findViewById(R.id.progress_filters_sepia);
		progressbar_filters_vignette = (ProgressBar) findViewById(R.id.progress_filters_vignette);
		progressbar_filters_white_balance = (ProgressBar) findViewById(R.id.progress_filters_white_balance);
		progressbar_filters_hearts = (ProgressBar) findViewById(R.id.progress_filters_hearts);
		progressbar_filters_bubbles = (ProgressBar) findViewById(R.id.progress_filters_bubbles);
		progressbar_filters_lensflare = (ProgressBar) findViewById(R.id.progress_filters_lensflare);
		progressbar_filters_starry_night = (ProgressBar) findViewById(R.id.progress_filters_starry_night);
		progressbar_filters_angel = (ProgressBar) findViewById(R.id.progress_filters_angel);
		progressbar_filters_flowers = (ProgressBar) findViewById(R.id.progress_filters_flowers);
		progressbar_filters_summerof69 = (ProgressBar) findViewById(R.id.progress_filters_summerof69);
		progressbar_filters_sunrise = (ProgressBar) findViewById(R.id.progress_filters_sunrise);
		progressbar_filters_western = (ProgressBar) findViewById(R.id.progress_filters_western);
		progressbar_filters_gritty = (ProgressBar) findViewById(R.id.progress_filters_gritty);
		progressbar_filters_cool = (ProgressBar) findViewById(R.id.progress_filters_cool);
		progressbar_filters_chocolate = (ProgressBar) findViewById(R.id.progress_filters_chocolate);
		progressbar_filters_ivy = (ProgressBar) findViewById(R.id.progress_filters_ivy);
		progressbar_filters_grunge = (ProgressBar) findViewById(R.id.progress_filters_grunge);

		// Both applyFilterWithValue and the overlay opacity use this bar's value. GPU mappings
		// divide by getMax, but overlay opacity divides by 100, so the two agree only when the
		// layout's maximum is 100.
		seekBar = (SeekBar) findViewById(R.id.seekBar_filters);
		seekBar.setOnSeekBarChangeListener(this);
		textViewFiltersValue = (TextView) findViewById(R.id.txv_filterValue);
		// The value label uses the medium weight, while unselected captions get the light weight
		// in resetAndSelectImageViews.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		textViewFiltersValue.setTypeface(font);
		
		// The pre-draw listener removes itself on its first call, see onPreDraw.
		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.addOnPreDrawListener(this);
		if (getIntent() != null) 
		{
			// The caller must supply TEMP_IMAGE_FILE_URI as a string extra. Uri.parse throws
			// NullPointerException on null, so the activity cannot start without it.
			originalUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		}

		// Begins with the identity filter and the original tile highlighted, matching what
		// bitmapLoadFinishedHandler shows once the image is loaded.
		currentFilter = new GPUImageFilter();
		resetAndSelectImageViews(R.id.imageview_filters_original);

	}

	/**
	 * Runs once. It unregisters itself and returns false, which cancels the drawing pass in
	 * progress, so the first frame is skipped and later frames draw normally.
	 */
	@Override
	public boolean onPreDraw() 
	{

		ViewTreeObserver vto = imageView.getViewTreeObserver();
		vto.removeOnPreDrawListener(this);
		return false;
	}

	/**
	 * The progress overlay is shown before dispatch. GPU branches hide it again before returning,
	 * and overlay or effect branches leave it for FilterBitmapAsync.onPostExecute to hide. Close
	 * and apply keep it until the activity finishes.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) 
	{

		progressbar_filters.bringToFront();
		mainLayout.invalidate(); 
		progressbar_filters.setVisibility(View.VISIBLE);

		int id = v.getId();
		// Close returns ADJUST_OPERATION_FAIL with no intent, so the caller gets no image path.
		if (id == R.id.btn_titlebar_close)
		{
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();
		}
		else if (id == R.id.btn_titlebar_apply)
		{
			// The save runs from handler message 1, after this click handler has returned, with
			// the progress overlay already made visible.
			progressbar_filters.bringToFront();
			progressbar_filters.setVisibility(View.VISIBLE);
			handler.sendEmptyMessage(1);
		}
		else if (id == R.id.imageview_filters_emboss)
		{
			// GPU branches show the GPU view and hide both overlay views. With filterImageView no
			// longer VISIBLE, apply takes the GPU save path with currentFilter.
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			final GPUImageEmbossFilter embossFilter = new GPUImageEmbossFilter();
			imageView.setFilter(embossFilter);

			currentFilter = embossFilter;
			// setProgress only calls onProgressChanged when the value changes, so the slider's 50
			// is also applied here: without it a bar already at 50 would leave the preview on the
			// filter's constructor defaults while apply saves the slider's value.
			seekBar.setProgress(50);
			applyFilterWithValue(50);
			view_pop.setVisibility(View.VISIBLE);
			layoutFiltersSeekbar.setVisibility(View.VISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_exposurem)
		{
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			final GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
			imageView.setFilter(exposureFilter);

			currentFilter = exposureFilter;
			seekBar.setProgress(50);
			applyFilterWithValue(50);
			view_pop.setVisibility(View.VISIBLE);
			layoutFiltersSeekbar.setVisibility(View.VISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_gamma)
		{
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			final GPUImageGammaFilter gammaFilter = new GPUImageGammaFilter();
			imageView.setFilter(gammaFilter);

			currentFilter = gammaFilter;
			seekBar.setProgress(50);
			applyFilterWithValue(50);
			view_pop.setVisibility(View.VISIBLE);
			layoutFiltersSeekbar.setVisibility(View.VISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_highlight_shadow)
		{
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			final GPUImageHighlightShadowFilter highlightShadowFilter = new GPUImageHighlightShadowFilter();
			imageView.setFilter(highlightShadowFilter);

			currentFilter = highlightShadowFilter;
			seekBar.setProgress(50);
			applyFilterWithValue(50);
			view_pop.setVisibility(View.VISIBLE);
			layoutFiltersSeekbar.setVisibility(View.VISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_original)
		{
			// Original sets the identity filter and hides the slider without applying a value.
			// Apply then saves the image through the GPU path with no visible change.
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			final GPUImageFilter gpuFilter = new GPUImageFilter();
			imageView.setFilter(gpuFilter);

			currentFilter = gpuFilter;
			seekBar.setProgress(50);
			view_pop.setVisibility(View.INVISIBLE);
			layoutFiltersSeekbar.setVisibility(View.INVISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_posterize)
		{
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			final GPUImagePosterizeFilter posterizeFilter = new GPUImagePosterizeFilter();
			imageView.setFilter(posterizeFilter);

			currentFilter = posterizeFilter;
			seekBar.setProgress(50);
			applyFilterWithValue(50);
			view_pop.setVisibility(View.VISIBLE);
			layoutFiltersSeekbar.setVisibility(View.VISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_sepia)
		{
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			final GPUImageSepiaFilter sepiaFilter = new GPUImageSepiaFilter();
			imageView.setFilter(sepiaFilter);

			currentFilter = sepiaFilter;
			seekBar.setProgress(50);
			applyFilterWithValue(50);
			view_pop.setVisibility(View.VISIBLE);
			layoutFiltersSeekbar.setVisibility(View.VISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_vignette)
		{
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			PointF centerPoint = new PointF();
			centerPoint.x = 0.5f;
			centerPoint.y = 0.5f;
			// Same parameters as the vignette thumbnail. applyFilterWithValue then replaces the
			// start value based on the slider, leaving the end at 0.75.
			final GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f);
			Log.e("currentFilter-8 ",""+currentFilter);
			imageView.setFilter(vignetteFilter);

			currentFilter = vignetteFilter;
			seekBar.setProgress(50);
			applyFilterWithValue(50);
			view_pop.setVisibility(View.VISIBLE);
			layoutFiltersSeekbar.setVisibility(View.VISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_white_balance)
		{
			imageView.setVisibility(View.VISIBLE);
			filterImageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.GONE);

			final GPUImageWhiteBalanceFilter whiteBalanceFilter = new GPUImageWhiteBalanceFilter();
			imageView.setFilter(whiteBalanceFilter);

			currentFilter = whiteBalanceFilter;
			seekBar.setProgress(50);
			applyFilterWithValue(50);
			view_pop.setVisibility(View.VISIBLE);
			layoutFiltersSeekbar.setVisibility(View.VISIBLE);
			resetAndSelectImageViews(v.getId());
			progressbar_filters.setVisibility(View.GONE);
		}
		else if (id == R.id.imageview_filters_hearts)
		{
			// Overlay branches swap the GPU view for the unfiltered copy and show filterImageView,
			// which both selects the overlay save path and keeps the progress overlay up until the
			// task posts its result. The file name comes from the parsed list, with the landscape
			// or portrait variant chosen by isImageLandscape.
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			imagename = isImageLandscape?filters.get(FILTER_TYPE_HEARTS).landscapeOverlay:filters.get(FILTER_TYPE_HEARTS).portraitOverlay;
			Log.e("imagename","" + imagename);
			currentFilterType = FILTER_TYPE_HEARTS;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			mainLayout.invalidate();
			// Passes the current originalBitmap. If it is still null because loading has not
			// finished, the task renders nothing and the overlay view is left empty.
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_bubbles)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			imagename = isImageLandscape?filters.get(FILTER_TYPE_BUBBLES).landscapeOverlay:filters.get(FILTER_TYPE_BUBBLES).portraitOverlay;
			currentFilterType = FILTER_TYPE_BUBBLES;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_lensflare)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			imagename = isImageLandscape?filters.get(FILTER_TYPE_LENSFLARE).landscapeOverlay:filters.get(FILTER_TYPE_LENSFLARE).portraitOverlay;
			currentFilterType = FILTER_TYPE_LENSFLARE;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_starry_night)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			imagename = isImageLandscape?filters.get(FILTER_TYPE_STARRY_NIGHT).landscapeOverlay:filters.get(FILTER_TYPE_STARRY_NIGHT).portraitOverlay;
			Log.e("imagename","" + imagename);
			currentFilterType = FILTER_TYPE_STARRY_NIGHT;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_flowers)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			
			imagename = isImageLandscape?filters.get(FILTER_TYPE_FLOWERS).landscapeOverlay:filters.get(FILTER_TYPE_FLOWERS).portraitOverlay;
			currentFilterType = FILTER_TYPE_FLOWERS;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_ivy)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			
			imagename = isImageLandscape?filters.get(FILTER_TYPE_IVY).landscapeOverlay:filters.get(FILTER_TYPE_IVY).portraitOverlay;
			currentFilterType = FILTER_TYPE_IVY;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_grunge)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			
			imagename = isImageLandscape?filters.get(FILTER_TYPE_GRUNGE).landscapeOverlay:filters.get(FILTER_TYPE_GRUNGE).portraitOverlay;
			currentFilterType = FILTER_TYPE_GRUNGE;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_angel)
		{
			// Effect branches set currentFilterType before execute, because doInBackground picks
			// the effect from that field. imagename is passed through unchanged and is not read
			// for these types.
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			currentFilterType = FILTER_TYPE_ANGEL;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_summerof69)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			currentFilterType = FILTER_TYPE_SUMMEROF69;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_western)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			currentFilterType = FILTER_TYPE_WESTERN;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_sunrise)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			currentFilterType = FILTER_TYPE_SUNRISE;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_gritty)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			currentFilterType = FILTER_TYPE_GRITTY;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_cool)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			currentFilterType = FILTER_TYPE_COOL;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
		else if (id == R.id.imageview_filters_chocolate)
		{
			currentFilter = new GPUImageFilter();
			imageView.setVisibility(View.GONE);
			imageview_filters_secondcopy.setVisibility(View.VISIBLE);
			currentFilterType = FILTER_TYPE_CHOCOLATE;
			filterImageView.setVisibility(View.VISIBLE);
			filterImageView.bringToFront();
			new FilterBitmapAsync().execute(imagename,originalBitmap);
			resetAndSelectImageViews(v.getId());
		}
	}

	/**
	 * Decodes the image again with bounds of half the loaded bitmap's size, for example 4000x3000
	 * gives bounds of 2000x1500. It needs originalBitmap to be loaded first.
	 */
	Bitmap LowerBitmap(){

		return LargeImageOpener.getScaledAndRotatedBitmap(FiltersActivity.this, originalUri, (originalBitmap.getWidth())/2,(originalBitmap.getHeight())/2,true);
	}

	/**
	 * Moves the value pin with the finger on down and move and hides it on up. Returning false
	 * leaves the touched view's own handling, such as dragging the seek bar, in place.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			ShowSeekValue((int) event.getX(), textViewFiltersValue.getTop());
			textPinLayout.setVisibility(View.VISIBLE);

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			ShowSeekValue((int) event.getX(), textViewFiltersValue.getTop());

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			textPinLayout.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	/**
	 * Moves the pin only while the value is strictly between 0 and 100 and x - 40 lies strictly
	 * between 0 and the bar width minus 40. For example, x 200 on a 600-pixel bar passes with 160,
	 * and the pin's left margin becomes 120.
	 */
	private void ShowSeekValue(int x, int y) 
	{
		if (progressValue != 0 && progressValue != 100)
			if (x - 40 > 0 && x - 40 < (seekBar.getWidth() - 40)) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textPinLayout.getLayoutParams();
				lp.leftMargin = x - 40 - 40;

				textPinLayout.setLayoutParams(lp);
			}

	}

	/**
	 * Called for user drags and for setProgress calls that change the value, so tile selection and
	 * onPostExecute also reach applyFilterWithValue through here. For example, 50 shows the label
	 * 50%.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{

		progressValue = progress;
		textViewFiltersValue.setText(String.valueOf(progressValue)+"%");
		applyFilterWithValue(progress);

	}

	/**
	 * The pin is visible only while the thumb is held. onStopTrackingTouch removes it with GONE,
	 * while onTouch uses INVISIBLE on release.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		textPinLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		textPinLayout.setVisibility(View.GONE);
	}

	/**
	 * The instanceof checks run first, so any GPU filter wins over currentFilterType. A plain
	 * GPUImageFilter matches none and falls through to the overlay opacity branches, and with
	 * currentFilterType still 0 nothing changes.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void applyFilterWithValue(int progress)
	{
		if (currentFilter instanceof GPUImageBrightnessFilter) {
			// Maps the slider onto -1 to 1 with 0 at the centre. With a maximum of 100, progress
			// 75 gives 0.5.
			float brightness = ((float)progress / (float)seekBar.getMax() - 0.5f) * 2f;
			((GPUImageBrightnessFilter) currentFilter).setBrightness(brightness);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageContrastFilter) {

			// Maps onto 0 to 2, so 50 gives 1. Saturation and sepia below use the same range.
			float contrast = ((float)progress / (float)seekBar.getMax()) * 2f;
			((GPUImageContrastFilter) currentFilter).setContrast(contrast);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageSaturationFilter) {

			float saturation = (float)progress / (float)seekBar.getMax() * 2f;
			((GPUImageSaturationFilter) currentFilter).setSaturation(saturation);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageSharpenFilter) {

			// Maps onto -4 to 4 with 0 at the centre, for example 25 gives -2.
			float sharpen = ((float)progress / (float)seekBar.getMax() - 0.5f) * 8f;
			((GPUImageSharpenFilter) currentFilter).setSharpness(sharpen);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageGammaFilter) {

			// Inverted onto 3 down to 0: progress 0 gives 3, 50 gives 1.5 and 100 gives 0.
			float gamma = ((float)(seekBar.getMax() - progress) / (float)seekBar.getMax()) * 3f;
			((GPUImageGammaFilter) currentFilter).setGamma(gamma);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageEmbossFilter) {

			// Maps onto 0 to 3, so the default 50 gives an intensity of 1.5.
			float intensity = ((float)progress / (float)seekBar.getMax()) * 3f;
			((GPUImageEmbossFilter) currentFilter).setIntensity(intensity);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImagePosterizeFilter) {

			// Inverted and truncated to an int. Progress 50 of 100 gives 25 colour levels, and
			// progress 98 and above give 1, the fewest the filter can divide a colour by.
			float intensity = ((float)(seekBar.getMax() - progress) / (float)seekBar.getMax()) * 50f;
			((GPUImagePosterizeFilter) currentFilter).setColorLevels(Math.max(1, (int)intensity));
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageSepiaFilter)  {

			float amount = (float)progress / (float)seekBar.getMax() * 2f;
			((GPUImageSepiaFilter) currentFilter).setIntensity(amount);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageExposureFilter)  {

			// Maps onto -5 to 5 with 0 at the centre, so progress 60 gives an exposure of 1.
			float exposure = ((float)progress / (float)seekBar.getMax() - 0.5f) * 10f;
			((GPUImageExposureFilter) currentFilter).setExposure(exposure);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageHighlightShadowFilter)  {

			// One value from 0 to 1 drives both highlights and shadows, so 50 sets each to 0.5.
			float amount = (float)progress / (float)seekBar.getMax() * 1f;
			((GPUImageHighlightShadowFilter) currentFilter).setHighlights(amount);
			((GPUImageHighlightShadowFilter) currentFilter).setShadows(amount);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageWhiteBalanceFilter)  {

			// Maps the seek bar inversely onto a temperature between 2000 and 8000
			float amount = ((float)(seekBar.getMax() - progress) / (float)seekBar.getMax()) * 6000f + 2000f;
			((GPUImageWhiteBalanceFilter) currentFilter).setTemperature(amount);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilter instanceof GPUImageVignetteFilter)  {

			// Inverted start from 0.75 down to 0, for example 50 gives 0.375. The end stays at the
			// constructor's 0.75, so at 0 the start equals the end.
			float amount = ((float)(seekBar.getMax() - progress) / (float)seekBar.getMax()) * 0.75f;
			((GPUImageVignetteFilter) currentFilter).setVignetteStart(amount);
			imageView.setFilter(currentFilter);
		}
		else if (currentFilterType == FILTER_TYPE_ANGEL)
		{
			// Integer scaling onto 0 to 255, so 50 gives 127 and 100 gives 255. finalAlpha keeps
			// the same value for the save path, and every overlay and effect branch below does the
			// same.
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_SUMMEROF69)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_SUNRISE)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_WESTERN)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_GRITTY)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_COOL)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_CHOCOLATE)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_HEARTS)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_BUBBLES)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_LENSFLARE)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_STARRY_NIGHT)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_FLOWERS)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_IVY)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
		else if (currentFilterType == FILTER_TYPE_GRUNGE)
		{
			int opacity = progress * 255 / 100;
			filterImageView.setImageAlpha(opacity);
			finalAlpha = opacity;
		}
	}

	/**
	 * Resets every caption to the light font and the deselected colours, then highlights only the
	 * tile whose id matches. An id with no branch leaves everything deselected. The typeface is
	 * created from assets on each call.
	 */
	private void resetAndSelectImageViews(int selectImageViewId) {

		// Code to set different font for unselected hanging tabs
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		textview_filters_emboss.setTypeface(font);
		textview_filters_original.setTypeface(font);
		textview_filters_exposurem.setTypeface(font);
		textview_filters_gamma.setTypeface(font);
		textview_filters_highlight_shadow.setTypeface(font);
		textview_filters_posterize.setTypeface(font);
		textview_filters_sepia.setTypeface(font);
		textview_filters_vignette.setTypeface(font);
		textview_filters_white_balance.setTypeface(font);
		textview_filters_hearts.setTypeface(font);
		textview_filters_bubbles.setTypeface(font);
		textview_filters_lensflare.setTypeface(font);
		textview_filters_starry_night.setTypeface(font);
		textview_filters_flowers.setTypeface(font);
		textview_filters_angel.setTypeface(font);
		textview_filters_summerof69.setTypeface(font);
		textview_filters_sunrise.setTypeface(font);
		textview_filters_western.setTypeface(font);
		textview_filters_gritty.setTypeface(font);
		textview_filters_cool.setTypeface(font);
		textview_filters_chocolate.setTypeface(font);
		textview_filters_ivy.setTypeface(font);
		textview_filters_grunge.setTypeface(font);

		deselectAll();
		if (selectImageViewId == R.id.imageview_filters_emboss) {
			// The highlight goes on the caption's parent LinearLayout with white text, the reverse
			// of deselectAll's white background and grey text.
			final LinearLayout v = (LinearLayout) textview_filters_emboss.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_emboss.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_exposurem) {
			final LinearLayout v = (LinearLayout) textview_filters_exposurem.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_exposurem.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_gamma) {
			final LinearLayout v = (LinearLayout) textview_filters_gamma.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_gamma.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_highlight_shadow) {
			final LinearLayout v = (LinearLayout) textview_filters_highlight_shadow.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_highlight_shadow.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_original) {
			final LinearLayout v = (LinearLayout) textview_filters_original.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_original.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_posterize) {
			final LinearLayout v = (LinearLayout) textview_filters_posterize.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_posterize.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_sepia) {
			final LinearLayout v = (LinearLayout) textview_filters_sepia.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_sepia.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_vignette) {
			final LinearLayout v = (LinearLayout) textview_filters_vignette.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_vignette.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_white_balance) {
			final LinearLayout v = (LinearLayout) textview_filters_white_balance.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_white_balance.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_hearts) {
			final LinearLayout v = (LinearLayout) textview_filters_hearts.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_hearts.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_bubbles) {
			final LinearLayout v = (LinearLayout) textview_filters_bubbles.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_bubbles.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_lensflare) {
			final LinearLayout v = (LinearLayout) textview_filters_lensflare.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_lensflare.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_starry_night) {
			final LinearLayout v = (LinearLayout) textview_filters_starry_night.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_starry_night.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_flowers) {
			final LinearLayout v = (LinearLayout) textview_filters_flowers.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_flowers.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_angel) {
			final LinearLayout v = (LinearLayout) textview_filters_angel.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_angel.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_summerof69) {
			final LinearLayout v = (LinearLayout) textview_filters_summerof69.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_summerof69.setTextColor(Color.rgb(255, 255, 255));
		}
		
		else if (selectImageViewId == R.id.imageview_filters_sunrise) {
			final LinearLayout v = (LinearLayout) textview_filters_sunrise.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_sunrise.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_western) {
			final LinearLayout v = (LinearLayout) textview_filters_western.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_western.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_gritty) {
			final LinearLayout v = (LinearLayout) textview_filters_gritty.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_gritty.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_cool) {
			final LinearLayout v = (LinearLayout) textview_filters_cool.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_cool.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_chocolate) {
			final LinearLayout v = (LinearLayout) textview_filters_chocolate.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_chocolate.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_ivy) {
			final LinearLayout v = (LinearLayout) textview_filters_ivy.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_ivy.setTextColor(Color.rgb(255, 255, 255));
		}
		else if (selectImageViewId == R.id.imageview_filters_grunge) {
			final LinearLayout v = (LinearLayout) textview_filters_grunge.getParent();
			v.setBackgroundColor(Color.rgb(48, 133, 222));
			textview_filters_grunge.setTextColor(Color.rgb(255, 255, 255));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Back finishes without calling setResult here, so the caller gets whatever result was set
	 * before, by default RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Whitens every direct child of the container layout, whichever tile it belongs to, and greys
	 * every caption. The highlight step in resetAndSelectImageViews must therefore come after this
	 * call.
	 */
	public void deselectAll() {

		final LinearLayout container = (LinearLayout) findViewById(R.id.container);
		int childcount = container.getChildCount();
		for (int i = 0; i < childcount; i++) {
			View v = container.getChildAt(i);
			v.setBackgroundColor(Color.rgb(255, 255, 255));
		}
		textview_filters_emboss.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_original.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_exposurem.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_gamma.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_highlight_shadow.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_posterize.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_sepia.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_vignette.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_white_balance.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_hearts.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_bubbles.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_lensflare.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_starry_night.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_flowers.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_angel.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_summerof69.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_sunrise.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_western.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_gritty.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_cool.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_chocolate.setTextColor(Color.rgb(127, 127, 127));

		textview_filters_ivy.setTextColor(Color.rgb(127, 127, 127));
		textview_filters_grunge.setTextColor(Color.rgb(127, 127, 127));
	}

	/**
	 * Created with the activity on the main thread, so messages are handled there. Only message 1
	 * is handled; it comes from the apply button.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			if(msg.what==1){

				// Pushes the current slider value into currentFilter before saving, so the GPU
				// path below renders with the same parameters the preview showed. For overlay
				// types it only sets the preview alpha and finalAlpha to the same value again.
				// It touches the views, so it runs here on the main thread; the full-size
				// rendering and writing below run on their own thread, so the progress overlay
				// shows and the screen keeps responding meanwhile.
				applyFilterWithValue(progressValue);
				new Thread(new Runnable() {

					@Override
					public void run() {

						// VISIBLE after an overlay or effect tile, GONE after a GPU tile, and
						// INVISIBLE after loading before any tile is tapped. The last two both
						// take the GPU path.
						if(filterImageView.getVisibility() == View.VISIBLE) 
						{
							// The effect is drawn directly onto originalBitmap, so the saved PNG
							// is the original with the effect composited over it at finalAlpha.
							Canvas c = new Canvas(originalBitmap);
							ImageView imageView=new ImageView(FiltersActivity.this);
							// The throwaway view is laid out at the bitmap's exact size with
							// FIT_XY, so its drawable fills the whole canvas when drawn.
							imageView.measure(originalBitmap.getWidth(),originalBitmap.getHeight());
							imageView.layout(0,0,originalBitmap.getWidth(),originalBitmap.getHeight());
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);  

							Bitmap finalbitmap=null;
							Log.e("currentfiltertype","::"+currentFilterType);
							// The effect is computed from originalBitmap before anything is drawn
							// onto it. Overlay types use fixed file names here, with the _width
							// variant when the image is landscape, read from the same cache
							// folder.
							if(currentFilterType == FILTER_TYPE_BUBBLES)
							{
								finalbitmap = overlayFilter(isImageLandscape?"bubbles_width.png" : "bubbles.png",originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_HEARTS)
							{
								finalbitmap = overlayFilter(isImageLandscape?"hearts_width.png" : "hearts.png",originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_LENSFLARE)
							{
								finalbitmap = overlayFilter(isImageLandscape?"lensflare_width.png" : "lensflare.png",originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_STARRY_NIGHT)
							{
								finalbitmap = overlayFilter(isImageLandscape?"starry_night_width.png" : "starry_night.png",originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_FLOWERS)
							{
								finalbitmap = overlayFilter(isImageLandscape?"flower_width.png" : "flower.png",originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_IVY)
							{
								finalbitmap = overlayFilter(isImageLandscape?"ivy_width.png" : "ivy.png",originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_GRUNGE)
							{
								finalbitmap = overlayFilter(isImageLandscape?"grunge_width.png" : "grunge.png",originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_ANGEL) 
							{
								// Effect types rerun their chains on the full bitmap instead of
								// reusing the preview's effectBitmap.
								finalbitmap = angelFilter(originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_SUMMEROF69) 
							{
								finalbitmap = summerOf69(originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_SUNRISE) 
							{
								finalbitmap = sunriseFilter(originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_WESTERN) 
							{
								finalbitmap = westernFilter(originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_GRITTY) 
							{
								finalbitmap = grittyFilter(originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_COOL) 
							{
								finalbitmap = coolFilter(originalBitmap);
							}
							else if(currentFilterType == FILTER_TYPE_CHOCOLATE) 
							{
								finalbitmap = chocolateFilter(originalBitmap);
							}

							imageView.setImageBitmap(finalbitmap);
							// Uses the same opacity as the preview. For example, a slider at 50
							// gives alpha 127, so the effect covers the original at about half
							// strength.
							imageView.setImageAlpha(finalAlpha);
							Log.d("test", " " + (seekBar.getProgress()*255/100));
							imageView.draw(c);

							tempImagePath = Utils.getTempPreviewFilePath(FiltersActivity.this);

							try 
							{
								FileOutputStream fos =new FileOutputStream(tempImagePath);
								// PNG is lossless, so the quality argument of 100 has no effect on
								// the output.
								originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								FiltersActivity.this.setResult(RESULT_OK);

								Intent intent = new Intent();
								intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
								setResult(RESULT_OK, intent);
								FiltersActivity.this.finish();

							}
							catch (FileNotFoundException e) 
							{
								// Only the stack trace is printed. No result is set and the
								// activity stays open behind the progress overlay.
								e.printStackTrace();
							} 
						}
						else
						{
							// GPU filter path. The filter is rendered through a fresh GPUImage at
							// full size and written to the temp path here (saveToPictures would
							// write under the public Pictures folder, taking the path as a file name
							// there). The activity finishes from pictureSavedListener, on the main
							// thread.
							tempGPUImage = new GPUImage(FiltersActivity.this);
							tempGPUImage.setImage(originalBitmap);
							// currentFilter already holds the slider's parameters, because the
							// handler applied progressValue just before this thread started.
							tempGPUImage.setFilter(currentFilter);
							try 
							{
								Log.e("tempImagePath",""+tempImagePath);
								tempImagePath =  Utils.getTempPreviewFilePath(FiltersActivity.this);
								FileOutputStream fos = new FileOutputStream(tempImagePath);
								// Renders off-screen at the full bitmap's size. The stream is
								// closed before the main thread is told, so the file is complete
								// when the path is returned.
								tempGPUImage.getBitmapWithFilterApplied().compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.close();
								// The listener touches views and finishes the activity, so it is
								// posted to the main thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pictureSavedListener.onPictureSaved(Uri.fromFile(new File(tempImagePath)));
									}
								});
							}
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}

					}
				}).start();

			}
		}
	};

	// Shows the full-size image once it has been loaded in the background
	Handler bitmapLoadFinishedHandler = new Handler() 
	{
		// Message 0 arrives once the full bitmap is loaded. The GPU view, the overlay view and the
		// plain copy are each sized to the image through Utils.resizeViewAccodingToImage with
		// matching scale types, so all three layers line up.
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				if (imageView != null) 
				{
					imageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
					filterImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

					Utils.resizeViewAccodingToImage(FiltersActivity.this, imageView, originalUri);
					Utils.resizeViewAccodingToImage(FiltersActivity.this, filterImageView, originalUri);

					imageView.setImage(originalBitmap);

					imageview_filters_secondcopy.setScaleType(ImageView.ScaleType.FIT_CENTER);
					Utils.resizeViewAccodingToImage(FiltersActivity.this, imageview_filters_secondcopy, originalUri);
					imageview_filters_secondcopy.setImageBitmap(originalBitmap);

					imageView.setVisibility(View.VISIBLE);
					// Before any tile is chosen, only the GPU preview is visible. filterImageView
					// is INVISIBLE rather than GONE, and apply treats that as the GPU path.
					filterImageView.setVisibility(View.INVISIBLE);

					// For example, a 4000x3000 image is landscape, while 3000x4000 and 3000x3000
					// are portrait and use the portrait overlay names.
					if (originalBitmap.getWidth() > originalBitmap.getHeight()) 
					{
						isImageLandscape = true;

					} 
					else 
					{
						isImageLandscape = false;
					}
				}

				// Hides the progress overlay whether or not the preview could be set up.
				progressbar_filters.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Runs on the main thread once the filtered image has been saved. The preview's image is
	 * cleared before Utils.recycleSharedBitmap, so the view no longer draws from the shared bitmap.
	 */
	GPUImage.OnPictureSavedListener pictureSavedListener = new GPUImage.OnPictureSavedListener() {

		@Override
		public void onPictureSaved(Uri uri) {
			// Releases the GPUImage used by the GPU save path and drops the field before the
			// activity finishes.
			tempGPUImage.deleteImage();
			tempGPUImage = null;
			imageView.setImage((Bitmap) null);
			Utils.recycleSharedBitmap();
			Intent intent = new Intent();
			intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Blends an overlay PNG from the cache folder over the source with a normal blend through a
	 * fresh GPUImage, so the result has the source's size. If the file cannot be opened, the
	 * exception is printed and the source itself is returned unchanged.
	 */
	Bitmap overlayFilter(String imageName,Bitmap source)
	{
		Bitmap tempBitmap = source;
		tempGPUImage = new GPUImage(this);
		try 
		{
			FileInputStream fis = new FileInputStream(getCacheDir() + "/filteroverlayimages/" + imageName);
			final Bitmap overlay = BitmapFactory.decodeStream(fis);

			GPUImageNormalBlendFilter blend = new GPUImageNormalBlendFilter();

			blend.setBitmap(overlay);

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(blend);
			tempBitmap = tempGPUImage.getBitmapWithFilterApplied();

		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return tempBitmap;

	}
	/**
	 * Two passes, each fed the previous output: exposure raised by 0.2, then red and green scaled
	 * by 1.05 with blue left as it is.
	 */
	Bitmap angelFilter(Bitmap source)
	{
			final GPUImageExposureFilter exposure = new GPUImageExposureFilter();
			exposure.setExposure(0.2f);
			GPUImageRGBFilter yellow = new GPUImageRGBFilter();
			yellow.setRed(1.05f);
			yellow.setGreen(1.05f);
			yellow.setBlue(1.0f);
			
			Bitmap tempBitmap = source;
			tempGPUImage = new GPUImage(this);
			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(exposure);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();
			
			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(yellow);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();
			return tempBitmap;
	}
	/**
	 * Four passes in a fixed order, each fed the previous output: blue curve lifted so 0 maps to
	 * 0.35, red curve lifted so 0 maps to 0.17, an RGB scale of about 1.2, and a red curve pulling
	 * 0.3 down to 0.24.
	 */
	Bitmap summerOf69(Bitmap source)
	{
			PointF[] redPoints = new PointF[] {
					new PointF(0, 0.17f),
					new PointF(1, 1)
			};
			GPUImageToneCurveFilter redLevels = new GPUImageToneCurveFilter(); 
			redLevels.setRedControlPoints(redPoints);

			PointF[] bluePoints = new PointF[] {
					new PointF(0, 0.35f),
					new PointF(1, 1)
			};

			GPUImageToneCurveFilter redMidLevels = new GPUImageToneCurveFilter();
			GPUImageToneCurveFilter blueLevels = new GPUImageToneCurveFilter();
			blueLevels.setBlueControlPoints(bluePoints);


			final GPUImageRGBFilter color = new GPUImageRGBFilter();
			color.setRed(1.17f);
			color.setGreen(1.2f);
			color.setBlue(1.19f);
			PointF[] redMidPoints = new PointF[] {
					new PointF(0, 0),
					new PointF(0.3f, 0.24f),
					new PointF(1, 1)
			};

			redMidLevels.setRedControlPoints(redMidPoints);

			Bitmap tempBitmap = source;
			tempGPUImage = new GPUImage(this);
			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(blueLevels);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(redLevels);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(color);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(redMidLevels);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();
			
			return tempBitmap;
	}
	/**
	 * Renders the source with an exposure of 0.25 and returns that bitmap.
	 */
	Bitmap sunriseFilter(Bitmap source)
	{
			GPUImageExposureFilter exposure = new GPUImageExposureFilter();
			exposure.setExposure(0.25f);

			GPUImageWhiteBalanceFilter warming = new GPUImageWhiteBalanceFilter();
			warming.setTemperature(5500.0f);

			GPUImageRGBFilter yellow = new GPUImageRGBFilter();
			yellow.setRed(0.95f);
			yellow.setGreen(0.95f);
			yellow.setBlue(1.0f);
			
			Bitmap tempBitmap = source;
			tempGPUImage = new GPUImage(this);
			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(exposure);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(warming);

			return tempBitmap;
	}
	/**
	 * Three passes, each fed the previous output: white balance at 8000, sepia at 0.25, and a
	 * black vignette running from 0.6 to 0.75.
	 */
	Bitmap westernFilter(Bitmap source)
	{
			GPUImageWhiteBalanceFilter warming = new GPUImageWhiteBalanceFilter();
			warming.setTemperature(8000.0f);

			GPUImageSepiaFilter sepia = new GPUImageSepiaFilter();
			sepia.setIntensity(0.25f);

			PointF centerPoint = new PointF();
			centerPoint.x = 0.5f;
			centerPoint.y = 0.5f;
			GPUImageVignetteFilter vignette = new GPUImageVignetteFilter(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f);
			vignette.setVignetteStart(0.6f);


			Bitmap tempBitmap = source;
			tempGPUImage = new GPUImage(this);
			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(warming);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(sepia);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(vignette);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();
			return tempBitmap;
	}
	/**
	 * Returns after three passes: contrast 1.5, a composite curve mapping 0.03 to 0 and 0.95 to 1,
	 * and a multiply blend with a solid-colour bitmap.
	 */
	Bitmap grittyFilter(Bitmap source)
	{
		GPUImageContrastFilter contrast = new GPUImageContrastFilter();
		contrast.setContrast(1.5f);

		PointF[] curvePoints = new PointF[] {
			new PointF(0.03f, 0.0f),
			new PointF(0.3f, 0.24f),
			new PointF(0.95f, 1.0f)
		};
		GPUImageToneCurveFilter curve = new GPUImageToneCurveFilter();
		curve.setRgbCompositeControlPoints(curvePoints);

		PointF[] liftPoints = new PointF[] {
			new PointF(0, 0.17f),
			new PointF(1, 1)
		};
		GPUImageToneCurveFilter lift = new GPUImageToneCurveFilter(); 
		lift.setRgbCompositeControlPoints(liftPoints);

		Bitmap tempBitmap = source;
		tempGPUImage = new GPUImage(this);
		// The blend bitmap is sized to the source so the blend covers it one to one. It is
		// allocated on every call: at ARGB_8888 a 4000x3000 source needs 48,000,000 bytes.
		Bitmap colorBlendBitmap = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		colorBlendBitmap.eraseColor(0x8FEDDD9E);

		final GPUImageMultiplyBlendFilter multiplyBlendFilter = new GPUImageMultiplyBlendFilter();
		multiplyBlendFilter.setBitmap(colorBlendBitmap);
		tempGPUImage.setImage(tempBitmap);
		tempGPUImage.setFilter(contrast);
		tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

		tempGPUImage.setImage(tempBitmap);
		tempGPUImage.setFilter(curve);
		tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

		tempGPUImage.setImage(tempBitmap);
		tempGPUImage.setFilter(multiplyBlendFilter);
		tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

		tempGPUImage.setImage(tempBitmap);
		tempGPUImage.setFilter(lift);
		return tempBitmap;
	}
	/**
	 * Returns after three passes: a red curve lifting 0.05 to 0.22, brightness +0.1, then contrast
	 * 1.1.
	 */
	Bitmap coolFilter(Bitmap source)
	{

			PointF[] points = new PointF[] {
					new PointF(0.05f, 0.22f),
					new PointF(1, 1)
			};
			GPUImageToneCurveFilter levels = new GPUImageToneCurveFilter();
			levels.setRedControlPoints(points);

			GPUImageBrightnessFilter brightness = new GPUImageBrightnessFilter();
			brightness.setBrightness(0.1f);

			GPUImageContrastFilter contrast = new GPUImageContrastFilter();
			contrast.setContrast(1.1f);

			GPUImageRGBFilter magentaCyan = new GPUImageRGBFilter();
			magentaCyan.setRed(1.0f);
			magentaCyan.setGreen(1.06f);
			magentaCyan.setBlue(1.02f);

			Bitmap tempBitmap = source;
			tempGPUImage = new GPUImage(this);
			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(levels);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(brightness);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(contrast);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(magentaCyan);
			return tempBitmap;
	}
	/**
	 * Renders the warming pass, then warming again, brightness -0.05, contrast 0.9 and saturation
	 * 0.75, each on the previous output, and returns that result.
	 */
	Bitmap chocolateFilter(Bitmap source)
	{
			GPUImageWhiteBalanceFilter warming = new GPUImageWhiteBalanceFilter();
			warming.setTemperature(5500.0f);

			Bitmap tempBitmap = source;
			tempGPUImage = new GPUImage(this);
			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(warming);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();


			GPUImageBrightnessFilter brightness = new GPUImageBrightnessFilter();
			brightness.setBrightness(-0.05f);

			GPUImageContrastFilter contrast = new GPUImageContrastFilter();
			contrast.setContrast(0.9f);

			GPUImageSaturationFilter saturation = new GPUImageSaturationFilter();
			saturation.setSaturation(0.75f);

			PointF[] points = new PointF[] {
					new PointF(0, 0),
					new PointF(1, 0.95f)
			};
			GPUImageToneCurveFilter levels = new GPUImageToneCurveFilter();
			levels.setRgbCompositeControlPoints(points);


			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(warming);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(brightness);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(contrast);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();

			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(saturation);
			tempBitmap=tempGPUImage.getBitmapWithFilterApplied();


			tempGPUImage.setImage(tempBitmap);
			tempGPUImage.setFilter(levels);
			return tempBitmap;
	}
	
	/**
	 * Uses a local GPUImage that shadows the field, so thumbnail rendering on the loader thread
	 * does not reassign tempGPUImage. It renders on the calling thread and posts only the view
	 * updates.
	 */
	void createFilterForView(Bitmap bmp,ImageView view,View progress, GPUImageFilter filter)
	{

		GPUImage tempGPUImage = new GPUImage(FiltersActivity.this);
		tempGPUImage.setFilter(filter);
		final Bitmap temp = tempGPUImage.getBitmapWithFilterApplied(bmp);
		runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				view.setImageBitmap(temp);
				progress.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * For thumbnails already rendered by overlayFilter or an effect method, so only the display
	 * step is posted to the main thread.
	 */
	void createFilterForView(ImageView view,View progress,Bitmap bitmap)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				view.setImageBitmap(bitmap);
				progress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Renders the selected overlay or built-in effect at full size off the main thread. The result
	 * passes through the field effectBitmap to onPostExecute.
	 */
	class FilterBitmapAsync extends AsyncTask<Object,Bitmap,String>
	{
		/**
		 * Runs on the main thread before the background work and shows the progress overlay, which
		 * onPostExecute hides.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressbar_filters.setVisibility(View.VISIBLE);
		}
		/**
		 * params[0] is the overlay file name and params[1] the bitmap captured at execute time.
		 * Effect types read the originalBitmap field, and any other type falls back to
		 * overlayFilter with the passed name.
		 */
		@Override
		protected String doInBackground(Object... params)
		{
			String imagename = (String) params[0];
			Bitmap bitmap = (Bitmap) params[1];
			if(bitmap == null)
			{
				// Tapped before the full image has loaded: there is nothing to render yet, and the
				// effect shows nothing, as overlayFilter gives for the overlays.
				effectBitmap = null;
			}
			else if(currentFilterType == FILTER_TYPE_ANGEL) 
			{
				effectBitmap = angelFilter(originalBitmap);
			}
			else if(currentFilterType == FILTER_TYPE_SUMMEROF69) 
			{
				effectBitmap = summerOf69(originalBitmap);						
			}
			else if(currentFilterType == FILTER_TYPE_WESTERN)
			{
				effectBitmap = westernFilter(originalBitmap);
			}
			else if(currentFilterType == FILTER_TYPE_SUNRISE) 
			{
				effectBitmap = sunriseFilter(originalBitmap);
			}
			else if(currentFilterType == FILTER_TYPE_GRITTY) 
			{
				effectBitmap = grittyFilter(originalBitmap);						
			}
			else if(currentFilterType == FILTER_TYPE_COOL) 
			{
				effectBitmap = coolFilter(originalBitmap);
			}
			else if(currentFilterType == FILTER_TYPE_CHOCOLATE) 
			{
				effectBitmap = chocolateFilter(originalBitmap);						
			}
			else 
			{	
				effectBitmap = overlayFilter(imagename,bitmap);
			}
			// The same string is returned on every path, so onPostExecute always takes its first
			// branch.
			return "done";
		}

		/**
		 * Runs on the main thread. Alpha 127 equals the slider mapping of 50 (50 * 255 / 100,
		 * truncated), so preview and slider agree. If the slider was already at 50,
		 * onProgressChanged does not fire; apply re-applies progressValue, so finalAlpha still
		 * catches up there.
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String done) 
		{
			if(done == "done")
			{
				Log.e("in post", "true");
				filterImageView.setImageBitmap(effectBitmap);
				filterImageView.setImageAlpha(127);
				seekBar.setProgress(50);
				view_pop.setVisibility(View.VISIBLE);
				layoutFiltersSeekbar.setVisibility(View.VISIBLE);
				progressbar_filters.setVisibility(View.GONE);
			}
			else
			{
				Log.e("in post", "false");					
			}
		}
	}
	/**
	 * One parsed template from the overlay JSON. Tiles read portraitOverlay or landscapeOverlay
	 * depending on the image's orientation.
	 */
	class Filters
	{
		String id;
		String portraitOverlay;
		String landscapeOverlay;

	}
}
