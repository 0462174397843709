/*
 * Shows a swipeable gallery of single images, chosen by intent extras, with a title bar to close,
 * open the current image in the preview editor, or toggle a framed "polaroid" print layout.
 * Printing runs through `handler`. The fragment's print button posts `MESSAGE_PRINT_START`, which
 * may show a low-resolution warning before `MESSAGE_START_PRINT`. That message starts a worker
 * thread that renders the current image into a cache JPEG, queues it for the first device in the
 * print dialog's Wi-Fi list, and posts `MESSAGE_PRINT` to hide the progress overlay and open the
 * print status screen. The framing mode is shared between `printDialog` and the fragment's
 * overlay.
 */
package com.calravio.pickitcommon.gallery;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.ImageUtils;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;
import com.calravio.pickitcommon.print.PrintDialog;
import com.calravio.pickitcommon.print.PrintStatus;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class GalleryScrollActivity extends PickitActivity implements
		GalleryFragmentInterface, View.OnClickListener {
	public static final String BUCKET_NAME = "bucket_name";
	/**
	 * Intent extra keys read in `onCreate`: `TYPE_NAME` holds one of the `LOAD_` values,
	 * `PARAMETER_NAME` is passed to the fragment, and `ID_NAME` picks the image shown first.
	 */
	public static final String TYPE_NAME = "load_type";
	public static final String PARAMETER_NAME = "load_parameter";
	public static final String ID_NAME = "image_id";
	/**
	 * `onCreate` maps `LOAD_FOLDER` to fragment mode 2 and `LOAD_DAY` to mode 3; any other value,
	 * `LOAD_RECENT` included, maps to mode 0.
	 */
	public static final int LOAD_FOLDER = 1;
	public static final int LOAD_DAY = 2;
	public static final int LOAD_RECENT = 3;

	ButtonWithText closeButton, editButton, applyButton;
	CheckBox fitImageCheckbox;

	RelativeLayout progressBar = null;
	public boolean returnResult = false;
	ScrollViewFragment fragment = null;
	List<GalleryItem> images;
	PrintDialog printDialog;
	/**
	 * Static, so the edit hint toast is shown once per process rather than once per activity
	 * instance.
	 */
	static boolean editHintShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_scroll);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setVisibility(View.GONE);

		editButton = (ButtonWithText) findViewById(R.id.btn_titlebar_edit);
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(this);

		fitImageCheckbox = (CheckBox) findViewById(R.id.layout_gallery_checkbox_fitimage);
		fitImageCheckbox.setOnClickListener(this);
		// For matching package names only, the checkbox gets one fixed tint colour for both the
		// checked and the default state.
		if (getPackageName().contains("fotogo")) {
			int[][] states = new int[][] {
					new int[] { android.R.attr.state_checked }, // checked
					new int[] {} // default
			};

			int[] colors = new int[] {
					Color.argb(0xFF, 0xFF, 0x42, 0x00),
					Color.argb(0xFF, 0xFF, 0x42, 0x00)
			};
			CompoundButtonCompat.setButtonTintList(fitImageCheckbox,
					new android.content.res.ColorStateList(states, colors));	
		}
		findViewById(R.id.textview_titlebar_text).setVisibility(View.GONE);

		// Keeps the title bar drawn above the fragment that fills the same layout.
		findViewById(R.id.layout_gallery_titlebar).bringToFront();
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

		fragment = (ScrollViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_bucket_view);

		// A missing type acts as `LOAD_FOLDER` and a missing id becomes 0; a null parameter is
		// replaced with an empty string, so the fragment never receives null.
		int type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
		String parameter = getIntent().getStringExtra(PARAMETER_NAME);
		long imageID = getIntent().getLongExtra(ID_NAME, 0);
		if (parameter == null)
			parameter = "";

		if (type == LOAD_FOLDER) {
			fragment.startFor(2, parameter,
					imageID);

		} else if (type == LOAD_DAY) {
			fragment.startFor(3, parameter, imageID);
		} else {
			fragment.startFor(0, parameter, imageID);
		}


		// The dialog is given `handler`, so its polaroid and non-polaroid mode messages and print
		// start arrive in the handler below.
		printDialog = new PrintDialog(this, handler, true, true);
		// Any failure while showing the hint is ignored and leaves `editHintShown` unchanged.
		try {
		if(!editHintShown)
		{
			Toast.makeText(this, R.string.edit_hint, Toast.LENGTH_LONG).show();
			editHintShown = true;
		}
		} catch(Exception ex){}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close) {
			finish();
			this.overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		} else if (v.getId() == R.id.btn_titlebar_edit) {
			// Assumes the fragment has a current item; a null here would throw.
			GalleryItem item = fragment.getCurrentItem();
			String uri = Utils.getUriFromImageID(this, item.id);
			Log.d("test", "Item selected:" + item.id + ", URI:" + uri);
			Intent intent = new Intent();
			intent.setClass(this, PreviewActivity.class);
			intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, uri);

			startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else if (v.getId() == R.id.layout_gallery_checkbox_fitimage) {
			// The checkbox writes `printDialog.polaroidMode` directly and gives the fragment the
			// frame rectangle and full print size for its overlay. Unchecking it passes zeros.
			if (fitImageCheckbox.isChecked()) {
				printDialog.polaroidMode = 1;
				fragment.setPolaroidMode(true, Constants.PRINT_POLAROID_LEFT,
						Constants.PRINT_POLAROID_TOP,
						Constants.PRINT_POLAROID_WIDTH,
						Constants.PRINT_POLAROID_HEIGHT,
						Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT);
			} else {
				printDialog.polaroidMode = 0;
				fragment.setPolaroidMode(false, 0, 0, 0, 0, 0, 0);
			}
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}

	@Override
	protected void onPause() {
		// The dialog is paused before the activity's own pause and resumed after the activity's
		// resume.
		printDialog.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		printDialog.onResume();
	}

	@Override
	public void onItemClick(GalleryItem item) {
	}

	@Override
	public void printButtonPressedEvent() {
		// Clicks are ignored while the dialog reports its print button disabled. Otherwise the
		// flow continues on the handler rather than inline.
		if (printDialog.printButtonEnabled()) {
			handler.sendEmptyMessage(PrintDialog.MESSAGE_PRINT_START);
		}
	}

	/**
	 * Local message codes; they must differ from the `PrintDialog` codes checked in the same
	 * if-else chain of `handler`.
	 */
	static final int MESSAGE_START_PRINT = 4;
	static final int MESSAGE_PRINT = 5;

	/**
	 * Receives the answer from the low-resolution warning. A message with what 0 continues to
	 * `MESSAGE_START_PRINT`; any other value ends the print flow.
	 */
	Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				handler.sendEmptyMessage(MESSAGE_START_PRINT);
			}
		}

	};
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PrintDialog.MESSAGE_PRINT_START) {
				// Framed prints skip the resolution warning entirely.
				if (printDialog.isPolaroidMode() != 0) {
					handler.sendEmptyMessage(MESSAGE_START_PRINT);
					return;
				}
				// When no warning is shown (false), printing starts at once. When a warning is
				// shown, `alertHandler` decides.
				if (!Utils
						.showLowResolutionWarningIfApplicableWithCancel(
								GalleryScrollActivity.this,
								Uri.parse(Utils
										.getUriFromImageID(
												GalleryScrollActivity.this,
												fragment.getCurrentItem().id)),
								alertHandler)) {
					handler.sendEmptyMessage(MESSAGE_START_PRINT);
				}
			} else if (msg.what == MESSAGE_START_PRINT) {
				try {
					// An empty device list throws here. The catch below only logs it, so no
					// overlay is shown and no job is queued.
					P2PService.PrinterDevice device = printDialog.wifiDeviceList.get(0);
					progressBar.setVisibility(View.VISIBLE);
					Constants.setPrinterType(device.deviceType);

					// Decoding, rendering and file I/O run off the UI thread. `MESSAGE_PRINT` is
					// posted at the end even after a failure, so the overlay is always hidden
					// again.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								GalleryItem i = fragment.getCurrentItem();

								File outputDir = GalleryScrollActivity.this
										.getCacheDir();
								// A new uniquely named file in the cache directory for each print.
								File tempFile = File.createTempFile("print",
										".jpg", outputDir);
								String uri = Utils
										.getUriFromImageID(
												GalleryScrollActivity.this,
												i.id);
								if (printDialog.isPolaroidMode() != 0) {
									boolean rotated = false;
									int width = Constants.PRINT_POLAROID_WIDTH;
									int height = Constants.PRINT_POLAROID_HEIGHT;
									int left = Constants.PRINT_POLAROID_LEFT;
									int top = Constants.PRINT_POLAROID_TOP;
									int outWidth = Constants.PRINT_WIDTH;
									int outHeight = Constants.PRINT_HEIGHT;

									// landscape image on a non-square print: swap the frame and output dimensions
									if (!ImageUtils.isPortraitImage(GalleryScrollActivity.this
											.getApplicationContext(), uri)
											&& (Constants.PRINT_WIDTH != Constants.PRINT_HEIGHT)) {
										// With illustrative values frame 500x600 at (50,80) on a
										// 600x900 print, a landscape image gets frame 600x500 at
										// (80,50) on a 900x600 print.
										width = Constants.PRINT_POLAROID_HEIGHT;
										height = Constants.PRINT_POLAROID_WIDTH;
										int temp = left;
										left = top;
										top = temp;

										temp = outWidth;
										outWidth = outHeight;
										outHeight = temp;
										rotated = true;
									}
									// Requested at the frame size. The `src` rectangle below takes
									// a frame-sized window from the centre of whatever size is
									// returned.
									Bitmap fullBitmap = LargeImageOpener
											.getScaledAndRotatedBitmap(
													GalleryScrollActivity.this
															.getApplicationContext(),
													Uri.parse(uri), width,
													height, false);

									Log.d("test",
											"Preparing polaroid print 1: "
													+ outWidth + ", " + outHeight
													+ ", " + left + ", " + top
													+ ", " + fullBitmap.getWidth()
													+ ", " + fullBitmap.getHeight()
													+ ": " + width + "," + height);

									Bitmap printBitmap = Bitmap.createBitmap(
											outWidth, outHeight,
											Bitmap.Config.ARGB_8888);

									Canvas canvas = new Canvas(printBitmap);
									canvas.drawColor(0xFFFFFFFF);

									// For an unrotated frame on the dock printer, `top` is
									// measured from the bottom edge. For example, outHeight 1000,
									// height 600, top 100 gives y from 300 to 900 instead of 100
									// to 700.
									Rect dest = new Rect(left, top, left + width,
											top + height);
									if (!rotated && Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK)
									{
										dest = new Rect(left, outHeight - height - top, left + width,
												outHeight - top);
									}
									
									// Both draws below are limited to the frame, so the white
									// border stays untouched.
									canvas.clipRect(dest);

									// Centred crop: a bitmap of 800x600 with a 600x600 frame gives
									// src (100,0)-(700,600).
									Rect src = new Rect(
											(fullBitmap.getWidth() - width) / 2,
											(fullBitmap.getHeight() - height) / 2,
											(fullBitmap.getWidth() - width) / 2
													+ width,
											(fullBitmap.getHeight() - height) / 2
													+ height);
									Paint paint = new Paint();
									// The first draw places the bitmap's corner at (left, top)
									// inside the clip. The second then maps the centred `src`
									// window onto `dest`, covering the frame.
									canvas.drawBitmap(fullBitmap, left, top,
											paint);
									Log.d("test", ":::: " + dest + " : " + src);
									canvas.drawBitmap(fullBitmap, src, dest,
											paint);
									FileOutputStream out = new FileOutputStream(
											tempFile);
									printBitmap.compress(Bitmap.CompressFormat.JPEG,
											90, out);
									out.close();
									printBitmap.recycle();
								} else {
									// Non-square images are rendered straight to the full print
									// size with their orientation and the current sharpen method.
									if (!i.isSquareImage) {
										Log.d("test",
												"Preparing print with: "
														+ Constants.PRINT_WIDTH
														+ "x"
														+ Constants.PRINT_HEIGHT);
										Utils.preparePrint(
												uri,
												tempFile.getAbsolutePath(),
												Constants.PRINT_WIDTH,
												Constants.PRINT_HEIGHT,
												Utils.getOrientation(uri),
												Constants.sharpenMethod);
									} else {
										// Square images are first rendered as a `PRINT_WIDTH`
										// square, then centred vertically on a white print-sized
										// canvas.
										Utils.preparePrint(uri,
												tempFile.getAbsolutePath(),
												Constants.PRINT_WIDTH,
												Constants.PRINT_WIDTH,
												Utils.getOrientation(uri),
												Constants.sharpenMethod);

										Bitmap printBitmap = Bitmap
												.createBitmap(
														Constants.PRINT_WIDTH,
														Constants.PRINT_HEIGHT,
														Bitmap.Config.ARGB_8888);

										Bitmap tempBitmap = BitmapFactory
												.decodeFile(tempFile
														.getAbsolutePath());
										// For example, a 1200x1800 print with a 1200-pixel square
										// gives outY = (1800 - 1200) / 2 = 300. A rendered height
										// above `PRINT_HEIGHT` would make outY negative.
										int outY = (Constants.PRINT_HEIGHT - tempBitmap
												.getHeight()) / 2;

										Canvas canvas = new Canvas(printBitmap);
										canvas.drawColor(0xFFFFFFFF);
										canvas.drawBitmap(tempBitmap, 0, outY,
												null);
										tempBitmap.recycle();

										// Overwrites the same temp file with the padded image, at
										// a lower JPEG quality than the framed path.
										FileOutputStream out = new FileOutputStream(
												tempFile);
										printBitmap.compress(Bitmap.CompressFormat.JPEG,
												80, out);
										out.close();
										printBitmap.recycle();
									}
								}

								// Uses the copy count from the dialog and the device captured on
								// the UI thread before the worker started.
								PrintService.addPrintJob(
										tempFile.getAbsolutePath(),
										printDialog.getCopies(), device);

							} catch (Exception ex) {
								// Any failure during rendering or queueing only logs the error, so
								// no job is added.
								ex.printStackTrace();
							}
							handler.sendEmptyMessage(MESSAGE_PRINT);
						}
					}).start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (msg.what == PrintDialog.MESSAGE_POLAROID_MODE) {
				// Mode changes from the dialog update only the fragment overlay; the checkbox
				// keeps its current state.
				fragment.setPolaroidMode(true, Constants.PRINT_POLAROID_LEFT,
						Constants.PRINT_POLAROID_TOP,
						Constants.PRINT_POLAROID_WIDTH,
						Constants.PRINT_POLAROID_HEIGHT,
						Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT);
			} else if (msg.what == PrintDialog.MESSAGE_NONPOLAROID_MODE) {
				fragment.setPolaroidMode(false, 0, 0, 0, 0, 0, 0);
			} else if (msg.what == MESSAGE_PRINT) {
				// Runs on the UI thread once the worker has finished, whether or not the job was
				// queued.
				progressBar.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setClass(GalleryScrollActivity.this, PrintStatus.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * The remaining fragment callbacks are left empty; this screen reacts only to the print button
	 * and reads the current item on demand.
	 */
	@Override
	public void onItemsLoaded() {

	}
	 @Override
		public void onDayClick(GalleryItem item) {
			
		}

		@Override
		public void onItemSelectionChanged(List<GalleryItem> items) {
			
		}

		@Override
		public void onVideostart(GalleryItem item) {
			
		}

		@Override
		public void onFolderClick(GalleryItem item) {
			
		}
}
