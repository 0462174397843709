/*
 * Shows one gallery bucket of images or videos through an embedded fragment and lets the user
 * open, return, play or print its items. The fragment reports through the GalleryFragmentInterface
 * callbacks: a tap opens a preview or scroll screen or hands the item URI back to the caller, a
 * video start is probed and then passed to a video screen, and selection changes update the count
 * and list used for printing. In multi-select mode a slide-in print window shows printer discovery
 * state read from P2PService. That state is refreshed by a handler that is registered only between
 * onResume and onPause. Printing turns each selected image into a scaled JPEG on a background
 * thread, queues it with PrintService, and then a UI-thread handler opens the print status screen.
 */
package com.calravio.pickitcommon.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.VideoBucketViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;
import com.calravio.pickitcommon.print.PrintStatus;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;
import com.calravio.pickitcommon.video.VideoViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoGalleryBucketActivity extends PickitActivity implements View.OnClickListener,
		View.OnTouchListener, GalleryFragmentInterface {
	public static final String BUCKET_NAME = "bucket_name";
	public static final String ID_NAME = "image_id";
	public static final String PARAMETER_NAME = "load_parameter";
	public static final String FLAG = "Video_Or_Images";
	public static final String TYPE_NAME = "load_type";
	boolean isVideo;
	public static final int LOAD_FOLDER = 1;
	public static final int LOAD_DAY = 2;

	public static int LOAD_WHAT;

	ButtonWithText closeButton, applyButton, printButton;
	RelativeLayout progressBar = null;

	/**
	 * The progress for printer search
	 */

	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
	/**
	 * Current discovery state shown in the print window; onClick reads it to decide whether
	 * tapping the printer text opens a chooser or the Wi-Fi picker.
	 */
	int printerFound = PRINTER_FIND_STATUS_UNKNOWN;
	/**
	 * Countdown of updateDeviceList calls before an unchanged multiple or none state is redrawn
	 * and its tooltip shown again.
	 */
	int searchRetries = 0;
	static final int MESSAGE_PRINT = 5;
	View viewPrintWindow;
	Animation slideUp, slideDown;
	Button buttonPrint, buttonCancel;
	TextView textSelectedPrinter;
	ToolTipRelativeLayout toolTipRelativeLayout;
	/**
	 * When true, a tap returns the item URI to the calling activity instead of opening another
	 * screen.
	 */
	public boolean returnResult = false;

	VideoBucketViewFragment fragment = null;

	List<GalleryItem> images;

	int selectedCount;
	int type;
	String parameter;

	boolean multiSelect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_bucket);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setOnClickListener(this);
		applyButton.setText("Multi Select");
		applyButton.replacePushPull(R.drawable.multi_selection_pull,
				R.drawable.multi_selection_push);
		// The multi-select button is hidden when the app_name resource matches a fixed name;
		// onItemClick uses the same check to choose the preview screen.
		if (getResources().getString(R.string.app_name)
				.equalsIgnoreCase("Samsung")) {
			applyButton.setVisibility(View.GONE);
		} else {
			applyButton.setVisibility(View.VISIBLE);
		}

		printButton = (ButtonWithText) findViewById(R.id.btn_titlebar_print);
		printButton.setOnClickListener(this);

		viewPrintWindow = findViewById(R.id.layout_preview_printwindow);
		slideDown = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_down_printwindow);
		slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up_printwindow);
		viewPrintWindow.setOnTouchListener(this);

		buttonPrint = (Button) findViewById(R.id.button_print_preview_print);
		buttonPrint.setOnClickListener(this);
		buttonCancel = (Button) findViewById(R.id.button_print_preview_cancel);
		buttonCancel.setOnClickListener(this);

		textSelectedPrinter = (TextView) findViewById(R.id.text_selected_printer);
		textSelectedPrinter.setOnClickListener(this);
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
		toolTipRelativeLayout.setOnTouchListener(this);
		findViewById(R.id.layout_gallery_titlebar).bringToFront();
		toolTipRelativeLayout.bringToFront();

		findViewById(R.id.layout_titlebar_bottombar).setVisibility(View.GONE);
		findViewById(R.id.layout_copies).setVisibility(View.INVISIBLE);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

		fragment = (VideoBucketViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_bucket_view);

		returnResult = getIntent().getBooleanExtra(
				Constants.RETURN_IMAGE_SELECTION_RESULT, false);

		// Returning a single pick has no use for multi-select, so its button is removed from the
		// layout.
		if (returnResult) {
			applyButton.setVisibility(View.GONE);
		}

		type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
		parameter = getIntent().getStringExtra(PARAMETER_NAME);
		isVideo = getIntent().getBooleanExtra(FLAG, false);
		 // This runs after the returnResult check, so when both extras are set the button ends
		 // INVISIBLE and keeps its space rather than GONE.
		 if(isVideo){
		  applyButton.setVisibility(View.INVISIBLE); }
		if (parameter == null) {
			parameter = "";
		}
		// The fragment is started with a different mode code for folder loads than for all other
		// types; a missing type extra defaults to a folder load.
		if (type == LOAD_FOLDER) {
			fragment.startFor(2, parameter,
					isVideo);

		} else {
			fragment.startFor(3,
					parameter, isVideo);
		}

		// Kept in a field so onItemClick can pass the same title on to the scroll screen.
		titleText = getIntent().getStringExtra(BUCKET_NAME);
		if (titleText == null) {
			titleText = "";
		}

		TextView textview = (TextView) findViewById(R.id.textview_titlebar_text);
		textview.setText(titleText);

	}

	@Override
	public void onItemClick(GalleryItem item) {

		String uri = Utils.getUriFromImageID(this, item.id);
		Log.d("test", "Item selected:" + item.id + ", URI:" + uri);

		// The caller gets the URI under CAMERA_CAPTURE_FILE_URI with RESULT_OK, and this screen
		// closes at once.
		if (returnResult) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, uri);
			setResult(RESULT_OK, returnIntent);
			finish();

		} else {
			if (getResources().getString(R.string.app_name)
					.equalsIgnoreCase("Samsung")) {
				Intent myIntent = new Intent();
				myIntent.setClass(this, PreviewActivity.class);
				myIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, uri);
				startActivity(myIntent);
			} else {
				// The scroll screen gets the same type, parameter and title, so it can load the
				// same set of items and start at the tapped id.
				Intent nextIntent = new Intent();
				nextIntent.setClass(this, GalleryScrollActivity.class);
				nextIntent.putExtra(ID_NAME, item.id);
				nextIntent.putExtra(TYPE_NAME, type);
				nextIntent.putExtra(PARAMETER_NAME, parameter);
				nextIntent.putExtra(BUCKET_NAME, titleText);
				startActivity(nextIntent);
			}
		}

	}

	@Override
	public void onFolderClick(GalleryItem item) {
		// do nothing
	}

	@Override
	public void onItemsLoaded() {
		// do nothing
	}

	@Override
	public void onDayClick(GalleryItem item) {
		// do nothing
	}
	
	@Override
	public void onVideostart(GalleryItem item) {
		String path = item.path;
		Log.e("Path in method", "::" + path);
		try {
			// fails here if the file can't be opened as a video
			MediaPlayer mp = MediaPlayer.create(this, Uri.parse(path));
			mp.getDuration();
			// The player only probes the file; the video screen makes its own.
			mp.release();
			Intent myIntent = new Intent();
			myIntent.setClass(this, VideoViewActivity.class);
			myIntent.putExtra("Path", path);
			startActivity(myIntent);
			Log.e("Sucess", "true");
		} catch (Exception e) {
			Log.e("error", "error in buket");
			e.printStackTrace();
			new AlertDialog.Builder(this)
					.setMessage("Can't play this video")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		}

	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> images) {
		// The list reference is kept for the print thread, which walks it and reads each item's
		// selected flag.
		this.images = images;
		selectedCount = 0;
		for (GalleryItem i : images) {
			if (i.selected) {
				selectedCount += 1;
			}
		}

		String titleText = getString(R.string.photos_selected);
		if (titleText == null) {
			titleText = "";
		}

		TextView textview = (TextView) findViewById(R.id.textview_titlebar_text);
		// For example, three selected items give "3 " followed by the photos_selected string.
		textview.setText(selectedCount + " " + titleText);

	}

	/**
	 * call to set the multiselect mode
	 */
	void setMultiSelect() {
		// Entering multi-select swaps the mode button for the print button and resets the title to
		// a zero count; leaving it restores the bucket name from the intent.
		fragment.setMultiSelect(multiSelect);
		String titleText = getIntent().getStringExtra(BUCKET_NAME);
		if (titleText == null) {
			titleText = "";
		}

		if (multiSelect) {
			applyButton.setVisibility(View.GONE);
			printButton.setVisibility(View.VISIBLE);
			titleText = getString(R.string.photos_selected);
			if (titleText == null) {
				titleText = "";
			}

			TextView textview = (TextView) findViewById(R.id.textview_titlebar_text);
			textview.setText("0" + " " + titleText);
		} else {
			applyButton.setVisibility(View.VISIBLE);
			printButton.setVisibility(View.GONE);

			TextView textview = (TextView) findViewById(R.id.textview_titlebar_text);
			textview.setText(titleText);

		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		// The tooltip and the printer text share one action, which depends on the discovery state
		// that updateDeviceList last set.
		if ((v == myToolTipView) || v == textSelectedPrinter) {

			if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null) {
				List<String> printerList = new ArrayList<String>();
				// Each entry is tried as both device types; the cast that doesn't match throws and
				// is swallowed, so the entry adds its name only under the type it really has.
				for (Object item : p2pList) {
					try {
						WifiP2pDevice d = (WifiP2pDevice) item;
						printerList.add(d.deviceName);
					} catch (Exception e) {
					}
					try {
						P2PService.PrinterDevice d = (P2PService.PrinterDevice) item;
						printerList.add(d.deviceName);
					} catch (Exception e) {
					}

				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				CharSequence[] chars = printerList
						.toArray(new CharSequence[printerList.size()]);
				builder.setTitle(R.string.select_printer);
				builder.setItems(chars, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Resetting to UNKNOWN makes the next updateDeviceList redraw the window
						// for the new connection state instead of keeping the multiple-printers
						// view.
						P2PService.startConnection(p2pList.get(item));
						printerFound = PRINTER_FIND_STATUS_UNKNOWN;

					}
				});
				alert = builder.create();
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Clearing the field lets updateDeviceList refresh the print window again,
						// since it skips all work while a dialog is shown.
						alert = null;
					}
				});
				alert.show();
				if (myToolTipView != null) {
					myToolTipView.remove();
				}
				myToolTipView = null;

			} else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
				startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			}

		}

		if (v.getId() == R.id.btn_titlebar_close) {
			// Close first leaves multi-select mode and only finishes the activity when no
			// selection mode is active.
			if (multiSelect) {
				multiSelect = !multiSelect;
				setMultiSelect();
			} else {
				finish();
			}
		} else if (v.getId() == R.id.btn_titlebar_apply) {
			multiSelect = multiSelect ? false : true;
			setMultiSelect();

		} else if (v.getId() == R.id.btn_titlebar_print) {
			viewPrintWindow.startAnimation(slideDown);
			viewPrintWindow.setVisibility(View.VISIBLE);
			// The window must already be VISIBLE here, since updateDeviceList returns early
			// otherwise.
			updateDeviceList();

		} else if (v.getId() == R.id.button_print_preview_cancel) {
			viewPrintWindow.startAnimation(slideUp);
			viewPrintWindow.setVisibility(View.INVISIBLE);

		} else if (v.getId() == R.id.button_print_preview_print) {
			// The print action runs only when the last selection callback counted at least one
			// selected item.
			if (selectedCount > 0) {
				try {
					// Jobs go to the first connected device from the list that updateDeviceList
					// last read from P2PService.
					final P2PService.PrinterDevice device = wifiDeviceList.get(0);
					progressBar.setVisibility(View.VISIBLE);
					// Decoding, scaling and writing files happen off the UI thread while the
					// progress overlay is shown.
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							for (GalleryItem i : images) {
								// Each item has its own try, so one that fails is skipped and the
								// rest are still printed.
								try {
									if (i.selected) {
										File outputDir = getCacheDir(); // context
																		// being
																		// the
																		// Activity
																		// pointer
										File printOutputFile = File
												.createTempFile("print",
														".jpg", outputDir);

										// Each selected image is scaled and rotated to PRINT_WIDTH
										// by PRINT_HEIGHT, written as a JPEG at quality 80 to a
										// new temp file in the cache directory, and queued as one
										// copy.
										String uri = Utils.getUriFromImageID(
												VideoGalleryBucketActivity.this,
												i.id);
										Bitmap printBitmap = LargeImageOpener
												.getScaledAndRotatedBitmap(
														VideoGalleryBucketActivity.this,
														Uri.parse(uri),
														Constants.PRINT_WIDTH,
														Constants.PRINT_HEIGHT,
														false);
										FileOutputStream fos;

										fos = new FileOutputStream(
												printOutputFile);

										printBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
												fos);
										fos.close();
										// The bitmap is recycled as soon as its file is written,
										// so only one full print-size bitmap is held at a time.
										printBitmap.recycle();
										PrintService
												.addPrintJob(
														printOutputFile.getAbsolutePath(),
														1, device);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Sent after the loop even when some items failed, so the progress
							// overlay is always hidden and the status screen opened once.
							handler.sendEmptyMessage(MESSAGE_PRINT);

						}
					});
					t.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Touches on the print window itself are consumed, so they don't reach views beneath it.
		if (v != viewPrintWindow) {
			// A touch anywhere else first only removes an open tooltip; a second touch is needed
			// to close the print window.
			if (myToolTipView != null) {
				myToolTipView.remove();
				myToolTipView = null;
				return true;
			} else if (viewPrintWindow.getVisibility() != View.INVISIBLE) {
				int yTouch = (int) (event.getY());
				int top = viewPrintWindow.getTop();
				int height = viewPrintWindow.getHeight();

				// A touch above the window's top or below its bottom edge slides it away; touches
				// inside its vertical span are passed on.
				if ((yTouch < viewPrintWindow.getTop())
						|| (yTouch > (top + height))) {
					viewPrintWindow.startAnimation(slideUp);
					viewPrintWindow.setVisibility(View.INVISIBLE);
					return true;
				}

			}
			return false;
		}
		return true;
	}

	List<P2PService.PrinterDevice> wifiDeviceList;
	List<Object> p2pList;
	AlertDialog alert;
	ToolTipView myToolTipView;
	TextView textCopiesNum;
	String titleText;

	/**
	 * Update the list once we have new discovered printers
	 */
	void updateDeviceList() {
		// While the printer chooser is open the state must not change, or the shown names would no
		// longer match p2pList.
		if (alert != null) {
			// if alert is shown, we shouldn't refresh the view
			return;
		}
		if (viewPrintWindow.getVisibility() != View.VISIBLE) {
			return;
		}
		boolean printerConnected = false;

		// Connected devices take priority, then a connection in progress, then discovered peers,
		// and otherwise no printer.
		wifiDeviceList = P2PService.availableDevices;
		if (wifiDeviceList != null && wifiDeviceList.size() > 0) {
			printerConnected = true;
		}

		if (printerConnected) {
			// Only the change into FOUND updates the button and text, so repeated updates don't
			// redraw an already ready window.
			if (printerFound != PRINTER_FIND_STATUS_FOUND) {
				printerFound = PRINTER_FIND_STATUS_FOUND;
				buttonPrint.setEnabled(true);
				buttonPrint.setText(getResources().getString(
						R.string.print));
				textSelectedPrinter.setText(wifiDeviceList.get(0).deviceName);
				if (myToolTipView != null) {
					myToolTipView.remove();
					myToolTipView = null;
				}
			}
		} else {
			if (P2PService.widiConnectionInProgress) {
				buttonPrint.setEnabled(false);
				textSelectedPrinter.setText(getString(R.string.connecting_to)
						+ " " + P2PService.connectingP2PDeviceName);
				if (myToolTipView != null) {
					myToolTipView.remove();
					myToolTipView = null;
				}
			} else {
				// With peers found the state is redrawn on the first update and then every third
				// one: retries is set to 3 and counts down 2, 1, 0 before the tooltip is shown
				// again.
				if (P2PService.p2pList.size() > 0) {
					searchRetries--;
					p2pList = P2PService.p2pList;
					if (printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND
							|| searchRetries <= 0) {
						printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
						searchRetries = 3;
						buttonPrint.setEnabled(false);
						buttonPrint.setText("");
						textSelectedPrinter
								.setText(R.string.multiple_printers_available);
						String multipleConnectHint = getString(R.string.multiple_connect_hint);
						// The placeholder device prefix in the hint is replaced with one built
						// from P2PService.brandName, so the hint names the devices this build
						// looks for.
						multipleConnectHint = multipleConnectHint
								.replace("Direct-PicKit-xxxx", "Direct-"
										+ P2PService.brandName + "-xxxx");
						showToolTip(multipleConnectHint,
								R.id.text_selected_printer);
					}
				} else {
					// With nothing found the same countdown starts at 5, so the Wi-Fi hint is
					// shown again every fifth update.
					searchRetries--;
					if (printerFound != PRINTER_FIND_STATUS_NOTFOUND
							|| searchRetries <= 0) {
						printerFound = PRINTER_FIND_STATUS_NOTFOUND;
						searchRetries = 5;
						buttonPrint.setEnabled(false);
						buttonPrint.setText("");
						textSelectedPrinter.setText(R.string.no_printers_found);
						showToolTip(getString(R.string.connect_to_wifi_hint),
								R.id.text_selected_printer);
					}
				}
			}
		}
	}

	private void showToolTip(String text, int viewID) {
		// Only one tooltip is kept; an older one is removed before the new one is attached to the
		// given view.
		if (myToolTipView != null) {
			myToolTipView.remove();
		}
		myToolTipView = null;
		ToolTip toolTip = new ToolTip().withText(text)
				.withColor(0xFF91BE49).withTextColor(Color.BLACK)
				.withAnimationType(ToolTip.AnimationType.FROM_TOP);
		myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip,
				findViewById(viewID));
		// Tapping the tooltip goes to onClick, which opens the printer chooser or the Wi-Fi picker
		// for the current state.
		myToolTipView.setOnClickListener(this);

	}

	/**
	 * P2PService messages this handler when its device lists change, and each message redraws the
	 * print window.
	 */
	Handler deviceListChangedHandler = new Handler() {
		public void handleMessage(Message msg) {
			updateDeviceList();
		}
	};
	/**
	 * Created on the main thread, so the print thread's message runs here where views can be
	 * changed and activities started.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_PRINT){
				progressBar.setVisibility(View.GONE);
				Intent printIntent = new Intent();
				printIntent.setClass(VideoGalleryBucketActivity.this,
						PrintStatus.class);
				startActivity(printIntent);
			}
		}
	};

	@Override
	protected void onPause() {
		// Unregistered before pausing so discovery changes no longer touch this screen's views
		// while it is hidden.
		P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		P2PService
				.registerDeviceListChangeHandler(deviceListChangedHandler);
		// Called directly because changes made while paused sent no message to the handler.
		updateDeviceList();
	}

}
