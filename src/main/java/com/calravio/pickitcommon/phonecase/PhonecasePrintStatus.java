/*
 * Shows the progress of the current phone-case print job. PrintService posts status codes to
 * printStatusHandler; updatePrintingStatus takes the first queued job and forwards the code to
 * handler, which refreshes the status text at once for code 0 and after a 20-second delay for any
 * other code. updateForJob then calls preparePreviewBitmap, which waits until bottomView has been
 * measured, builds the print image and a case mock-up once, and redraws the layer preview whenever
 * the printed colour component changes.
 */
package com.calravio.pickitcommon.phonecase;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.BitmapUtils;
import com.calravio.pickitcommon.common.BitmapUtils.RequestSizeOptions;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.print.ppvp.PrintJob;
import com.calravio.pickitcommon.print.ppvp.PrintService;

public class PhonecasePrintStatus extends PickitActivity implements OnClickListener {

	ButtonWithText closeButton;
	ButtonWithText printButton;
	ButtonWithText applyButton;

	TextView phonecasePrintStatus;
	ImageView printPreviewView;
	ImageView precutView;
	ImageView precutViewBase;

	RelativeLayout progressBar;

	ImageView finalView;
	ImageView finalViewBase;

	/**
	 * Snapshot of PrintService's queue from the last updatePrintingStatus; only the first element
	 * is used, as the job being printed.
	 */
	Object[] jobs;

	Bitmap original;

	/**
	 * File name of the case outline image, read from the app's cache directory in
	 * preparePreviewBitmap.
	 */
	String phonePath = "crop.png";

	ImageView topView;

	ImageView bottomView;

	/**
	 * Measured size of bottomView, set once in the pre-draw listener; while either is 0,
	 * preparePreviewBitmap returns without drawing.
	 */
	int finalHeight = 0;
	int finalWidth = 0;

	int printPreviewHeight = 0;
	int printPreviewWidth = 0;

	Bitmap printPreviewBitmap;

	/**
	 * Built once from the job's file; while non-null, later calls go straight to redrawing the
	 * layer preview.
	 */
	Bitmap printBitmap = null;

	boolean firmwareUpdating = false;
	boolean receivedUnrecoverableError = false;

	PrintJob selectedJob = null;
	
