/*
 * Tracks the foreground PickitActivity and, while it is visible, polls every 5 seconds on a
 * Handler to show modal dialogs for print-job errors and firmware upgrade results. activityResumed
 * records the activity, restarts P2PService and PrintService when P2PService reports inactive, and
 * starts the poll; activityPaused cancels the poll and clears currentActivity. All state is static
 * and shared: one dialog field and the showingDialog flag serve every dialog path, and upgrade
 * flags set from outside are consumed by the poll. stillActive and getActivityVisible combine
 * visibility, pause time and PrintService busy state.
 */
package com.calravio.pickitcommon.application;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.print.ppvp.AccessoryHandler;
import com.calravio.pickitcommon.print.ppvp.DeviceButtonListener;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintJob;
import com.calravio.pickitcommon.print.ppvp.PrintService;

public class  PickitApplication extends Application {
	/**
	 * Milliseconds after the last pause during which stillActive still reports true; 30000 is 30
	 * s.
	 */
	public static int activeTimeout = 30000;
	public static PickitActivity currentActivity = null;
	public static boolean applicationActive = false;
	/**
	 * True only from the resume of an activity other than AccessoryHandler until the next pause;
	 * the poll stops when it is false.
	 */
	private static boolean activityVisible;
	static long lastVisibleTime;
	static long lastPauseTime;
	/**
	 * Only one dialog exists at a time; each close path resets showingDialog so a later poll can
	 * open another.
	 */
	static Dialog dialog;
	static boolean showingDialog = false;
	public static boolean showUpgradeSuccess = false;
	/**
	 * Marks that the success dialog's delay has already been scheduled, so the next poll shows it
	 * instead of waiting again.
	 */
	static boolean upgradeSuccessWaited = false;
	public static boolean showUpgradeFail = false;
	static DeviceButtonListener deviceButtonListener;
	/**
	 * Set by exitApp so that any activity resumed afterwards finishes immediately.
	 */
	public static boolean closeOnResume = false;





	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class, and
	 * the runnable builds dialogs on that thread.
	 */
	static Handler timerHandler = new Handler();
	static Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// Returns without reposting, so polling stops until activityResumed posts the runnable
			// again.
			if(!activityVisible) return;
			
