/*
 * Keeps a single USB accessory connection for printing, and also acts as a short-lived activity.
 * When resumed, the activity posts a message to itself that relaunches the app with the gallery if
 * the application reports it is no longer active, then finishes. The static side shares one
 * USBData and one UsbManager, both guarded by lock. registerPermission must fetch the UsbManager
 * before checkAccessories runs. checkAccessories then either requests permission for a matching
 * accessory, opens it once permission exists, or calls stop() when nothing is attached. stop()
 * clears the connection and records the time, which holds off reopening for two seconds.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calravio.pickitcommon.application.PickitApplication;
import com.calravio.pickitcommon.commonui.PickitActivity;

@SuppressWarnings("deprecation")
public class AccessoryHandler extends PickitActivity {

    public static boolean waitingForPermission = false;
    /**
     * The one accessory connection; null when none has been opened or after stop().
     */
    static USBData usbData = null;
    public static boolean permissionSet = false;
    /**
     * Time in milliseconds of the last stop(); checkAccessories will not reopen the accessory
     * until more than 2000 ms have passed since then.
     */
    public static long lastStoppedTime = 0;
    /**
     * Guards usbData and mUsbManager in every static method. Java monitors are reentrant, so
     * checkAccessories can call stop() or openAccessory while already holding it.
     */
    static Object lock = new Object();
    /**
     * Handed to requestPermission so the system has an intent to send back with the user's answer.
     */
    public static PendingIntent mPermissionIntent;
    public static UsbManager mUsbManager;               // variable for USB Manager
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread; the class-level deprecation suppression covers this constructor.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Log.d("test",
                    "ACCESSORY HANDLER: " + PickitApplication.stillActive() + " " + PrintService.isBusy() + " " + PickitApplication.getActivityVisible());
            try {
                // Relaunches only when the application reports it is not still active, so a
                // running app is not started twice; the activity finishes in either case.
                if (!PickitApplication.stillActive()) {
                    PickitApplication.startActivityWithGallery(AccessoryHandler.this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            AccessoryHandler.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    // Start the app with the gallery if needed, then close this activity
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("test", "Accessory handler activity");

        // Posting a message rather than acting here lets onResume return before another activity
        // is started and this one finishes.
        handler.sendEmptyMessage(0);
    }

    /**
     * Any failure, including a null usbData, is ignored, so the reference is always cleared and
     * the stop time always recorded.
     */
    public static void stop() {
        synchronized (lock) {
            try {
                usbData.running = false;
                usbData.close();
                usbData.stop();
            } catch (Exception e) {
            }
            usbData = null;
            lastStoppedTime = System.currentTimeMillis();
        }
    }

    private static void openAccessory(UsbAccessory accessory) {
        synchronized (lock) {
            // Opens only when there is no running connection, so repeated calls while connected do
            // nothing.
            if (usbData == null || !usbData.running) {
                try {

                    Log.d("test", "openAccessory: " + accessory);

                    // A leftover connection that is no longer running is stopped and dropped
                    // before a new one replaces it.
                    if (usbData != null) {
                        usbData.stop();
                    }
                    usbData = null;
                    System.gc();
                    usbData = new USBData();

                    // The descriptor from the system is stored before start(), which works on it.
                    usbData.pfd = mUsbManager.openAccessory(accessory);
                    usbData.start();
                    // Turns device button listening back on, since pauseListening may have
                    // switched it off.
                    DeviceButtonListener.resumeListening();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static void registerPermission(Context c) {
        synchronized (lock) {
            try {
                // The manager is fetched only while no connection exists and none was fetched
                // before. If checkAccessories runs first, its null manager throws, and the
                // exception is caught and printed.
                if (usbData == null && mUsbManager == null) {
                    mUsbManager = (UsbManager) c
                            .getSystemService(Context.USB_SERVICE);
                }
            } catch (Exception ex) {

            } catch (Error e) {

            }
        }
    }

    // Requests permission for a known accessory, or opens it when permission exists
    public static void checkAccessories(final Context c,
                                        boolean openAccessoryIfPermission) {
        synchronized (lock) {
            try {
                // Only the first accessory in the list is examined.
                UsbAccessory[] accessory = mUsbManager.getAccessoryList();

                int numAccessory = accessory != null ? accessory.length : 0;
                if (numAccessory > 0) {
                    Log.d("test", "found accessory" + accessory[0]);

                    // The manufacturer string must equal P2PService.manufacturer or one of four
                    // fixed names exactly; compareTo returning 0 means a case-sensitive match.
                    if ((accessory[0].getManufacturer()
                            .compareTo(P2PService.manufacturer) == 0
                            || accessory[0].getManufacturer().compareTo(
                            "Calravio") == 0
                            || accessory[0].getManufacturer().compareTo(
                            "VuPoint") == 0
                            || accessory[0].getManufacturer().compareTo(
                            "SharperImage") == 0 || accessory[0]
                            .getManufacturer().compareTo("Sharper Image") == 0)) {
                        // Without permission the call only sends a request and returns; the
                        // accessory is opened by a later call once permission exists.
                        if (!mUsbManager.hasPermission(accessory[0])) {
                            Log.d("test", "Waiting for permission...");
                            mUsbManager.requestPermission(accessory[0],
                                    mPermissionIntent);
                        } else if (openAccessoryIfPermission) {
                            // If stop() ran at 10,000 ms and this check runs at 11,500, the
                            // difference is 1,500, which is not above 2,000, so nothing opens; a
                            // check at 12,100 would open it.
                            if (System.currentTimeMillis() - lastStoppedTime > 2000) {
                                Log.d("test", "Permission exists!!");
                                openAccessory(accessory[0]);
                            }
                        }
                    } else {
                        Log.d("test", "This is not the accessory we are looking for?");
                    }
                } else {
                    // No attached accessory means any existing connection is torn down and the
                    // stop time recorded.
                    stop();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    // Whether the USB data connection is running
    public static boolean running() {
        synchronized (lock) {
            return (usbData != null && usbData.running);
        }
    }

    //Close data threads
    public static synchronized void close() {
        synchronized (lock) {
            Log.d("test", "AccessoryHandler close()");
            if (usbData != null) {
                usbData.close();
            }
        }
    }

    // Connect to USB socket
    public static synchronized void connectToServer() {
        synchronized (lock) {
            try {
                // Exceptions are ignored, including the one thrown when no connection exists.
                usbData.connectToServer();
            } catch (Exception ex) {

            }
        }
    }
}
