/*
 * Finds a printer over Bluetooth and holds one RFCOMM socket to it. A single shared instance
 * exists only while P2PService is active. Its broadcast receiver collects discovered devices whose
 * names contain one of three brand strings. checkAndConnectToDevice is the main entry point. First
 * it opens a socket to the first bonded device with a matching name. Failing that, it starts
 * bonding with a discovered device whose name contains P2PService.specificPrinter. Once a device
 * is remembered, it only reconnects the socket. busyConnecting is set during connection attempts,
 * so isBusy reports them and getConnectedBluetoothDevice returns null meanwhile. destroy closes
 * the socket, unregisters the receiver and drops the shared instance.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

// Discovers and connects to the printer over Bluetooth
public class BTHandler {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The shared instance created by getBtHandler and cleared by destroy.
     */
    static BTHandler btHandler = null;                          // BT Handler object
    Context context;                                            // Context
    private BluetoothAdapter bluetoothAdapter;                  // Bluetooth Adapter
    private Set<BluetoothDevice> pairedDevices;                 // Set of paired devices
    private BluetoothSocket bluetoothSocket = null;             // Bluetooth Socket object
    /**
     * Set only after a socket connects successfully, and cleared on any failure or lost bond, so
     * checkAndConnectToDevice rescans when it is null.
     */
    private BluetoothDevice connectedBluetoothDevice = null;    // Bluetooth Device that was connected
    private Object lock = new Object();
    /**
     * True while a socket connect attempt is in progress. checkAndConnectToDevice skips all work
     * while it is set, and isBusy reports it.
     */
    private boolean busyConnecting = false;
    /**
     * Discovered devices with brand-matching names, in order of most recent discovery; used as
     * bonding candidates.
     */
    private ArrayList<BluetoothDevice> availableDevices = new ArrayList<BluetoothDevice>();
    // Create a BroadcastReceiver for Bluetooth ACTION_FOUND.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("test", "BTDevice found: " + device.getName() + " - " + device.getBluetoothClass());
                try {
                    // A device without a name throws here; the exception is caught and the device
                    // is skipped.
                    if ((device.getName().contains(P2PService.brandName))
                            || (device.getName().contains(P2PService.brandName1))
                            || (device.getName().contains(P2PService.brandName2))) {

                        // BluetoothDevice equality is by hardware address. Removing and re-adding
                        // keeps one entry per device and moves a rediscovered device to the end.
                        if (availableDevices.contains(device)) {
                            availableDevices.remove(device);
                        }

                        availableDevices.add(device);
                    }
                } catch (Exception ex) {
                }
            }

            // Pairing requests are only logged; the device read here is not used.
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d("test", "Pairing request....");
            }
        }
    };

    // Constructor
    private BTHandler(Context context) {
        // Get Context, notify that BT handler created
        Log.d("test", "Creating BT handler");
        this.context = context;

        try {
            // getDefaultAdapter returns null on hardware without Bluetooth, which leaves
            // bluetoothAdapter null.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered on the context passed in, and destroy unregisters it from the
        // same context.
        context.registerReceiver(mReceiver, filter);
    }

    // Returns whether BT Device is busy or not
    public static boolean isBusy() {
        // Reports false when no instance exists.
        return btHandler == null ? false : btHandler.busyConnecting;
    }


    // Disable and enable Bluetooth
    public static void toggleBluetooth() {
        // Bluetooth is cycled only if it is currently on. disable() and enable() return before the
        // state change finishes, so each 500 ms sleep gives a change time to take effect.
        try {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Log.d("test", "Toggling BT");
                BluetoothAdapter.getDefaultAdapter().disable();
                Thread.sleep(500);
                BluetoothAdapter.getDefaultAdapter().enable();
                Thread.sleep(500);
            } else {
                Log.d("test", "BT disabled");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static BTHandler getBtHandler(Context context) {
        // Returns null whenever P2PService is inactive, even if an instance already exists.
        if (!P2PService.isActive()) return null;
        try {
            // Only the first call's context is kept; later contexts are ignored. If construction
            // throws, btHandler stays null and a later call tries again.
            if (btHandler == null) {
                btHandler = new BTHandler(context);
            }
        } catch (Exception ex) {
        }
        return btHandler;
    }

    /**
     * Each step has its own catch, so a missing socket or an unregistered receiver does not stop
     * the rest. Clearing btHandler makes the next getBtHandler build a new instance.
     */
    public void destroy() {
        Log.d("test", "Destroying BT handler");

        try {
            bluetoothSocket.close();
        } catch (Exception ex) {
        }

        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception ex) {
        }

        btHandler = null;
        bluetoothSocket = null;
        connectedBluetoothDevice = null;
    }

    public ArrayList<BluetoothDevice> getAvailableDevices() {
        // Returns the live list that the receiver appends to, not a copy.
        return availableDevices;
    }

    public void closeSocket() {
        try {
            Log.d("test", "Closing bluetooth socket");
            bluetoothSocket.close();
            bluetoothSocket = null;
        } catch (Exception ex) {
        }
    }

    // Connect to bluetooth socket for current device this BT Device is paired with
    void connectBluetoothSocket() {
        // Returns early when a connected socket already exists. A null connectedBluetoothDevice
        // throws, and the catch then clears both fields.
        try {
            if ((this.bluetoothSocket != null) && (this.bluetoothSocket.isConnected())) {
                return;
            }
            Log.d("test", "Connecting bluetooth socket..."
                    + connectedBluetoothDevice.getName());

            // busyConnecting is set only around a real connect attempt on a bonded device; finally
            // always resets it.
            if (connectedBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                busyConnecting = true;
                this.bluetoothSocket = connectedBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // connect() blocks until the link is up or fails; failure lands in the catch,
                // which clears the socket and device.
                this.bluetoothSocket.connect();
                Log.d("test", "Bluetooth socket connected...");
            } else {
                // A remembered device that is no longer bonded is forgotten, so the next
                // checkAndConnectToDevice scans paired devices again.
                bluetoothSocket = null;
                connectedBluetoothDevice = null;
            }
        } catch (Exception ex) {
            Log.d("test", "Could not connect to socket");
            bluetoothSocket = null;
            connectedBluetoothDevice = null;
        } finally {
            busyConnecting = false;
        }
    }


    // Connect to Bluetooth Device
    void openSocketForDevice(BluetoothDevice device) {

        try {
            busyConnecting = true;
            Log.d("test", "Opening bluetooth socket...");

            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                this.bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                this.bluetoothSocket.connect();

                // The device is remembered only after connect() succeeds, so a failed attempt
                // never leaves a half-set connection.
                connectedBluetoothDevice = device;
                Log.d("test", "Bluetooth socket connected...");
            } else {
                bluetoothSocket = null;
                connectedBluetoothDevice = null;
            }
        } catch (Exception ex) {
            Log.d("test", "Could not connect to socket");

            // Closes the socket created before the failure. If creation itself failed, the socket
            // is null and the close error is ignored.
            try {
                this.bluetoothSocket.close();
            } catch (Exception e) {
            }
            ex.printStackTrace();
            bluetoothSocket = null;
            connectedBluetoothDevice = null;
            // Fetches the adapter again after a failed connection.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        } finally {
            busyConnecting = false;
        }
    }

    // Check if device is paired. If device connected, then connect bluetooth socket
    public void checkAndConnectToDevice() {
        // All work is skipped while a connect attempt is running.
        if (!busyConnecting) {
            // A full scan runs when nothing is remembered or the remembered device has lost its
            // bond.
            if ((connectedBluetoothDevice == null) || (connectedBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED)) {
                // Get set of devices that have been paired to bluetooth
                pairedDevices = bluetoothAdapter.getBondedDevices();
                // Find device that has the name of the device we are looking for

                for (BluetoothDevice d : pairedDevices) {
                    String deviceName = d.getName();
                    String deviceMac = d.getAddress();

                    Log.d("test", "BT Device found: " + deviceName + ", "
                            + deviceMac);

                    if ((deviceName.contains(P2PService.brandName))
                            || (deviceName.contains(P2PService.brandName1))
                            || (deviceName.contains(P2PService.brandName2))) {
                        Log.d("test", "BT Device found: " + deviceName + ", "
                                + deviceMac + ": " + d.getBondState());

                        // Only bonded, brand-matching devices are tried, in set order. The loop
                        // stops at the first one whose socket connects. A failed attempt clears
                        // the socket and moves on.
                        if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
                            openSocketForDevice(d);
                            if (bluetoothSocket != null) {
                                break;
                            }
                        } else {
                            continue;
                        }
                    }
                }

                // If no paired device connected, the code looks for a discovered device whose name
                // contains P2PService.specificPrinter, to bond with it.
                if (connectedBluetoothDevice == null) {
                    for (BluetoothDevice d : availableDevices) {
                        try {
                            String deviceName = d.getName();
                            String deviceMac = d.getAddress();

                            Log.d("test", "BT Device available: " + deviceName
                                    + ", " + deviceMac);

                            if ((P2PService.specificPrinter != null) && (deviceName
                                    .contains(P2PService.specificPrinter))) {
                                Log.d("test", "Auto bonding with device: "
                                        + deviceName + " "
                                        + P2PService.specificPrinter);
                                // Bonding starts only when the device is neither bonded nor
                                // bonding. createBond completes asynchronously, so this call does
                                // not connect; the 3000 ms sleep waits before returning, and a
                                // later call finds the device among the bonded set.
                                if ((d.getBondState() != BluetoothDevice.BOND_BONDED) && (d
                                        .getBondState() != BluetoothDevice.BOND_BONDING)) {
                                    d.createBond();
                                    Thread.sleep(3000);
                                }
                                // Stops after the first matching device, whether or not bonding
                                // was started.
                                break;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            } else {
                // The remembered device is bonded here, so only the socket is recreated, either
                // when it is missing or when it has disconnected.
                if (bluetoothSocket == null) {
                    if (connectedBluetoothDevice
                            .getBondState() == BluetoothDevice.BOND_BONDED) {
                        connectBluetoothSocket();
                    }
                } else if (!bluetoothSocket.isConnected()) {
                    connectBluetoothSocket();
                }
            }
        }
    }

    public BluetoothSocket getBluetoothSocket() {
        // Tries to connect when no socket exists; returns null if that attempt fails.
        if (bluetoothSocket == null) {
            connectBluetoothSocket();
        }
        return bluetoothSocket;
    }

    public BluetoothDevice getConnectedBluetoothDevice() {
        // Returns a device only when no connect attempt is running and the socket is connected, so
        // callers never get a device without a live link.
        if (busyConnecting || bluetoothSocket == null || !bluetoothSocket.isConnected()) {
            return null;
        }

        return connectedBluetoothDevice;
    }
}
