/*
 * Lets the user place, move, rotate, resize and delete sticker images over a photo, then bakes
 * them into the photo and returns the saved file. Once the window first gains focus, a worker
 * thread loads the photo and scans the stickers folder in the cache directory into a catalog tree,
 * and the handler then shows the photo and builds one footer button per top-level sub-folder. A
 * footer button opens a popup of that folder's stickers, and a tap there adds a new sticker view
 * to the image container. Touches on a sticker select it and attach a translucent overlay plus
 * close, rotate and scale handles, which onTouch keeps in step with the sticker's matrix and
 * layout margins. Apply redraws every sticker at photo resolution on a worker thread, writes a
 * PNG, and the handler returns its path as the result.
 */
package com.calravio.pickitcommon.preview.decorate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class StickerActivity extends PickitActivity implements OnClickListener,
		OnTouchListener {

	/**
	 * Message codes the handler switches on; worker threads send them so the UI work runs on the
	 * thread that created the handler.
	 */
	final static int MESSAGE_BITMAP_FINISHED_LOADING = 0;
	final static int MESSAGE_STICKERS_FINISHED_LOADING = 1;
	final static int MESSAGE_APPLY_FINISHED = 2;

	/**
	 * Ids given to views built in code, so onClick and onTouch can tell catalog buttons, popup
	 * sticker buttons and placed sticker views apart with getId.
	 */
	final static int CATALOG_BUTTON_ID = 100;
	final static int STICKER_BUTTON_ID = 101;
	final static int STICKER_VIEW_ID = 102;

	/**
	 * Non-null once the first sticker has been placed, and it switches placement to the ring
	 * sequence. ringSlot counts the ring slots used so far.
	 */
	Sticker previousSticker = null;
	int ringSlot = 0;
	/**
	 * One sticker: a catalog entry carries only imagePath, while a placed sticker also has its
	 * view, size and transform. sizeX/sizeY are the base size in pixels, width/height the view
	 * size including padding, and padding is the total inset, split half on each side, that leaves
	 * room for the corner handles.
	 */
	private class Sticker {
		int sizeX;
		int sizeY;
		String imagePath = null;
		ImageView imageView = null;
		int width;
		int height;
		float angle = 0.0f;

		float defaultScaleX = 0.25f;
		float defaultScaleY = 0.25f;

		int padding = 0;

		/**
		 * Maps the sticker bitmap into its view: scale, then rotate about the view centre by angle
		 * (degrees), then shift by half the padding.
		 */
		Matrix matrix = new Matrix();
	};

	/**
	 * One folder of the sticker tree: its icon paths, the sticker files directly inside it, and
	 * one child catalog per sub-folder.
	 */
	private class StickerCatalog {
		String catalogName = null;
		String catalogIcon = null;
		String catalogIconPush = null;
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();
		ArrayList<StickerCatalog> subCatalog = new ArrayList<StickerCatalog>();
	};

	/**
	 * Root of the tree; only its subCatalog entries become footer buttons.
	 */
	StickerCatalog catalog = new StickerCatalog();

	// Buttons & Control
	Uri originalUri;

	ImageView imageView;
	PopupWindow stickerPopupWindow = null;
	FrameLayout layoutImageView = null;

	Bitmap originalBitmap; // original bitmap

	// Objects data
	ArrayList<Sticker> stickers = new ArrayList<StickerActivity.Sticker>();

	/**
	 * The sticker the handles are attached to, or null; selectedStickerView is its translucent
	 * highlight overlay.
	 */
	Sticker selectedSticker = null;
	ImageView selectedStickerView = null;
	boolean rotateAndScaleViewSelected = false;

	/**
	 * Raw screen position of the finger at ACTION_DOWN; it is not updated during a drag, so every
	 * move is measured from the press point.
	 */
	private Point lastTouch = new Point();

	/**
	 * Despite the type, holds the sticker view's left/top in its parent at ACTION_DOWN, used as
	 * the base for dragging and for scaling about the centre.
	 */
	private PointF startTouch = new PointF();
	private Point startSize = new Point();
	/**
	 * Screen position of the sticker view's centre at ACTION_DOWN on a handle, the pivot for both
	 * the rotation angle and the scale distance.
	 */
	private Point startCenter = new Point();

	Matrix startMatrix = null;

	float displayDensity = 1.0f;

	Bitmap selectBitmap = null;
	RelativeLayout progressBar = null;

	// rotate and scale
	ImageView closeView;
	ImageView rotateView;
	ImageView scaleView;

	/**
	 * Drops every view in the image container, frees the selection overlay bitmap and forgets the
	 * placed stickers; called after apply and from onDestroy.
	 */
	void releaseAll() {
		layoutImageView.removeAllViews();

		if (selectBitmap != null) {
			selectBitmap.recycle();
			selectBitmap = null;
		}
		stickers.clear();
		System.gc();
	}

	// Thread & Handler
	Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_BITMAP_FINISHED_LOADING) {
				// A photo that could not be loaded closes the screen, as the close button does.
				if (originalBitmap == null) {
					setResult(Constants.ADJUST_OPERATION_FAIL);
					finish();
					return;
				}
				if (imageView != null) {
					imageView.setImageBitmap(originalBitmap);
					// Sizes the image view to the photo's aspect ratio; applyResult later relies
					// on this view's width to scale sticker positions back to photo pixels.
					Utils.resizeViewAccodingToImage(StickerActivity.this,
							imageView, originalBitmap.getWidth(),
							originalBitmap.getHeight());
				}
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_STICKERS_FINISHED_LOADING) {
				// Builds one footer button per top-level catalog, in catalog.subCatalog order;
				// clearSelection depends on the footer children staying in that same order.
				LinearLayout layout = (LinearLayout) findViewById(R.id.layout_decorate_footer);

				int buttonSize = (int) getResources().getDimension(
						R.dimen.title_btn_size);
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						buttonSize, buttonSize);
				lp.setMargins(0, 0, 0, 0);
				lp.weight = 1;

				final LinearLayout.LayoutParams lplayout = new LinearLayout.LayoutParams(
						buttonSize, ViewGroup.LayoutParams.MATCH_PARENT);
				lplayout.setMargins(0, 0, 0, 0);
				lplayout.weight = 1;

				for (StickerCatalog c : catalog.subCatalog) {
					Log.d("test", "Catalog: " + c.catalogName);

					// wrap button inside layout to maintain space
					final LinearLayout llimage = new LinearLayout(
							StickerActivity.this);

					llimage.setLayoutParams(lplayout);
					llimage.setGravity(Gravity.CENTER_VERTICAL);

					final ImageButton imageButton = new ImageButton(
							StickerActivity.this);
					imageButton.setAdjustViewBounds(true);
					imageButton.setLayoutParams(lp);
					imageButton.setOnClickListener(StickerActivity.this);
					imageButton.setBackgroundColor(Color.TRANSPARENT);
					imageButton.setImageURI(Uri.fromFile(new File(
							c.catalogIcon)));
					imageButton.setTag(c);
					imageButton.setId(CATALOG_BUTTON_ID);
					imageButton.setScaleType(ScaleType.FIT_CENTER);
					imageButton.setPadding(0, 0, 0, 0);
					// Swaps to the pushed icon while pressed and back on release or cancel;
					// returning false lets the click still reach onClick.
					imageButton.setOnTouchListener(new OnTouchListener() {
						@SuppressWarnings("deprecation")
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								imageButton.setImageURI(Uri.fromFile(new File(
										c.catalogIconPush)));
								break;
							case MotionEvent.ACTION_UP:
								imageButton.setImageURI(Uri.fromFile(new File(
										c.catalogIcon)));
								break;
							case MotionEvent.ACTION_CANCEL:
								imageButton.setImageURI(Uri.fromFile(new File(
										c.catalogIcon)));
								break;
							}
							return false;
						}
					});
					llimage.addView(imageButton);
					layout.addView(llimage);
				}
			} else if (msg.what == MESSAGE_APPLY_FINISHED) {
				// Success path: frees the views and shared bitmap, then returns the PNG path
				// written by applyResult under the same extra key the photo arrived with.
				releaseAll();
				imageView.setImageDrawable(null);
				Utils.recycleSharedBitmap();
				Intent intent = new Intent();
				intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);

				setResult(RESULT_OK, intent);
				Log.e("result file::", "" + resultFile);
				finish();
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Loads only once: originalBitmap stays non-null after a successful load, so later focus
		// changes skip this. The photo is read first, then the sticker scan starts, and the bitmap
		// message follows.
		if (hasFocus && originalBitmap == null) {
			new Thread(new Runnable() {
				public void run() {
					originalBitmap = Utils.getSharedBitmap(
							StickerActivity.this, originalUri);
					getStickers();
					handler.sendEmptyMessage(MESSAGE_BITMAP_FINISHED_LOADING);
				}
			}).start();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decorate_sticker);

		ButtonWithText closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		ButtonWithText applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setOnClickListener(this);

		TextView titleTextView = (TextView) findViewById(R.id.textview_titlebar_text);
		titleTextView.setText(R.string.sticker);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_decorate_sticker);

		layoutImageView = (FrameLayout) findViewById(R.id.layout_decorate_imageview);
		layoutImageView.setOnTouchListener(this);

		imageView = (ImageView) findViewById(R.id.imageview_decorate_sticker);
		imageView.setBackgroundColor(Color.WHITE);

		if (getIntent() != null) {
			Intent intent = getIntent();
			// The incoming extra is the photo location as a string; it is kept for the worker
			// thread that loads the bitmap after the first focus.
			originalUri = Uri.parse(intent
					.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		}

		// The three handle views are created once and added to or removed from the image container
		// each time a sticker is selected or deselected.
		rotateView = new ImageView(this);
		rotateView.setImageDrawable(getResources().getDrawable(
				R.drawable.rotate_btn_1_pull));
		rotateView.setScaleType(ScaleType.FIT_CENTER);
		rotateView.setAdjustViewBounds(true);
		rotateView.setOnTouchListener(this);

		closeView = new ImageView(this);
		closeView.setImageDrawable(getResources().getDrawable(
				R.drawable.delete_pull));
		closeView.setScaleType(ScaleType.FIT_CENTER);
		closeView.setAdjustViewBounds(true);
		closeView.setOnClickListener(this);

		scaleView = new ImageView(this);
		scaleView.setImageDrawable(getResources().getDrawable(
				R.drawable.rescale_btn_pull));
		scaleView.setScaleType(ScaleType.FIT_CENTER);
		scaleView.setAdjustViewBounds(true);
		scaleView.setOnTouchListener(this);

		// getting screen info
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Screen density, used to turn the fixed 256-pixel base size into the on-screen sticker
		// size and the bitmap size.
		displayDensity = displayMetrics.density;

	}

	/**
	 * Set on the apply worker thread and read by the handler when MESSAGE_APPLY_FINISHED arrives.
	 */
	String resultFile;

	/**
	 * Draws every sticker onto originalBitmap at bitmap resolution, writes the result as PNG, and
	 * then reports back through the handler. If drawing or saving throws, the screen closes
	 * without a result instead.
	 */
	public void applyResult() {

		// persist the stickers onto the image
		progressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
				try {
					Canvas c = new Canvas(originalBitmap);
					Paint p = new Paint();
					p.setColor(Color.RED);
					// Sticker margins are measured in the container, so the image view's own
					// offset there is subtracted before scaling. Example: photo 2000 px wide shown
					// 500 px wide gives scale 4; a sticker at left 150 with origin 50 and padding
					// 85 lands at (150 - 50 + 42.5) * 4 = 570.
					int originX = imageView.getLeft();
					int originY = imageView.getTop();
					float scale = (float) originalBitmap.getWidth()
							/ imageView.getWidth();

					// An off-screen layout the size of the photo, laid out by hand so each child
					// can be positioned in photo pixels and drawn straight onto the bitmap canvas.
					RelativeLayout layout = new RelativeLayout(
							StickerActivity.this);
					layout.layout(0, 0, originalBitmap.getWidth(),
							originalBitmap.getHeight());

					for (Sticker s : stickers) {

						int x = s.imageView.getLeft();
						int y = s.imageView.getTop();

						int rX = (int) ((x - originX + s.padding / 2f) * scale);
						int rY = (int) ((y - originY + s.padding / 2f) * scale);

						// Only the inner image area is drawn: padding is removed from the view
						// size and the rest is scaled to photo pixels.
						int w = (int) ((s.width - s.padding) * scale);
						int h = (int) ((s.height - s.padding) * scale);

						ImageView iv = new ImageView(StickerActivity.this);
						iv.measure(MeasureSpec.makeMeasureSpec(w,
								MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(h,
										MeasureSpec.EXACTLY));

						// Children are measured and laid out manually because this layout is never
						// attached to a window; rotation comes from the stored angle.
						iv.layout(rX, rY, rX + w, rY + h);

						iv.setScaleType(ScaleType.CENTER_CROP);
						iv.setImageBitmap(BitmapFactory.decodeFile(s.imagePath));
						Utils.setViewRotation(iv, s.angle);
						layout.addView(iv);

					}

					layout.draw(c);
					layout.removeAllViews(); // drawing complete now remove this
												// from here

					resultFile = Utils.getTempPreviewFilePath(StickerActivity.this);
					// The canvas wraps originalBitmap, so compressing it writes the photo with the
					// stickers already drawn in.
					FileOutputStream fos = new FileOutputStream(resultFile);

					originalBitmap.compress(CompressFormat.PNG, 100, fos);

					fos.close();

					handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
				} catch (Exception ex) {
					ex.printStackTrace();
					// The stickers may already be drawn on the shared bitmap, so it is freed as on
					// success, and the caller reloads its unchanged photo.
					runOnUiThread(new Runnable() {
						public void run() {
							imageView.setImageDrawable(null);
							Utils.recycleSharedBitmap();
							Toast.makeText(StickerActivity.this, "Error: failed to apply", Toast.LENGTH_SHORT).show();
							setResult(Constants.ADJUST_OPERATION_FAIL);
							finish();
						}
					});
				}
			}
		}).start();

	}

	@Override
	public void onClick(View v) {

		// The close handle deletes the selected sticker: it leaves the list applyResult draws from
		// and all its views leave the container.
		if (v == closeView) {
			if (selectedSticker != null) {
				stickers.remove(selectedSticker);
				layoutImageView.removeView(selectedStickerView);
				layoutImageView.removeView(rotateView);
				layoutImageView.removeView(closeView);
				layoutImageView.removeView(selectedSticker.imageView);
				layoutImageView.removeView(scaleView);
				selectedSticker = null;
			}
		} else {
			int id = v.getId();
			if (id == R.id.btn_titlebar_close) {
				setResult(Constants.ADJUST_OPERATION_FAIL);
				finish();
			} else if (id == R.id.btn_titlebar_apply) {
				applyResult();
			} else if (id == CATALOG_BUTTON_ID) {
				// Resets every catalog button, marks the pressed one (a background colour or the
				// pushed icon, chosen by the app name resource), then opens its sticker popup.
				StickerCatalog c = (StickerCatalog) v.getTag();
				clearSelection(c);
				if (getResources().getString(R.string.app_name)
						.equalsIgnoreCase("Samsung")) {
					((View) v.getParent()).setBackgroundColor(Color
							.parseColor("#3085DF"));
				} else {
					((ImageButton) v).setImageURI(Uri.fromFile(new File(
							c.catalogIconPush)));
				}
				showStickerPopup(c);
			} else if (id == STICKER_BUTTON_ID) {
				// The tag is the catalog entry; only its imagePath is copied into a fresh Sticker,
				// so one entry can be placed many times.
				Sticker s = (Sticker) v.getTag();

				Sticker newSticker = new Sticker();
				newSticker.sizeX = 256;
				newSticker.sizeY = 256;

				// Example at density 2: padding 256 / 3 = 85, and the view side is round(256 * 2 *
				// 0.25) + 85 = 128 + 85 = 213 pixels.
				newSticker.padding = newSticker.sizeX / 3;

				int displaySizeX = Math.round(newSticker.sizeX * displayDensity
						* newSticker.defaultScaleX)
						+ newSticker.padding;
				int displaySizeY = Math.round(newSticker.sizeY * displayDensity
						* newSticker.defaultScaleY)
						+ newSticker.padding;

				// Default position, used only for the first sticker: near the container centre,
				// offset by half the base size.
				int x = layoutImageView.getWidth() / 2 - newSticker.sizeX / 2;
				int y = layoutImageView.getHeight() / 2 - newSticker.sizeY / 2;

				// successive stickers go around the centre, later ones at random
				Rect tempRect = new Rect(layoutImageView.getWidth() / 2
						- newSticker.sizeX, layoutImageView.getHeight() / 2
						- newSticker.sizeY, layoutImageView.getWidth() / 2
						+ newSticker.sizeX, layoutImageView.getHeight() / 2
						+ newSticker.sizeY);
				Log.d("test", tempRect.top + " " + tempRect.bottom + " "
						+ tempRect.left + " " + tempRect.right);
				
				// Only marks that the first sticker was placed; the new object is not used
				// further.
				if(previousSticker ==  null){
					 
					previousSticker = new Sticker();
				} else {
					if(ringSlot==0){
						x = tempRect.left;
						y = tempRect.top - newSticker.padding/2;
						ringSlot++;
					} else if(ringSlot==1){ 
						x=(tempRect.left+tempRect.right)/2-newSticker.padding;
						y = tempRect.top - newSticker.padding/2;
						ringSlot++;
					} else if(ringSlot==2){
						x = tempRect.right - newSticker.sizeX;
						y = tempRect.top - newSticker.padding/2;
						ringSlot++;
					} else if(ringSlot==3){
						x = tempRect.right - newSticker.sizeX;
						y = layoutImageView.getHeight() / 2 - newSticker.sizeY / 2;
						ringSlot++;
					} else if(ringSlot==4){
						x = tempRect.right - newSticker.sizeX;
						y = tempRect.bottom-newSticker.sizeY+newSticker.padding/2;
						ringSlot++;
					} else if(ringSlot==5){
						x = (tempRect.left+tempRect.right)/2-newSticker.padding;
						y = tempRect.bottom-newSticker.sizeY+newSticker.padding/2;
						ringSlot++;
					} else if(ringSlot==6){
						x = tempRect.left;
						y = tempRect.bottom-newSticker.sizeY+newSticker.padding/2;
						ringSlot++;
					} else if(ringSlot==7){
						x = tempRect.left;
						y = layoutImageView.getHeight() / 2 - newSticker.sizeY / 2;
						ringSlot++;
					}
					else{
					x=(new Random().nextInt(tempRect.right-tempRect.left)) + tempRect.left - (newSticker.sizeX);
					y=(new Random().nextInt(tempRect.bottom-tempRect.top)) + tempRect.top - (newSticker.sizeY);
					}
					
				}

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						displaySizeX, displaySizeY);

				lp.setMargins(x, y, 0, 0);

				newSticker.width = displaySizeX;
				newSticker.height = displaySizeY;

				newSticker.imagePath = s.imagePath;

				newSticker.imageView = new ImageView(this);

				newSticker.imageView.setLayoutParams(lp);
				newSticker.imageView.setTag(newSticker);
				newSticker.imageView.setId(STICKER_VIEW_ID);
				newSticker.imageView.setOnTouchListener(this);
				newSticker.imageView.setScaleType(ScaleType.MATRIX);

				// Scale from the base size to the inner area. At density 2, (213 - 85) / 256 =
				// 0.5, times density gives 1.0, matching the 128-pixel bitmap built below, so the
				// drawn image is exactly 128 pixels wide.
				float scaleX = (float) (displaySizeX - newSticker.padding)
						/ (newSticker.sizeX);
				float scaleY = (float) (displaySizeY - newSticker.padding)
						/ (newSticker.sizeY);

				newSticker.matrix.setScale(displayDensity * scaleX,
						displayDensity * scaleY);

				// With these arguments the formula gives 20 plus a truncated value in (-49, 0], so
				// a whole angle from -28 to 20 degrees.
				int angle = generateRandomPositiveNegativeValue(-30, -20);
				newSticker.angle = angle;
				newSticker.matrix.postTranslate(-newSticker.width / 2,
						-newSticker.height / 2);

				newSticker.matrix.postRotate(angle);

				newSticker.matrix.postTranslate(newSticker.width / 2,
						newSticker.height / 2);
				newSticker.matrix.postTranslate(newSticker.padding / 2,
						newSticker.padding / 2);

				// The bitmap is pre-scaled to sizeX / density pixels so that the density factor in
				// the matrix brings it back to the intended on-screen size.
				int w = (int) (newSticker.sizeX / displayDensity);
				int h = (int) (newSticker.sizeY / displayDensity);
				Bitmap bmp = BitmapFactory.decodeFile(newSticker.imagePath);
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);

				newSticker.imageView.setImageBitmap(scaled);
				newSticker.imageView.setImageMatrix(newSticker.matrix);

				layoutImageView.addView(newSticker.imageView);

				stickers.add(newSticker);

			}

		}
	}

	/**
	 * Recursively fills a catalog from a folder, sorting the listing so buttons appear in
	 * file-name order. icon.png and icon_push.png, matched without case, set the icons; every
	 * other file becomes a sticker and every sub-folder a child catalog.
	 */
	private void getStickerCatalog(StickerCatalog catalog, File directory) {

		File[] files = directory.listFiles();
		Arrays.sort(files);

		catalog.catalogName = directory.getName();

		for (File f : files) {
			if (f.isDirectory()) {
				StickerCatalog newCatalog = new StickerCatalog();
				getStickerCatalog(newCatalog, f);
				catalog.subCatalog.add(newCatalog);
			} else if (f.getName().equalsIgnoreCase("icon.png")) {
				catalog.catalogIcon = f.getAbsolutePath();
			} else if (f.getName().equalsIgnoreCase("icon_push.png")) {
				catalog.catalogIconPush = f.getAbsolutePath();
			} else {
				Sticker sticker = new Sticker();
				sticker.imagePath = f.getAbsolutePath();
				catalog.stickers.add(sticker);
			}

		}

	}

	@SuppressWarnings("deprecation")
	private void getStickers() {
		try {
			// Runs on the loading worker and starts a further thread for the scan, so the bitmap
			// message can arrive before the footer is built. The footer message is sent only when
			// the root has at least one sub-folder.
			final File stickerDir = new File(getCacheDir() + "/stickers/");

			if (stickerDir.exists()) {
				new Thread(new Runnable() {
					public void run() {
						getStickerCatalog(catalog, stickerDir);
						if (catalog.subCatalog.size() > 0) {
							handler.sendEmptyMessage(MESSAGE_STICKERS_FINISHED_LOADING);
						}
					}
				}).start();
			} else {
				// Called from a worker thread; the toast needs the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(StickerActivity.this, "Stickers not loaded", Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				});
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Puts the rotate handle on the top-right corner of the sticker's inner area. The corner is
	 * rotated about the view centre by the sticker angle, then the handle is centred on it by
	 * subtracting half the icon size and adding the view's left/top.
	 */
	private void setRotateAndViewLayout(View v, float angle) {
		int rotateAndScaleSize = (int) getResources().getDimension(
				R.dimen.manipulation_icon_size);

		float xy[] = new float[2];
		xy[0] = v.getWidth() - selectedSticker.padding / 2;
		xy[1] = selectedSticker.padding / 2;

		Matrix m = new Matrix();

		int w = v.getWidth() / 2;
		int h = v.getHeight() / 2;
		m.setTranslate(-w, -h);
		m.postRotate(angle);
		m.postTranslate(w, h);

		m.mapPoints(xy);

		xy[0] -= (rotateAndScaleSize / 2);
		xy[1] -= (rotateAndScaleSize / 2);

		LayoutParams lp = new FrameLayout.LayoutParams(rotateAndScaleSize,
				rotateAndScaleSize);

		lp.leftMargin = (int) (v.getLeft() + xy[0]);
		lp.topMargin = (int) (v.getTop() + xy[1]);

		rotateView.setLayoutParams(lp);
	}

	/**
	 * Same method as the rotate handle, using the inner area's top-left corner for the close
	 * handle.
	 */
	private void setCloseViewLayout(View v, float angle) {
		int rotateAndScaleSize = (int) getResources().getDimension(
				R.dimen.manipulation_icon_size);

		float xy[] = new float[2];
		xy[0] = selectedSticker.padding / 2;
		xy[1] = selectedSticker.padding / 2;

		Matrix m = new Matrix();

		int w = v.getWidth() / 2;
		int h = v.getHeight() / 2;
		m.setTranslate(-w, -h);
		m.postRotate(angle);
		m.postTranslate(w, h);

		m.mapPoints(xy);

		xy[0] -= (rotateAndScaleSize / 2);
		xy[1] -= (rotateAndScaleSize / 2);

		LayoutParams lp = new FrameLayout.LayoutParams(rotateAndScaleSize,
				rotateAndScaleSize);

		lp.leftMargin = (int) (v.getLeft() + xy[0]);
		lp.topMargin = (int) (v.getTop() + xy[1]);

		closeView.setLayoutParams(lp);
	}

	// Bottom Right
	private void setScaleViewLayout(View v, float angle) {
		int rotateAndScaleSize = (int) getResources().getDimension(
				R.dimen.manipulation_icon_size);

		float xy[] = new float[2];
		xy[0] = v.getWidth() - selectedSticker.padding / 2;
		xy[1] = v.getHeight() - selectedSticker.padding / 2;

		Matrix m = new Matrix();

		int w = v.getWidth() / 2;
		int h = v.getHeight() / 2;
		m.setTranslate(-w, -h);
		m.postRotate(angle);
		m.postTranslate(w, h);

		m.mapPoints(xy);

		xy[0] -= (rotateAndScaleSize / 2);
		xy[1] -= (rotateAndScaleSize / 2);

		LayoutParams lp = new FrameLayout.LayoutParams(rotateAndScaleSize,
				rotateAndScaleSize);

		lp.leftMargin = (int) (v.getLeft() + xy[0]);
		lp.topMargin = (int) (v.getTop() + xy[1]);

		scaleView.setLayoutParams(lp);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw screen coordinates are used so that moving the sticker or handles during a drag does
		// not shift the reference frame of the events.
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();

		boolean result = false;

		if (v == scaleView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Records the press state; the later moves compute the new size from these values
				// rather than adding per-event deltas.
				rotateAndScaleViewSelected = true;

				lastTouch.x = x;
				lastTouch.y = y;

				startSize.x = selectedSticker.imageView.getWidth();
				startSize.y = selectedSticker.imageView.getHeight();

				startTouch.x = selectedSticker.imageView.getLeft();
				startTouch.y = selectedSticker.imageView.getTop();

				selectedSticker.imageView
						.setImageMatrix(selectedSticker.matrix);

				int[] center = new int[2];
				selectedSticker.imageView.getLocationOnScreen(center);
				center[0] = center[0] + selectedSticker.imageView.getWidth()
						/ 2;
				center[1] = center[1] + selectedSticker.imageView.getHeight()
						/ 2;

				startCenter.x = center[0];
				startCenter.y = center[1];
				result = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				LayoutParams lp = (LayoutParams) selectedSticker.imageView
						.getLayoutParams();

				// Scale grows or shrinks by how much farther the finger is from the centre than at
				// the press. Example: 213 px view, finger now 40 px farther out gives 253 px, and
				// the margins move back 20 so the centre stays put.
				double distance1 = Math.sqrt((lastTouch.x - startCenter.x)
						* (lastTouch.x - startCenter.x)
						+ (lastTouch.y - startCenter.y)
						* (lastTouch.y - startCenter.y));

				double distance2 = Math.sqrt((x - startCenter.x)
						* (x - startCenter.x) + (y - startCenter.y)
						* (y - startCenter.y));

				int distance = (int) (distance2 - distance1);

				// The resize is taken only while the new size stays below the container's width
				// and height; otherwise the previous size is kept, but the matrix is still rebuilt
				// below.
				if ((startSize.x + distance) < layoutImageView.getWidth()
						&& (startSize.y + distance) < layoutImageView
								.getHeight()) {
					selectedSticker.width = startSize.x + distance;
					selectedSticker.height = startSize.y + distance;

					lp.width = startSize.x + distance;
					lp.height = startSize.y + distance;

					lp.leftMargin = (int) (startTouch.x - distance / 2);
					lp.topMargin = (int) (startTouch.y - distance / 2);
				}

				// setting padding
				selectedSticker.padding = lp.width / 3;

				// setting scale matrix
				int w = lp.width - selectedSticker.padding;
				int h = lp.height - selectedSticker.padding;

				// Scaling never changes the stored angle; this local zero only keeps the matrix
				// code the same as in the rotate branch.
				float angle = 0;
				float scaleX = (float) (w) / selectedSticker.sizeX;
				float scaleY = (float) (h) / selectedSticker.sizeY;

				selectedSticker.matrix = new Matrix();
				selectedSticker.matrix.setScale(scaleX * displayDensity,
						scaleY * displayDensity);
				selectedSticker.matrix.postTranslate(-w / 2, -h / 2);
				selectedSticker.matrix
						.postRotate(selectedSticker.angle + angle);
				selectedSticker.matrix.postTranslate(w / 2, h / 2);
				selectedSticker.matrix.postTranslate(
						selectedSticker.padding / 2,
						selectedSticker.padding / 2);

				selectedSticker.imageView
						.setImageMatrix(selectedSticker.matrix);
				// The overlay is redrawn with the same matrix so it keeps covering the resized
				// sticker.
				selectedStickerView.setImageMatrix(selectedSticker.matrix);

				setRotateAndViewLayout(selectedSticker.imageView,
						selectedSticker.angle + angle);
				setCloseViewLayout(selectedSticker.imageView,
						selectedSticker.angle + angle);
				setScaleViewLayout(selectedSticker.imageView,
						selectedSticker.angle + angle);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				rotateAndScaleViewSelected = false;

			}
			result = true;
		} else if (v == rotateView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rotateAndScaleViewSelected = true;

				lastTouch.x = x;
				lastTouch.y = y;

				startSize.x = selectedSticker.imageView.getWidth();
				startSize.y = selectedSticker.imageView.getHeight();

				startTouch.x = selectedSticker.imageView.getLeft();
				startTouch.y = selectedSticker.imageView.getTop();

				selectedSticker.imageView
						.setImageMatrix(selectedSticker.matrix);

				int[] center = new int[2];
				selectedSticker.imageView.getLocationOnScreen(center);
				center[0] = center[0] + selectedSticker.imageView.getWidth()
						/ 2;
				center[1] = center[1] + selectedSticker.imageView.getHeight()
						/ 2;

				startCenter.x = center[0];
				startCenter.y = center[1];
				result = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				LayoutParams lp = (LayoutParams) selectedSticker.imageView
						.getLayoutParams();

				// Setting padding
				selectedSticker.padding = lp.width / 3;

				// Getting matrix related info
				int w = lp.width - selectedSticker.padding;
				int h = lp.height - selectedSticker.padding;

				// The angle is measured from the press point to the current point around the
				// centre and added to the stored angle for display only; it is committed on
				// ACTION_UP.
				float angle = (float) Utils.calcRotationAngleInDegrees(startCenter,
						lastTouch, new Point(x, y));

				float scaleX = (float) (w) / selectedSticker.sizeX;
				float scaleY = (float) (h) / selectedSticker.sizeY;

				// Updating the matrix
				selectedSticker.matrix = new Matrix();

				selectedSticker.matrix.setScale(scaleX * displayDensity,
						scaleY * displayDensity);
				selectedSticker.matrix.postTranslate(-w / 2, -h / 2);
				selectedSticker.matrix
						.postRotate(selectedSticker.angle + angle);
				selectedSticker.matrix.postTranslate(w / 2, h / 2);
				selectedSticker.matrix.postTranslate(
						selectedSticker.padding / 2,
						selectedSticker.padding / 2);

				selectedSticker.imageView
						.setImageMatrix(selectedSticker.matrix);
				selectedStickerView.setImageMatrix(selectedSticker.matrix);

				// Update the rotate and scale
				setRotateAndViewLayout(selectedSticker.imageView,
						selectedSticker.angle + angle);
				setCloseViewLayout(selectedSticker.imageView,
						selectedSticker.angle + angle);
				setScaleViewLayout(selectedSticker.imageView,
						selectedSticker.angle + angle);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Commits the drag's rotation by adding the final press-to-release angle to the
				// stored angle.
				selectedSticker.angle += (float) Utils.calcRotationAngleInDegrees(
						startCenter, lastTouch, new Point(x, y));
				rotateAndScaleViewSelected = false;
			}
			result = true;
		} else {
			if (selectedSticker != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// With a sticker selected, a press on it starts a drag; a press on anything
					// else that routes here, including the container and other stickers, drops the
					// selection and its handles.
					if (v.getTag() == selectedSticker) {
						lastTouch.x = x;
						lastTouch.y = y;

						startTouch.x = selectedSticker.imageView.getLeft();
						startTouch.y = selectedSticker.imageView.getTop();

						result = true;
					} else {
						selectedSticker = null;
						layoutImageView.removeView(selectedStickerView);
						layoutImageView.removeView(rotateView);
						layoutImageView.removeView(closeView);
						layoutImageView.removeView(scaleView);
						selectedStickerView = null;
					}

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					int xDiff = x - lastTouch.x;
					int yDiff = y - lastTouch.y;

					LayoutParams lp = (LayoutParams) selectedSticker.imageView
							.getLayoutParams();
					// Dragging sets margins from the press position plus the raw finger offset;
					// the overlay shares this LayoutParams object, so it moves as well.
					lp.leftMargin = (int) (startTouch.x + xDiff);
					lp.topMargin = (int) (startTouch.y + yDiff);

					setRotateAndViewLayout(selectedSticker.imageView,
							selectedSticker.angle);
					setCloseViewLayout(selectedSticker.imageView,
							selectedSticker.angle);
					setScaleViewLayout(selectedSticker.imageView,
							selectedSticker.angle);
				}
			} else {
				// With no selection, only sticker views react: returning true on press keeps the
				// gesture here so the ACTION_UP that selects the sticker is delivered.
				if (v.getId() == STICKER_VIEW_ID) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						selectedSticker = (Sticker) v.getTag();
						selectedStickerView = new ImageView(this);
						selectedStickerView.setBackgroundColor(Color.TRANSPARENT);

						LayoutParams lp = (LayoutParams) v.getLayoutParams();
						// Sharing the sticker's LayoutParams object, not a copy, ties the
						// overlay's position and size to the sticker's.
						selectedStickerView.setLayoutParams(lp);

						if (selectBitmap != null) {
							selectBitmap.recycle();
							selectBitmap = null;
						}

						// A white fill at alpha 100 of 255, sized like the sticker bitmap and
						// drawn with its matrix, so the highlight exactly covers the sticker.
						selectBitmap = Bitmap.createBitmap(
								(int) (selectedSticker.sizeX / displayDensity),
								(int) (selectedSticker.sizeY / displayDensity),
								Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(selectBitmap);
						c.drawARGB(100, 255, 255, 255);

						selectedStickerView.setImageBitmap(selectBitmap);
						selectedStickerView.setScaleType(ScaleType.MATRIX);
						selectedStickerView
								.setImageMatrix(selectedSticker.matrix);

						setRotateAndViewLayout(selectedSticker.imageView,
								selectedSticker.angle);
						setCloseViewLayout(selectedSticker.imageView,
								selectedSticker.angle);
						setScaleViewLayout(selectedSticker.imageView,
								selectedSticker.angle);

						// Handles are added after the overlay so they draw above it and receive
						// touches first.
						layoutImageView.addView(selectedStickerView);
						layoutImageView.addView(rotateView);
						layoutImageView.addView(closeView);
						layoutImageView.addView(scaleView);
					}
					result = true;
				}
			}
		}
		return result;
	}

	private void showStickerPopup(StickerCatalog catalog) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_window_sticker, null);
		// Opens a focusable popup one bottom bar high, shown above the footer by offsetting it by
		// the same bar height. Its touch interceptor is the activity's onTouch, so a press in the
		// popup drops any current selection.
		layout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int barSize = (int) getResources().getDimension(R.dimen.bottom_bar_size);
		stickerPopupWindow = new PopupWindow(layout,
				LayoutParams.MATCH_PARENT, barSize, true);
		stickerPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bottom_bar_bg));
		stickerPopupWindow.setOutsideTouchable(true);
		// this is where i set the touch listener
		stickerPopupWindow.setTouchInterceptor(this);
		stickerPopupWindow.setTouchable(true);
		stickerPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);

		LinearLayout scrollLayout = (LinearLayout) (layout
				.findViewById(R.id.layout_popup_sticker));

		// buttonSize and lp are fields shared by every button of this popup; each button is tagged
		// with its catalog entry and handled in onClick under STICKER_BUTTON_ID.
		buttonSize = (int) getResources().getDimension(R.dimen.btn_size);
		final int spacing = (int) getResources().getDimension(R.dimen.filter_btn_spacing);
		lp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		lp.setMargins(spacing, 0, spacing, 0);
		lp.gravity = Gravity.CENTER;
		scrollLayout.setBackgroundColor(Color.rgb(255, 255, 255));
		
		for (Sticker s : catalog.stickers) {
			// make the Buttons & add to layout
			ImageButton imageButton = new ImageButton(this);
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			imageButton.setImageURI(Uri.fromFile(new File(s.imagePath)));

			imageButton.setLayoutParams(lp);
			imageButton.setScaleType(ScaleType.FIT_CENTER);
			imageButton.setAdjustViewBounds(true);
			imageButton.setPadding(0, 0, 0, 0);
			imageButton.setTag(s);
			imageButton.setId(STICKER_BUTTON_ID);
			imageButton.setOnClickListener(this);
			scrollLayout.addView(imageButton);
		}

		stickerPopupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, barSize);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseAll();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns -min plus a truncated random share of (max + min + 1); the result depends on the
	 * signs of both arguments, as in the worked example at the call site.
	 */
	public static int generateRandomPositiveNegativeValue(int max, int min) {
		return -min + (int) (Math.random() * ((max + min) + 1));
	}
	
	int buttonSize;
	LinearLayout.LayoutParams lp;
	/**
	 * Resets every footer button to its normal look. It assumes child i wraps the button for
	 * catalog.subCatalog entry i, as the handler builds them.
	 */
	public void clearSelection(StickerCatalog c){
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_decorate_footer);
		for (int i = 0; i < layout.getChildCount(); i++) {
			// reset every catalog button to its unselected look
			if (getResources().getString(R.string.app_name)
					.equalsIgnoreCase("Samsung")) {
				layout.getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
					
			} else {
				ImageButton btn = (ImageButton)(((LinearLayout)(layout.getChildAt(i))).getChildAt(0));
				btn.setImageURI(Uri.fromFile(new File(catalog.subCatalog.get(i).catalogIcon)));
			}

			
		}

	}
}
