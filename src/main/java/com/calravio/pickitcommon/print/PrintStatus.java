/*
 * Shows the print queue as a swipeable gallery of the queued images, with one bullet button per
 * image, a status text and one multi-purpose button for the selected job. PrintService drives the
 * screen through printStatusHandler, which is registered in onCreate and removed in onDestroy.
 * Each message either opens the firmware confirmation dialog or reloads the queue through
 * updatePrintingStatus. That method rebuilds the flipper and bullets when the queue length
 * changes; changeItemSelected and handler then bring updateForJob onto the selected job.
 * updateForJob writes the button's label, and onClick later reads that label back to decide
 * whether to resume, remove a job or close.
 */
package com.calravio.pickitcommon.print;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.helpers.Common;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.ImageUtils;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.OnSwipeTouchListener;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.print.ppvp.PrintController;
import com.calravio.pickitcommon.print.ppvp.PrintJob;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import java.util.ArrayList;
import java.util.List;

public class PrintStatus extends PickitActivity implements View.OnClickListener{

	/**
	 * Shared id for every bullet button; onClick tells bullets apart by the Integer index stored
	 * in each one's tag, not by id.
	 */
	static final int BUTTON_FLIPPER_BULLET             = 1000;
	
	/**
	 * Placeholder sizes in pixels, replaced in onCreate from dimension resources before any bullet
	 * is built.
	 */
	int 			 buttonSize 	   	   = 16;
	int 			 buttonMargin 		   = 0;
	
	LinearLayout 	 bulletLayout;
	ViewFlipper 	 flipper;
	Button 			 buttonCancel;
	TextView 		 textView;
	
	/**
	 * Queue length at the last rebuild; starting at -1 forces the first non-empty queue to build
	 * the gallery, since no real length equals it.
	 */
	int 			 lastSize 			   = -1;
	
	/**
	 * bullets, jobs and the flipper's children are kept in the same order, so one index picks the
	 * same job in all three; jobs is a snapshot array taken in updatePrintingStatus and is null
	 * when the queue could not be read.
	 */
	List<Button>	 bullets 		  	   = new ArrayList<Button>();
	Object[]		 jobs;
	PrintJob		 selectedJob		   = null;
	int				 currentItemSelected   = 0;
	/**
	 * Set when the firmware confirmation dialog is shown; it makes the status button end the
	 * update and purge all jobs instead of acting on one job.
	 */
	boolean			 firmwareUpdating	   = false;
	
	/**
	 * Once set by an unrecoverable printer state it is not cleared anywhere here.
	 */
	boolean receivedUnrecoverableError = false;
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		setContentView(R.layout.activity_print_status);
		
		ButtonWithText closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		
		ButtonWithText doneButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		doneButton.setVisibility(View.GONE);

		TextView titlebarText = (TextView)findViewById(R.id.textview_titlebar_text);
		titlebarText.setText(R.string.print_status);
		
		buttonSize    = (int)getResources().getDimension(R.dimen.flipper_bullet_size);
		buttonMargin  = (int)getResources().getDimension(R.dimen.flipper_bullet_space);
		
		bulletLayout  = (LinearLayout)findViewById(R.id.layout_bullets_print_status);
		flipper  	  = (ViewFlipper)findViewById(R.id.viewflipper_print_status);
		
		// Swipes are ignored with fewer than two images; after each flip the newly displayed child
		// becomes the selection.
		flipper.setOnTouchListener(new OnSwipeTouchListener(PrintStatus.this) {
            public void onSwipeRight() {
            	if (flipper.getChildCount() > 1) {
	    			flipper.setInAnimation(PrintStatus.this, R.anim.slide_in_left);
	    			flipper.setOutAnimation(PrintStatus.this, R.anim.slide_out_right);
	    			flipper.showPrevious();
	    			changeItemSelected();
            	}
            }
            public void onSwipeLeft() {
            	if (flipper.getChildCount() > 1) {
	    			flipper.setInAnimation(PrintStatus.this, R.anim.slide_in_right);
	    			flipper.setOutAnimation(PrintStatus.this, R.anim.slide_out_left);
	    			flipper.showNext();
	    			changeItemSelected();
            	}
            }
	    });
		
