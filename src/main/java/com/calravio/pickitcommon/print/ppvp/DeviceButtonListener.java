/*
 * Starts a print controller automatically when a single printer becomes available. The shared
 * instance exists only after getInstance, and getPrintController, isActive and forceStop
 * dereference it. It listens only if accessory mode, Bluetooth mode or listenOnWiFiAlso is on. One
 * handler receives both device-list changes and button messages from P2PService and treats them
 * the same way. It starts a PrintController only while listening is on, an activity is visible,
 * the print service is idle and no controller is running. pauseListening stops the current
 * controller and blocks new ones until resumeListening, which AccessoryHandler calls after opening
 * an accessory.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calravio.pickitcommon.application.PickitApplication;
import com.calravio.pickitcommon.commonui.PickitActivity;

import java.util.List;

/**
 * This class is the central hub for all device button listeners.
 */
public class DeviceButtonListener {

	/**
	 * Serializes the device-list handler so only one controller is started per message.
	 */
	Object lock = new Object();
	static DeviceButtonListener deviceButtonListener = null;
	Context context;

	List<P2PService.PrinterDevice> printerList;
	List<P2PService.PrinterDevice> printerDeviceList;

	/**
	 * One PrintJob is reused; its address, device and connection type are overwritten before each
	 * new controller.
	 */
	PrintJob job;

	PrintController pc = null;

	/**
	 * Static, so pausing applies to every message until resumeListening sets it again.
	 */
	static boolean isListening = true;

	PickitActivity activity = null;

	/**
	 * When true, the listener runs even without accessory or Bluetooth mode and accepts a printer
	 * of any connection type.
	 */
	public static boolean listenOnWiFiAlso = false;

	private DeviceButtonListener(Context context) {
		this.context = context;
		if (P2PService.useAccessoryMode || P2PService.useBluetoothMode || listenOnWiFiAlso) {
			job = new PrintJob();
			P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		}
	}

	public static DeviceButtonListener getInstance(PickitActivity activity) {
		if (deviceButtonListener == null) {
			deviceButtonListener = new DeviceButtonListener(
					activity.getApplicationContext());
		}
		// Each call replaces the stored activity, so button presses go to the most recent caller.
		// It also registers the handler for both message kinds.
		deviceButtonListener.activity = activity;
		P2PService.registerDeviceListChangeHandler(deviceButtonListener.deviceListChangedHandler);
		P2PService.registerDeviceButtonHandler(deviceButtonListener.deviceListChangedHandler);
		return deviceButtonListener;
	}

	public static void pauseListening() {
		if (deviceButtonListener != null) {
			// Stops and drops any running controller before turning listening off.
			if (deviceButtonListener.pc != null) {
				deviceButtonListener.pc.forceStop();
				deviceButtonListener.pc = null;
			}
		}
		isListening = false;
	}
	
	public static void resumeListening() {
		isListening = true;
	}
	
	// Notified by P2P service when the device list changes or an easybutton
	// is pressed on a printer
	Handler deviceListChangedHandler = new Handler() {
		public void handleMessage(Message message) {
			try {
				synchronized (lock) {
					if ((P2PService.useAccessoryMode || P2PService.useBluetoothMode || listenOnWiFiAlso)
							&& isListening && PickitApplication.getActivityVisible() && !PrintService.isBusy()) {
						// Refers to P2PService's list itself, not a copy.
						printerDeviceList = P2PService.availableDevices;

						if (pc == null || !pc.isRunning()) {
							// Open print controller only for a single printer on
							// accessory or bluetooth, or on WiFi if enabled

							if (printerDeviceList.size() == 1 && (printerDeviceList
									.get(0).connectionType == P2PService.CONNECTION_TYPE_USB
									|| printerDeviceList.get(0).connectionType == P2PService.CONNECTION_TYPE_BT
									|| listenOnWiFiAlso)) {
								Log.d("test", "Opening print controller...");

								if (job == null) {
									job = new PrintJob();
								}
								job.address = printerDeviceList.get(0).address;
								job.bluetoothDevice = printerDeviceList
										.get(0).bluetoothDevice;
								job.connectionType = printerDeviceList
										.get(0).connectionType;
								
								try {
									pc = new PrintController(context, job,
											printControllerHandler, null);
									// Auto-started controllers skip the firmware step.
									pc.ignoreFirmware = true;
									pc.start();
								} catch (Exception ex) {
									// A failed start leaves pc null, so the next message tries
									// again.
									pc = null;
								}
							}
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	};

	public static void notifyEasyButtonPressed() {
		// Forwards the press only when an instance and an activity exist; errors from the activity
		// are printed and ignored.
		if (deviceButtonListener != null) {
			if (deviceButtonListener.activity != null) {
				try {
					deviceButtonListener.activity.printButtonPressedEvent();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static PrintController getPrintController() {
		return deviceButtonListener.pc;
	}

	public static boolean isActive() {
		// True only when a controller exists and reports readyforFileGet.
		return (deviceButtonListener.pc != null && deviceButtonListener.pc.readyforFileGet);
	}

	public static void forceStop() {		
		try {
			if (deviceButtonListener.pc != null) {
				// The flag is set before forceStop so it is already in place when the controller
				// stops.
				deviceButtonListener.pc.forceCloseBTSocket = true;
				deviceButtonListener.pc.forceStop();				
			}
		} catch (Exception e) {
		}
		
		// pc is cleared even if stopping failed; the catch also covers a missing instance.
		try {
			deviceButtonListener.pc = null;
		} catch (Exception e) {
		}
	}

	// Status messages from the print controller are ignored
	public Handler printControllerHandler = new Handler() {
		public void handleMessage(Message message) {
		}
	};

}
