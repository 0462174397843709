/*
 * Queues print jobs and runs them one at a time on a background polling thread, keeping all job
 * state in static fields so other classes can call the static methods once the service has been
 * created. onCreate publishes the instance and starts PrintThread, which calls checkPrintQueue
 * every 500 ms. checkPrintQueue peeks the head job, reads its file, and runs a PrintController
 * that reports progress through printControllerHandler. That handler forwards each message code to
 * registered handlers and rebuilds the ongoing notification from the current job's status.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.print.PrintStatus;

import java.io.File;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrintService extends Service
{
	/**
	 * Set in onCreate and cleared in onDestroy; addPrintJob, removePrintJob and purgeAllJobs reach
	 * printControllerHandler through it, so before onCreate addPrintJob throws while the other two
	 * swallow the exception.
	 */
	static public PrintService printService = null;
	/**
	 * The same ID is used by notify and cancel, so each refresh replaces the one notification
	 * rather than adding another.
	 */
	static public final int notificationID = 56065;
	private static boolean printIsInProgress = false;
	/**
	 * Shared between the UI thread and PrintThread, so a concurrent queue; the head stays in the
	 * queue while it prints and is removed only after its controller thread ends.
	 */
	private static Queue<PrintJob> printQueue = new ConcurrentLinkedQueue<PrintJob>();
	/**
	 * The job whose controller is running; removePrintJob and purgeAllJobs set it to null to
	 * cancel, which also makes checkPrintQueue skip deleting that job's file.
	 */
	private static PrintJob currentJob = null;
	/**
	 * Loop condition of PrintThread; onDestroy clears it, so the thread exits after its current
	 * sleep or job.
	 */
	private static boolean serviceActive = false;
	/**
	 * A plain HashSet, iterated in printControllerHandler while registration and unregistration
	 * may change it.
	 */
	private static HashSet<Handler> printStatusHandlers = new HashSet<Handler>();
	/**
	 * Non-null while a job runs and, because checkPrintQueue keeps it while jobs remain, also
	 * between queued jobs.
	 */
	private static PrintController pc = null;
	/**
	 * Set when the controller sends message code 2; cleared by doFirmwareUpdateContinue or
	 * stopFirmwareUpdateContinue.
	 */
	private static boolean waitingForFirmwareUpdateConfirmation = false;
	/**
	 * While true, checkPrintQueue keeps waiting after the controller thread has ended, until
	 * updateFinished clears it or the timeout runs out.
	 */
	private static boolean updatingFirmware = false;
	public static boolean isWaitingForFirmwareUpdateConfirmation()
	{
		return waitingForFirmwareUpdateConfirmation;
	}

	public static boolean isBusy()
	{
		return (pc != null);
	}

	/**
	 * Sets updatingFirmware before resuming, so the PrintThread waits for the update after the
	 * controller finishes; with no controller nothing is resumed and updatingFirmware stays false.
	 */
	public static void doFirmwareUpdateContinue()
	{
		Log.d("test","Continuing firmware update...");
		waitingForFirmwareUpdateConfirmation = false;
		if (pc != null)
		{
			updatingFirmware = true;
			pc.resumeFirmwareUpdate();
		}
	}
	
	/**
	 * Force-stops the controller without setting updatingFirmware, so checkPrintQueue does not
	 * wait once the controller ends.
	 */
	public static void stopFirmwareUpdateContinue()
	{
		waitingForFirmwareUpdateConfirmation = false;
		if (pc != null)
		{
			pc.forceStop();
		}
	}
	
	/**
	 * Registered handlers receive the what code of every controller message, with no arguments.
	 */
	public static void registerPrintStatusHandler(Handler handler)
	{
		printStatusHandlers.add(handler);
	}

	public static void unRegisterPrintStatusHandler(Handler handler)
	{
		printStatusHandlers.remove(handler);
	}

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder
	{
		PrintService getService()
		{
			return PrintService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * serviceActive must be true before the thread starts, or its loop would end at once.
	 */
	@Override
	public void onCreate()
	{
		printService = this;
		serviceActive = true;
		Utils.unpackZipToCache(this, "collage_3inch");
		PrintThread printThread = new PrintThread();
		printThread.start();
		serviceActive = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId)
	{
		Log.d("PrintService", "Received start id " + startId + ": " + intent);
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Blocks the caller until the controller thread ends, then empties the queue so no further
		// job starts.
		Log.d("PrintService", "Destroy called");
		try
		{
			if (pc != null)
			{
				pc.stopThread = true;
				pc.join();
				pc = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		printQueue.clear();
		hideNotification();
		printService = null;
		serviceActive = false;
	}

	public static boolean printInProgress()
	{
		return printIsInProgress;
	}

	/**
	 * Only one job runs at a time because checkPrintQueue blocks on the controller; an exception
	 * escaping the loop ends the thread for good.
	 */
	public class PrintThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				while (serviceActive)
				{
					checkPrintQueue();
					Thread.sleep(500);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A running job is cancelled through its controller and later removed from the queue by
	 * checkPrintQueue; a waiting job is removed directly. Message 0 refreshes listeners and the
	 * notification.
	 */
	public static void removePrintJob(PrintJob job)
	{
		try
		{
			if (job == currentJob)
			{// Job is already running, stop its controller instead
				currentJob = null;
				if (pc != null)
					pc.stopThread = true;
			}
			else
			{
				printQueue.remove(job);
			}
			printService.printControllerHandler.sendEmptyMessage(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Empties the queue and stops any running controller; any exception, such as the service not
	 * yet existing, is silently ignored.
	 */
	public static void purgeAllJobs()
	{
		try
		{
			printQueue.clear();
			currentJob = null;
			if (pc != null)
				pc.stopThread = true;
			printService.printControllerHandler.sendEmptyMessage(0);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Copies the device's address, connection type and Bluetooth device into the job; the
	 * PrintThread picks it up on its next poll, within about 500 ms.
	 */
	public static void addPrintJob(String fileName, int numCopies,
			P2PService.PrinterDevice device)
	{
		PrintJob newJob = new PrintJob();
		newJob.fileName = fileName;
		newJob.numCopies = numCopies;
		newJob.address = device.address;
		newJob.connectionType = device.connectionType;
		newJob.bluetoothDevice = device.bluetoothDevice;
		printQueue.add(newJob);
		printService.printControllerHandler.sendEmptyMessage(0);
		Log.d("test", "adding job to queue " + fileName + ", "
				+ numCopies + ", " + device.address);
	}

	/**
	 * Sets a flag the running controller reads; with no controller the NullPointerException is
	 * swallowed.
	 */
	public static void sendResume()
	{
		try
		{
			pc.sendResume = true;
		}
		catch (Exception ex)
		{
		}
	}

	public static void sendCancel()
	{
		try
		{
			pc.forceStop();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Returns false only when an exception aborted a job; an empty queue or a completed job gives
	 * true. Runs on the PrintThread and blocks there for the whole print.
	 */
	public static boolean checkPrintQueue()
	{
		boolean dataGood = true;
		PrintJob job = null;
		PowerManager.WakeLock wakeLock = null;
		try
		{
			// Peeked rather than polled, so the job stays in the queue, and in the notification
			// count, while it prints.
			currentJob = printQueue.peek();
			job = currentJob;
			if (currentJob != null)
			{
				printIsInProgress = true;
				// Device button listening stays paused during the print and resumes afterwards
				// unless a firmware update left updatingFirmware set.
				DeviceButtonListener.pauseListening();
				PowerManager pwrMgr = (PowerManager) (printService
						.getSystemService(Context.POWER_SERVICE));
				// Partial wake lock keeps the CPU running through the transfer and print; it is
				// released on the normal path and when an exception aborts the job.
				wakeLock = pwrMgr.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
				wakeLock.acquire();
				Thread.sleep(200);
				Log.d("test", "printing " + currentJob.fileName + ", "
						+ currentJob.numCopies + ", " + currentJob.address);
				// The whole file is read into memory before the controller starts.
				byte[] fileData = Utils.readFile(currentJob.fileName);
				pc = new PrintController(PrintService.printService,
						currentJob, printService.printControllerHandler,
						fileData);
				// start followed by join blocks this thread until the controller finishes, while
				// its status messages reach the UI through the handler.
				pc.start();
				pc.join();
				// Seconds to wait for a firmware update to finish
				int updateTimeout = 1200;
				try
				{
					if (currentJob.connectionType == P2PService.CONNECTION_TYPE_BT)
						updateTimeout = 600;
				}
				catch (Exception ex)
				{
				}
				while (updatingFirmware && updateTimeout > 0)
				{
					Thread.sleep(1000);
					updateTimeout--;
				}
				// If the wait timed out with the update still marked running, listening is not
				// resumed here.
				if (!updatingFirmware)
				{
					DeviceButtonListener.resumeListening();
				}
				// Reset so the next job does not wait for an update.
				updatingFirmware = false;
				try
				{
					if (currentJob != null)
					{
						File f = new File(currentJob.fileName);
						f.delete();
						currentJob = null;
					}
				}
				catch (Exception ex)
				{
				}
				try
				{
					// Removes the job that was only peeked at the start, which is no longer the head
					// if the queue was purged and refilled meanwhile. The controller is kept while
					// jobs remain so isBusy stays true between them.
					printQueue.remove(job);
					if (printQueue.isEmpty())
					{
						pc = null;
					}
				}
				catch (Exception ex)
				{
					pc = null;
				}
				wakeLock.release();
				printIsInProgress = false;
			}
		}
		catch (Exception ex)
		{
			dataGood = false;
			ex.printStackTrace();
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
			if (currentJob != null)
			{
				File f = new File(currentJob.fileName);
				f.delete();
				currentJob = null;
			}
			// The aborted job, its file deleted, leaves the queue rather than failing on every poll.
			printQueue.remove(job);
			pc = null;
			printIsInProgress = false;
			DeviceButtonListener.resumeListening();
		}
		return dataGood;
	}

	public static Queue<PrintJob> getPrintQueue()
	{
		return printQueue;
	}

	public static PrintJob getCurrentJob()
	{
		return currentJob;
	}

	/**
	 * The title counts the queue, which still holds the printing job; for example, one job
	 * printing and one waiting gives "2". An empty queue is shown as 1. When the queue is empty
	 * and the last status is print success, the notification becomes dismissible.
	 */
	public void showNotification()
	{
		try
		{
			if (currentJob == null && printQueue.size() == 0)
			{
				// Both empty means nothing to report, so any old notification is removed.
				hideNotification();
			}
			else
			{
				String status = getStatusTextForJob(this, currentJob);
				int numJobsInQueue = printQueue.size();
				if (numJobsInQueue == 0)
					numJobsInQueue = 1;// We were printing a job
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						this, "printing")
						.setSmallIcon(R.drawable.icon)
						.setContentTitle(
								getString(R.string.app_name)
										+ ": "
										+ numJobsInQueue
										+ " "
										+ getString(R.string.prints_in_queue))
						.setContentText(status).setOngoing(true)
						.setAutoCancel(false);
				if (printQueue.size() == 0)
				{
					try
					{
						// Job status, job done
						if (currentJob.currentStatus == PrintController.PPVP_CMD_STATUS
								&& currentJob.statusParam1 == PrintController.PPVP_STATE_PRINT_SUCCESS)
						{
							mBuilder.setContentTitle(getString(R.string.app_name)
									+ ": "
									+ getString(R.string.all_prints_done));
							mBuilder.setOngoing(false).setAutoCancel(true);
						}
					}
					catch (Exception e)
					{
						mBuilder.setContentTitle(getString(R.string.app_name)
								+ ": " + getString(R.string.all_prints_done));
						mBuilder.setOngoing(false).setAutoCancel(true);
					}
				}
				// Tapping opens PrintStatus; FLAG_UPDATE_CURRENT reuses the existing pending
				// intent and replaces its extras.
				Intent notifyIntent = new Intent(this, PrintStatus.class);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pendingIntent);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(notificationID, mBuilder.build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void hideNotification()
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationID);
	}

	/**
	 * Maps the job's last controller command and its parameters to display text; a null job or an
	 * unmatched code keeps the generic "printing" text.
	 */
	public static String getStatusTextForJob(Context c, PrintJob job)
	{
		String status = c.getString(R.string.printing);
		if (job != null)
		{
			switch (job.currentStatus)
			{
			case PrintController.PPVP_CMD_STATUS:// Job Status
				switch (job.statusParam1)
				{
				case PrintController.PPVP_STATE_WAITING_FOR_JOB:
					status = c.getString(R.string.starting_print);
					break;
				case PrintController.PPVP_STATE_WAITING_FOR_DATA:
					status = c.getString(R.string.transferring);
					break;
				case PrintController.PPVP_STATE_PRINTING:
					status = c.getString(R.string.printing) + " "
							+ job.statusParam2 + "/" + job.numCopies;
					try
					{
						// Byte 7 of the current data selects the colour pass, and values outside 0
						// to 3 fall back to yellow. If currentData is null or shorter than 8
						// bytes, the exception is swallowed and the generic text with the copy
						// count stays.
						int colorPass = job.currentData[7];
						if (colorPass == 0)
						{
							status = c.getString(R.string.printing_yellow)
									+ " " + job.statusParam2 + "/"
									+ job.numCopies;
						}
						else if (colorPass == 1)
						{
							status = c.getString(R.string.printing_magenta)
									+ " " + job.statusParam2 + "/"
									+ job.numCopies;
						}
						else if (colorPass == 2)
						{
							status = c.getString(R.string.printing_cyan) + " "
									+ job.statusParam2 + "/" + job.numCopies;
						}
						else if (colorPass == 3)
						{
							status = c.getString(R.string.printing_overcoat)
									+ " " + job.statusParam2 + "/"
									+ job.numCopies;
						}
						else
						{
							status = c.getString(R.string.printing_yellow)
									+ " " + job.statusParam2 + "/"
									+ job.numCopies;
						}
						Log.d("test", "Printing: "
								+ c.getString(R.string.printing) + " "
								+ job.statusParam2 + "/" + job.numCopies + ":"
								+ job.currentData[7]);
					}
					catch (Exception ex)
					{
					}
					break;
				// The "Error: " prefix is dropped for the cartridge, cassette, tray and battery
				// messages and kept otherwise; for example, statusParam2 4 gives "Error: " plus
				// the jam text and the restart text.
				case PrintController.PPVP_STATE_RECOVERABLE_ERROR:// Job error
					String errorStatus = c.getString(R.string.error) + ": ";
					Log.d("test", "Error: " + job.currentStatus + ", "
							+ job.statusParam1 + ", " + job.statusParam2 + ", "
							+ job.statusParam3);
					if (job.statusParam2 == 3
							|| job.statusParam2 == 1)
					{
						errorStatus = "";
						status = c.getString(R.string.replace_cartridge);
					}
					else if (job.statusParam2 == 4
							|| job.statusParam2 == 27)
					{
						status = c.getString(R.string.paper_jammed) + ". "
								+ c.getString(R.string.restart_printer);
					}
					else if (job.statusParam2 == 20)
					{
						errorStatus = "";
						if (job.statusParam3 != 2)
							status = c.getString(R.string.replace_cartridge);
						else
							status = c.getString(R.string.pickup_failed_error);
					}
					else if (job.statusParam2 == 21)
					{
						errorStatus = "";
						status = c.getString(R.string.replace_cassette);
					}
					else if (job.statusParam2 == 22)
					{
						errorStatus = "";
						status = c.getString(R.string.insert_cartridge);
					}
					else if (job.statusParam2 == 23)
					{
						errorStatus = "";
						status = c.getString(R.string.insert_cassette);
					}
					else if (job.statusParam2 == 28)
					{
						errorStatus = "";
						status = c.getString(R.string.replace_cartridge);
					}
					else if (job.statusParam2 == 40)
					{
						errorStatus = "";
						if (job.statusParam3 == 0)
						{//HAS prints, cannot continue
							status = c.getString(R.string.paper_tray_not_empty);
						}
						else
						{//No prints, can continue (but will print from ejection opening if push continue)
							status = c.getString(R.string.paper_tray_not_empty_confirm);
						}
					}
					else if (job.statusParam2 == 41)
					{
						errorStatus = "";
						status = c.getString(R.string.battery_low);
					}
					else if (job.statusParam2 == 42)
					{
						status = c.getString(R.string.temperature_error);
					}
					else
					{
						status = c.getString(R.string.restart_printer);
					}
					status = errorStatus + status;
					break;
				case PrintController.PPVP_STATE_UNRECOVERABLE_ERROR:
					status = c.getString(R.string.error) + ": "
							+ c.getString(R.string.restart_printer)
							+ ". Make sure cartridge is inserted fully.";
					break;
				case PrintController.PPVP_STATE_PRINT_SUCCESS:// Job done
					status = c.getString(R.string.success);
					break;
				case PrintController.PPVP_STATE_CARTRIDGE_OLD:
				case PrintController.PPVP_STATE_INSERT_CARTRIDGE:
					status = c.getString(R.string.insert_pano_cartridge);
					break;
				case PrintController.PPVP_STATE_STOP_PANORAMA:
					status = c.getString(R.string.replace_cartridge);
					break;
				}
				break;
			case PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA:// Transferring image
				// Float division, then truncation: 150000 of 600000 gives 25. A zero total gives 0
				// when nothing was transferred and Integer.MAX_VALUE otherwise.
				int percentage = (int) (((float) (job.dataTransferred)
						/ (float) (job.dataTotalSize)) * 100);
				status = c.getString(R.string.transferring) + " ("
						+ percentage + "%)";
				break;
			case PrintController.PPVP_CMD_GET_FIRMWARE_CHUNK:// Firmware Update
				int firmwarePercentage = (int) (((float) (job.dataTransferred)
						/ (float) (job.dataTotalSize)) * 100);
				status = c.getString(R.string.updating_firmware)
						+ job.extraInfo + ". " + c.getString(R.string.transferring)
						+ " (" + firmwarePercentage + "%)";
				break;
			case PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS:// Firmware update complete
				if (job.statusParam1 == 1)
				{
					status = c.getString(R.string.success) + ", "
							+ c.getString(R.string.restart_printer);
				}
				else
				{// Updating Firmware
					status = c.getString(R.string.updating_firmware);
				}
				break;
			case PrintController.PPVP_CMD_PREHEATING:// Print head heating
				// The high-temperature text is shown when statusParam1 exceeds statusParam2;
				// otherwise the warming-up text.
				if (job.statusParam1 > job.statusParam2)
				{
					status = c.getString(R.string.temperature_high);
				}
				else
				{
					status = c.getString(R.string.printing_warming_up);
				}
				break;
			}
		}
		return status;
	}

	/**
	 * Ends the wait loop in checkPrintQueue within about a second.
	 */
	public static void updateFinished()
	{
		updatingFirmware = false;
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the service, so
	 * controller messages are handled there rather than on the controller thread.
	 */
	public Handler printControllerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Firmware update needs user confirmation
			if (msg.what == 2)
			{
				waitingForFirmwareUpdateConfirmation = true;
			}
			for (Handler h : printStatusHandlers)
			{
				h.sendEmptyMessage(msg.what);
			}
			showNotification();
		}
	};
}