		buttonCancel = (Button)findViewById(R.id.button_print_status_cancel);
		buttonCancel.setOnClickListener(this);
		
		textView = (TextView)findViewById(R.id.textview_print_status);
		
		// Registering before the first load lets later broadcasts during the screen's life reach
		// updatePrintingStatus.
		PrintService.registerPrintStatusHandler(printStatusHandler);
		
		// Load the status for the first time.
		updatePrintingStatus(0);
	}
	
	protected void onResume() {
		super.onResume();
		
		// Reopens the confirmation each time the screen resumes while the service still waits for
		// an answer.
		if (PrintService.isWaitingForFirmwareUpdateConfirmation()) {
			showConfirmUpdateAlert();
		}
	};
	
	protected void onDestroy() {
		super.onDestroy();
		
		PrintService.unRegisterPrintStatusHandler(printStatusHandler);
	};
	
	/**
	 * Updates the interface for the selected job; any other message
	 * schedules such an update after 20 seconds.
	 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == 0) {
	            if (selectedJob != null) {
	            	updateForJob(selectedJob);
	            }
        	}
        	else {
        		// The wait runs on a worker thread so the UI thread stays free; sendEmptyMessage
        		// then queues what 0 back onto this handler's thread. An interruption skips the
        		// redraw silently.
        		new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(20000);
							handler.sendEmptyMessage(0);
						} catch (Exception ex) {
							
						}
					}
				}).start();
        	}
        }
    };
    
    /**
     * Handles the printer state broadcasts.
     */
    Handler printStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// what 2 means the service waits for the user to confirm a firmware update; every
        	// other value, including 0, is passed on and ends up in handler, where 0 redraws now
        	// and other values redraw in 20 seconds.
        	if (msg.what == 2) {
        		showConfirmUpdateAlert();
        	}
        	else {
        		updatePrintingStatus(msg.what);
        	}
        }
    };
    
    void showConfirmUpdateAlert() {
		firmwareUpdating = true;
		
		// Not cancelable, so the update waits until OK is pressed; OK dismisses and tells
		// PrintService to continue. The lookup is in a try so the message still shows if wiring
		// the OK view fails.
		final Dialog dialog = new Dialog(PrintStatus.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog_connect_message);
	
		TextView tv = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
		
		String newFirmwareAvailable = getString(R.string.new_firmware_availabe);
		String newFirmwareExtra = getString(R.string.new_firmware_availabe_extra);
		tv.setText(newFirmwareAvailable + "\r\n\r\n" + newFirmwareExtra);
		
		try {
			tv = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					PrintService.doFirmwareUpdateContinue();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		dialog.setCancelable(false);
		dialog.show();
    }
    
    public void updateForJob(PrintJob job) {
    	String printStatus = PrintService.getStatusTextForJob(this, job);
    	textView.setText(printStatus);
    	
    	buttonCancel.setText(getString(R.string.cancel));
    	
    	// Chooses the status button: hidden while printing, while preheating, or once the status
    	// text shows 100%. For a recoverable error its label becomes OK when statusParam2 is 40
    	// and statusParam3 is 1, or Resume otherwise, except when statusParam2 is 41, which keeps
    	// Cancel. For example, a recoverable error with statusParam2 5 shows Resume, and onClick
    	// then sends a resume instead of removing a job.
    	if (job.currentStatus == PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS &&
    	    job.statusParam1 == 1) {
    		textView.setText("");
    		buttonCancel.setVisibility(View.GONE);
    	}
    	else if (job.currentStatus == PrintController.PPVP_CMD_STATUS) {
    		if (job.statusParam1 == PrintController.PPVP_STATE_PRINTING) {
    			buttonCancel.setVisibility(View.GONE);
    		}
    		else {
	    		buttonCancel.setVisibility(View.VISIBLE);
	    		if (job.statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR && job.statusParam2 != 41) {
	    			if (job.statusParam2 == 40 &&
	    					job.statusParam3 == 1) {
	    				buttonCancel.setText(getString(R.string.ok));
	    			}
	    			else {
	    				buttonCancel.setText(getString(R.string.resume_print));
	    			}
	    		}
	    		else if (job.statusParam1 == PrintController.PPVP_STATE_UNRECOVERABLE_ERROR) {
	    			// Remembered so updatePrintingStatus keeps the last message instead of
	    			// switching to all-done when the queue empties.
	    			receivedUnrecoverableError = true;
	    		}
    		}
    	}
    	else if (printStatus.contains("100%") || job.currentStatus == PrintController.PPVP_CMD_PREHEATING) {
    		buttonCancel.setVisibility(View.GONE);
    	}
    	else {
    		buttonCancel.setVisibility(View.VISIBLE);
    	}
    	
		// A new dialog opens on each call while this state lasts, including each delayed redraw,
		// as long as the screen is not closing.
		if (job.currentStatus == PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS && 
				job.statusParam1 == 1)
		{
			// Success dialog: OK ends the update in PrintService and closes this screen. The show
			// is skipped while the activity is finishing, so no window is added for a screen that
			// is already closing.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setContentView(R.layout.dialog_connect_message);
		
			TextView tv = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
			
			String success = getString(R.string.update_successful);
			String turnon = getString(R.string.turn_on_printer);
			tv.setText(success + "\r\n\r\n" + turnon);
			
			try {
				tv = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						PrintService.updateFinished();
						finish();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (!isFinishing())
				dialog.show();
			buttonCancel.setText(getString(R.string.success));
			buttonCancel.setVisibility(View.VISIBLE);
		}
    }
	
	/**
	 * Builds one gallery page: the job image and a print-area overlay stacked at full size, the
	 * overlay on top because it is added second. The overlay is the square frame in square mode;
	 * otherwise it is chosen by image orientation and by whether the printer model is the dock
	 * type. A matching bullet with the page index in its tag is appended, keeping pages and
	 * bullets aligned.
	 */
	void addItem(PrintJob job, Integer index) {
		RelativeLayout relativeLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(lp);
		ImageView imageView = new ImageView(this);
		ImageView imageViewOverlay = new ImageView(this);
		
		if (ScrollViewFragment.squarePrinterMode) {
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageURI(Uri.parse(job.fileName));
			
			imageViewOverlay.setLayoutParams(lp);
			imageViewOverlay.setScaleType(ScaleType.FIT_CENTER);
			imageViewOverlay.setImageResource(R.drawable.print_area_square);
		}
		else {
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageURI(Uri.parse(job.fileName));
			
			imageViewOverlay.setLayoutParams(lp);
			imageViewOverlay.setScaleType(ScaleType.FIT_CENTER);
			
			if (ImageUtils.isPortraitImage(this, job.fileName))
			{
				if (Common.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
					imageViewOverlay.setImageResource(R.drawable.print_area_portrait);
				}
				else {
					imageViewOverlay.setImageResource(R.drawable.print_area_portrait_2inch);
				}
			}
			else
			{
				if (Common.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
					imageViewOverlay.setImageResource(R.drawable.print_area_landscape);
				}
				else {
					imageViewOverlay.setImageResource(R.drawable.print_area_landscape_2inch);
				}
			}
		}
		
		relativeLayout.addView(imageView);
		relativeLayout.addView(imageViewOverlay);
		
		flipper.addView(relativeLayout);
		
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		buttonLayout.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
		Button bullet = new Button(this);
		bullet.setLayoutParams(buttonLayout);
		bullet.setBackgroundResource(R.drawable.bullet_unselected);
		bullet.setId(BUTTON_FLIPPER_BULLET);
		bullet.setTag(index);
		bullet.setOnClickListener(this);
		
		bullets.add(bullet);
		bulletLayout.addView(bullet);
	}
	
	void changeItemSelected() {
		// Needs currentItemSelected to still be a valid bullet index, which is why the rebuild
		// resets it to 0 before calling here. The displayed child then becomes the selection, its
		// job is taken from the snapshot, and message 0 redraws right away.
		bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_unselected);
		currentItemSelected = flipper.getDisplayedChild();
		bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_selected);
		
		selectedJob = (PrintJob)jobs[currentItemSelected];
		
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Updates the interface for the given printing status.
	 */
	public void updatePrintingStatus(int what) {
		try {
			// A failure to read the queue is treated like an empty queue.
			jobs = PrintService.getPrintQueue().toArray();
		}
		catch (Exception ex) {
			jobs = null;
		}
		
		if (jobs != null &&
			jobs.length > 0)
		{
			// Only a change in count rebuilds; for example, 3 jobs after 2 recreates all pages and
			// selects the first. With the same count the selection index is kept, the job at it is
			// reread from the new snapshot, and what is forwarded so that non-zero messages redraw
			// 20 seconds later.
			if (lastSize != jobs.length) {
				bulletLayout.removeAllViews();
				bullets.clear();
				flipper.removeAllViews();
				
				int index = 0;
				
				for (Object job : jobs) {
					addItem((PrintJob)job, index);
					index++;
				}
				
				currentItemSelected = 0;
				changeItemSelected();
				
				lastSize = jobs.length;
			}
			else {
				selectedJob = (PrintJob)jobs[currentItemSelected];
				handler.sendEmptyMessage(what);
			}
		}
		else {
			// On an empty queue the firmware flag is cleared, so only a recorded unrecoverable
			// error keeps the old text; otherwise the notification is hidden and the button
			// becomes all-done, and pressing it then cancels the notification and closes.
			if (firmwareUpdating) {
				firmwareUpdating = false;
			}
		
			if (!firmwareUpdating && !receivedUnrecoverableError) {
				if (PrintService.printService != null) {
					PrintService.printService.hideNotification();
				}
				
				textView.setText("");
				buttonCancel.setVisibility(View.VISIBLE);
				buttonCancel.setText(getString(R.string.all_prints_done));
				
				try {
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(PrintService.notificationID);
				}
				catch (Exception ex) {
					
				}
			}
		}
	}
	
	public void onClick(View view) {
		int id 			   =  view.getId();
		
		// Bullet taps jump straight to the page with no animation.
		if (id == BUTTON_FLIPPER_BULLET) {
			Integer position = (Integer)view.getTag();
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			flipper.setDisplayedChild(position);
			changeItemSelected();
		}
		else if (id == R.id.btn_titlebar_close) {
			finish();
		}
		else if (id == R.id.button_print_status_cancel) {
			// During a firmware update the button ends the update and drops every queued job,
			// whatever its label says.
			if (firmwareUpdating) {
				PrintService.updateFinished();
				PrintService.purgeAllJobs();
			}
			else if (jobs != null && jobs.length > 0) {
				// Labels are compared with the strings updateForJob set, so the label is the state
				// here: Resume or OK sends a resume and hides the button until the next status
				// redraw.
				if (buttonCancel.getText().equals(getString(R.string.resume_print)) ||
					buttonCancel.getText().equals(getString(R.string.ok))) {
					PrintService.sendResume();
					buttonCancel.setText(getString(R.string.cancel));
					buttonCancel.setVisibility(View.GONE);
				}
				else if (buttonCancel.getVisibility() == View.VISIBLE) {
					Log.d("test", "Removing: " + currentItemSelected);
					try {
						// Index 0 removes the service's current job when there is one, rather than
						// the snapshot entry; other indexes remove the snapshot entry. Failures
						// are ignored and the screen waits for the next broadcast.
						if (currentItemSelected == 0 && PrintService.getCurrentJob() != null) {
							PrintService.removePrintJob(PrintService.getCurrentJob());
						}
						else {
							PrintService.removePrintJob((PrintJob)jobs[currentItemSelected]);
						}
					}
					catch (Exception ex) {
						
					}
				}
			}
			else {
				// Queue empty or unreadable: cancel the print notification and close.
				try {
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(PrintService.notificationID);
				}
				catch (Exception ex) {
					
				}
				
				finish();
			}
		}
	}
}