	/**
	 * Colour component last reported by the printer, -1 until the first report; a change triggers
	 * a redraw of the layer preview.
	 */
	int currentComponent=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_phonecase_printstatus);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		printButton = (ButtonWithText) findViewById(R.id.btn_titlebar_print);
		printButton.setOnClickListener(this);

		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setVisibility(View.GONE);

		TextView tv = (TextView) findViewById(R.id.textview_titlebar_text);
		tv.setText("");

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

		phonecasePrintStatus = (TextView) findViewById(R.id.textview_phonecase_printstatus);
		printPreviewView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_printpreview);
		bottomView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_bottom);

		topView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_printpreview_top);

		precutView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_precut);
		precutViewBase = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_precut_base);

		finalView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_finalview);
		finalViewBase = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_finalview_base);

		// The size is known only after layout, so a pre-draw listener records bottomView's
		// measured size and sets readyToPrepare, removing itself so it runs only once.
		ViewTreeObserver vto = bottomView.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				bottomView.getViewTreeObserver().removeOnPreDrawListener(this);
				finalHeight = bottomView.getMeasuredHeight();
				finalWidth = bottomView.getMeasuredWidth();
				Log.d("test", "Height: " + finalHeight + " Width: " + finalWidth);
				readyToPrepare = true;

				return true;
			}
		});

		// Registration lets PrintService post status codes here; updatePrintingStatus(0) then
		// shows the first queued job immediately.
		PrintService.registerPrintStatusHandler(printStatusHandler);
		updatePrintingStatus(0);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == closeButton.getId()) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-shows the firmware confirmation whenever the screen returns while the service is
		// still waiting for an answer.
		if (PrintService.isWaitingForFirmwareUpdateConfirmation()) {
			showConfirmUpdateAlert();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the service stops calling the closed screen.
		PrintService.unRegisterPrintStatusHandler(printStatusHandler);
	}

	/**
	 * The view is made visible right after the animation starts, so it appears even the first time
	 * it is used.
	 */
	public static void slideDown(View view) {
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.phonecase_printslidedown);
		view.startAnimation(animation);
		view.setVisibility(View.VISIBLE);
	}

	Handler printStatusHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// 2: the printer asks to confirm a firmware update
			if (msg.what == 2) {
				showConfirmUpdateAlert();
			} else {
				updatePrintingStatus(msg.what);
			}
		}
	};

	void showConfirmUpdateAlert() {
		// firmwareUpdating is set before a non-cancelable dialog whose only exit is OK, which
		// dismisses it and tells PrintService to continue the update.
		firmwareUpdating = true;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_connect_message);

		TextView tv = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
		String newFirmwareAvailable = getString(R.string.new_firmware_availabe);
		String newFirmwareExtra = getString(R.string.new_firmware_availabe_extra);
		tv.setText(newFirmwareAvailable + "\r\n\r\n" + newFirmwareExtra);

		try {
			TextView iv = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					PrintService.doFirmwareUpdateContinue();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		dialog.setCancelable(false);
		dialog.show();

	}

	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Code 0 refreshes the selected job now; any other code starts a thread that sleeps 20
			// seconds and then posts 0, so status code 5 leads to one refresh 20 s later, and an
			// interrupted sleep skips it.
			if (msg.what == 0) {

				if (selectedJob != null) {
					updateForJob(selectedJob);
				}
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {

						try {
							Thread.sleep(20000);
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
						}
					}

				}).start();
			}
		}
	};

	public void updatePrintingStatus(int what) {

		try {
			// A failure reading the queue is handled like an empty queue.
			jobs = PrintService.getPrintQueue().toArray();
		} catch (Exception e) {
			jobs = null;
		}

		// The head of the queue becomes selectedJob and the status code is passed to handler
		// unchanged.
		if (jobs != null && jobs.length > 0) {
			PrintJob job = (PrintJob) jobs[0];
			selectedJob = job;
			handler.sendEmptyMessage(what);
		} else {

			// firmwareUpdating is cleared first, so with no queued job the notification is removed
			// unless receivedUnrecoverableError is set; failures to cancel it are ignored.
			if (firmwareUpdating) {
				firmwareUpdating = false;

			}

			if (!firmwareUpdating && !receivedUnrecoverableError) {

				if (PrintService.printService != null) {
					PrintService.printService.hideNotification();
				}
				try {
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(PrintService.notificationID);
				} catch (Exception e) {

				}
			}

		}

	}

	public void updateForJob(PrintJob job) {

		String printStatus = PrintService.getStatusTextForJob(PhonecasePrintStatus.this, job);

		phonecasePrintStatus.setText(printStatus);
		
		// When statusParam1 is 3, currentData[7] is read as the current colour component; a new
		// value redraws the preview, and any exception while reading is skipped.
		if (job.statusParam1 == 3) {
			
			try {
				int component = job.currentData[7];

				if (currentComponent != component) {
					currentComponent = component;
					
					preparePreviewBitmap();

				}

			} catch (Exception e) {

			}
		}

		// Covers the first update after layout: the print image is built as soon as bottomView is
		// measured, even before any component is reported.
		if(original==null && readyToPrepare){
			preparePreviewBitmap();
		}

		Log.d("test", "Updating job status: " + printStatus + " " + job.currentStatus + " " + job.statusParam1);

	}
	
	void preparePreviewBitmap(){
		
		// Nothing can be sized before bottomView is measured; updateForJob retries on later
		// updates.
		if(finalWidth==0 || finalHeight==0){
			return;
		}
		
		if (printBitmap == null) {
			
			// The job's image is decoded once and turned to portrait with a 90-degree rotation
			// when it is wider than tall.
			if(original==null){
				original = BitmapFactory.decodeFile(selectedJob.fileName);
				if (original.getWidth() > original.getHeight()) {
					original = BitmapUtils.rotateImage(original, 90);

				}
			}

			int bitmapHeight = finalHeight;
			int bitmapWidth = finalWidth;

			printPreviewBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

			// The print image takes 1/1.2 of the view height at a 3:4 width-to-height ratio; for a
			// 900 x 1200 view this gives 750 x 1000.
			float shrinkFactor = 1.2f;
			printPreviewHeight = (int) (bitmapHeight / shrinkFactor);
			printPreviewWidth = (printPreviewHeight * 3) / 4;

			// RESIZE_EXACT forces the image into that box; the same bitmap is shown in the top and
			// pre-cut views.
			printBitmap = BitmapUtils.getResizedImage(original, printPreviewWidth, printPreviewHeight,
						RequestSizeOptions.RESIZE_EXACT);

			topView.setImageBitmap(printBitmap);
			precutView.setImageBitmap(printBitmap);

			try {
				Bitmap phoneBitmap = BitmapFactory.decodeFile(getApplicationContext().getCacheDir() + "/" + phonePath);

				// The outline is fitted inside the print box and centred on it: a 600 x 1000
				// outline on a 750 x 1000 print image gives startX 75 and startY 0, and negative
				// offsets are clamped to 0.
				phoneBitmap = BitmapUtils.getResizedImage(phoneBitmap, printPreviewWidth, printPreviewHeight,
						RequestSizeOptions.RESIZE_FIT);

				int startX = (printBitmap.getWidth() - phoneBitmap.getWidth()) / 2;

				if (startX < 0) {
					startX = 0;
				}

				int startY = (printBitmap.getHeight() - phoneBitmap.getHeight()) / 2;

				if (startY < 0) {
					startY = 0;
				}

				// fill the transparent pixels of the case outline with the print image
				for (int i = 0; i < phoneBitmap.getWidth(); i++) {
					for (int j = 0; j < phoneBitmap.getHeight(); j++) {
						int color = (phoneBitmap.getPixel(i, j));
						// A pixel whose alpha byte is 0 is fully transparent; only those take the
						// print pixel at the same spot shifted by the offsets, so the opaque
						// outline stays visible.
						int transparency = color & 0xff000000;

						if (transparency == 0) {
							phoneBitmap.setPixel(i, j, printBitmap.getPixel(i + startX, j + startY));
						}

					}
				}

				// If decoding or compositing fails, finalViewBase is left unchanged, but the
				// clipping image and the hidden overlay below still apply.
				finalViewBase.setImageBitmap(phoneBitmap);

			} catch (Exception e) {

			}

			precutViewBase.setImageResource(R.drawable.paper_clipping_area);

			progressBar.setVisibility(View.GONE);
		}

		if (currentComponent > -1) {

			// The layer preview is centred horizontally in the full-size bitmap; with a 900-wide
			// view and a 750-wide print it starts at x = 75.
			int startX = (finalWidth - printPreviewWidth) / 2;
			for (int i = 0; i < printPreviewWidth; i++) {
				for (int j = 0; j < printPreviewHeight; j++) {
					int color = (printBitmap.getPixel(i, j));

					// show only the colour layers printed so far
					if (currentComponent == 0) {
						// Component 0 keeps only blue: the two steps give 0xFFFFFF00 plus the
						// original blue byte, so red and green are forced to full; component 1
						// likewise keeps green and blue with red at full, and any later component
						// copies the pixel unchanged.
						color = (~color) & 0x000000ff;
						color = 0x000000ff - color - 0x00000100;
					} else if (currentComponent == 1) {
						color = (~color) & 0x0000ffff;
						color = 0x0000ffff - color - 0x00010000;
					}

					printPreviewBitmap.setPixel(i + startX, j, color);
				}
			}

			// The composed preview replaces the view's image and slides in again each time this
			// method runs after a component has been reported.
			printPreviewView.setImageBitmap(printPreviewBitmap);
			slideDown(printPreviewView);
		}

	}
	
	/**
	 * Set by the pre-draw listener; updateForJob checks it along with original == null to build
	 * the print image before any component is reported.
	 */
	boolean readyToPrepare = false;

}