			PrintJob currentJob = PrintService.getCurrentJob();
			if (currentJob != null) {
				
				// Only currentStatus 4 with statusParam1 4 or 5 opens the error dialog;
				// currentStatus 3 closes it.
				if (currentJob.currentStatus == 4
						&& (currentJob.statusParam1 == 4  || currentJob.statusParam1 == 5)) {
					
					// Without this guard a job that stays in the error status would stack a new
					// dialog every 5 s.
					if (!showingDialog) {
						showingDialog = true;
						String errorString = PrintService.getStatusTextForJob(currentActivity, currentJob);
						
						dialog = new Dialog(currentActivity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
						dialog.setContentView(R.layout.dialog_connect_message);
						// A missing view throws here and aborts the dialog rather than the whole
						// poll.
						try {
							TextView textView = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
							textView.setText(errorString);
							
							TextView okView = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
							// statusParam1 4 adds a cancel button, a shop link and extra text;
							// statusParam1 5 offers only OK.
							if (currentJob.statusParam1 == 4) {
								try {
									TextView cancelView = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_cancel);
									cancelView.setVisibility(View.VISIBLE);
									cancelView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											dialog = null;
											showingDialog = false;
											
											PrintService.sendCancel();
										}
									});
								} catch (Exception e) {}

								
								try {
									View shopView = dialog.findViewById(R.id.relativelayout_dialog_shop);
									shopView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											dialog = null;
											showingDialog = false;
											String url = "http://www.shop.example";
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setData(Uri.parse(url));
											currentActivity.startActivity(i);					

										}
									});
									// Runs only when the shop view was found, because an exception
									// above skips this line.
									textView.setText(errorString + "\r\n\r\nIf there is not enough ribbon or paper, you can buy it at the shopping mall.");
								} catch (Exception e) {}
								
								// With statusParam2 41 the user can close the dialog only through
								// cancel or the shop link.
								if (currentJob.statusParam2 == 41) {
									//don't give ok option for this status
									okView.setVisibility(View.GONE);
								}
								
							}

							okView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									dialog = null;
									showingDialog = false;
									
									// OK resumes the job, while cancel above aborts it.
									PrintService.sendResume();
								}
							});

							// Not cancelable, so the back key cannot close the dialog without one
							// of its actions.
							dialog.setCancelable(false);
							dialog.show();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				
				else if (currentJob.currentStatus == 3) {
					// Closes whichever dialog is open, including an upgrade dialog, once the job
					// reports status 3.
					if (showingDialog && dialog != null) {
						dialog.dismiss();
						dialog = null;
						showingDialog = false;
					}
				}
			}
			
			if (showUpgradeSuccess) {
				// The success dialog waits 12 s, or 2 s in Bluetooth mode: the first poll that sees
				// the flag posts the next one after that wait instead of sleeping on the main thread.
				if (!upgradeSuccessWaited) {
					upgradeSuccessWaited = true;
					timerHandler.postDelayed(timerRunnable, P2PService.useBluetoothMode ? 2 * 1000 : 12 * 1000);
					return;
				}
				// Reset here so that a later success also gets its delay.
				upgradeSuccessWaited = false;
				showUpgradeSuccess = false;
				Log.d("test", "showing firmware success dialog");
				
				//close previous dialog if any
				if (showingDialog && dialog != null) {
					dialog.dismiss();
					dialog = null;
					showingDialog = false;
				}

				//show new dialog
				if (!showingDialog) {
					showingDialog = true;
					String errorString = PrintService.getStatusTextForJob(currentActivity, currentJob);
					
					dialog = new Dialog(currentActivity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
					dialog.setContentView(R.layout.dialog_connect_message);
					TextView textView = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
					textView.setText(errorString);
					try {
						TextView okView = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
						okView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// OK ends the app through exitApp, which finishes currentActivity,
								// and then closes the dialog.
								showingDialog = false;
								exitApp();
								dialog.dismiss();
							}
						});
						dialog.setCancelable(false);
						dialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			
			// Shows fixed text and needs no delay; OK only closes the dialog.
			if (showUpgradeFail) {
				showUpgradeFail = false;
				Log.d("test", "showing firmware fail dialog");
				
				//close previous dialog if any
				if (showingDialog && dialog != null) {
					dialog.dismiss();
					dialog = null;
					showingDialog = false;
				}

				//show new dialog
				if (!showingDialog) {
					showingDialog = true;
					
					dialog = new Dialog(currentActivity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
					dialog.setContentView(R.layout.dialog_connect_message);
					TextView textView = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
					textView.setText("Update failed: Connection Lost");
					try {
						TextView okView = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
						okView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showingDialog = false;
								dialog.dismiss();
							}
						});
						dialog.setCancelable(false);
						dialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			// Reposts itself every 5 s; the early return above replaces this with the 2 s or 12 s
			// delay.
			timerHandler.postDelayed(timerRunnable, 5000);
		}
	};
	
	public static void activityResumed(PickitActivity activity) {
		Log.d("test", "activityResumed: " + closeOnResume);
		
		// Channels are created once per process, on the first resume.
		if(!channelsInitialized) {
			initChannels(activity);
			channelsInitialized = true;
		}
		
		// After exitApp every resumed activity finishes at once, skipping service restart and
		// polling.
		if(closeOnResume) {
			activity.finish();
		}
		else {
			//restart the services if they are no longer running
			if(!P2PService.isActive()) {
				Log.d("test", "P2PService not active anymore...");
				Intent i = new Intent(activity, P2PService.class);
				activity.startService(i);
				
				Intent serviceIntent = new Intent(activity, PrintService.class);
				activity.startService(serviceIntent);
			}
			
			// The device list is emptied on every resume.
			P2PService.availableDevices.clear();
			deviceButtonListener = DeviceButtonListener.getInstance(activity);
			currentActivity = activity;
			
			// Removing callbacks first keeps only one pending run; if the poll is already running,
			// the existing chain continues.
			if (!activityVisible) {
				timerHandler.removeCallbacks(timerRunnable);
				timerHandler.postDelayed(timerRunnable, 5000);
			}
			
			Log.d("test", ":::" + currentActivity.getClass() + ":" + AccessoryHandler.class);
	
				
		    // An AccessoryHandler resume leaves activityVisible false, so the run posted above
		    // returns on its first check.
		    if(currentActivity.getClass() != AccessoryHandler.class) {
		    	activityVisible = true;
		    }
		    else
		    	Log.d("test", "Activity not actually  visible");
		    
		    lastVisibleTime = System.currentTimeMillis();
			Log.d("test", "resumed");
		}
	}

	public static void activityPaused() {
		timerHandler.removeCallbacks(timerRunnable);
		activityVisible = false;
		currentActivity = null;
	    
	    lastPauseTime = System.currentTimeMillis();
	    Log.d("test", "paused");
	}
	
	/**
	 * True while printing, or while visible and more than 1 s past the last resume; otherwise true
	 * only until activeTimeout elapses after the last pause. Example: paused at t, a check at
	 * t+20000 returns true and one at t+31000 returns false.
	 */
	public static boolean stillActive() {
		if(PrintService.isBusy()) return true;
		
		long currentTime = System.currentTimeMillis();
		if (activityVisible && currentTime - lastVisibleTime > 1 * 1000) {
			return true;
		}

	    if ((currentTime - lastPauseTime) > activeTimeout) {
	    	return false;
	    }
	    return true;		
	}
	
	
	/**
	 * REORDER_TO_FRONT brings an existing LandingActivity forward; the component is resolved in
	 * this app's own package.
	 */
	public static void startActivityWithGallery(Context context) {
	    Intent i = new Intent();
	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    i.setAction(Intent.ACTION_VIEW);
	    i.putExtra("ShowGallery", false);
	    i.setComponent(ComponentName.unflattenFromString(
	    		context.getPackageName() + "/com.calravio.pickit.LandingActivity"));
	    context.startActivity(i);
	}
	
	public static boolean getActivityVisible() {
		return activityVisible || PrintService.isBusy() ;
	}

	/**
	 * Exceptions from cancelling the notification are ignored; currentActivity must be non-null
	 * for the finish call.
	 */
	public static void exitApp() {
		Log.d("test", "Exiting app...");
		
		try {
			NotificationManager mNotificationManager = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(PrintService.notificationID);
		} catch (Exception e) {			
		}
		
		closeOnResume = true;
		
	    currentActivity.finish();
	}
	
	static boolean channelsInitialized = false;
	static void initChannels(Context context) {
    	// Notification channels exist only from API 26 (O); older versions need none.
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {return;}
 
    	Log.d("test", "Initializing channels");
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance shows the printing notification without sound.
        NotificationChannel channel = new NotificationChannel("printing",
                "printing",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("printing");
       
        notificationManager.createNotificationChannel(channel);

    }
}
