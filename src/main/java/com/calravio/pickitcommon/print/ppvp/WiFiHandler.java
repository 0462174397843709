/*
 * Discovers printers on the Wi-Fi network by broadcasting one UDP discovery datagram and
 * collecting the replies. start picks the send and receive ports and finds a target address with
 * getBroadcastAddress when none is given. It then starts a listener thread that records each new
 * replying address with the name it sent, sends the packet and waits for the listener to time out.
 * Results accumulate in printerNameList and printerAddressList, which stay index-aligned.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WiFiHandler {

    private static final String TAG = "test";

	private static final int timeout = 1000;

	private WifiManager wifiManager;
    /**
     * Ports for sending discovery and receiving replies; start overwrites both on every call.
     */
    int broadcastPort = 56065;
    int broadcastReceivePort = 56066;
	InetAddress broadcastHome;

	/**
	 * Entry i names the printer at entry i of printerAddressList; neither list is cleared between
	 * calls.
	 */
	public List<String> printerNameList = new ArrayList<String>();

	public List<InetAddress> printerAddressList = new ArrayList<InetAddress>();
	
	public WiFiHandler(WifiManager wifi) {
		wifiManager = wifi;
		Log.d(TAG, "Starting WiFiHandler");
		
	}

	public void start(Context c, InetAddress home) {
		// Refresh printer list
        WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("LEBA for HTC");
        DatagramSocket sendSocket = null;
        DatagramSocket receiveSocket = null;
        int count = 0;
		broadcastHome = home;
		Log.d(TAG, "Starting for " + home);
        if (home == null) {
            // No address given: choose the ports from the network's SSID
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            Log.d(TAG, "SSID: " + ssid);
            // Networks whose SSID contains "DIRECT-" use the first port pair, and all others use
            // the second.
            if (ssid.contains("DIRECT-")) {
                broadcastPort = 56065;
                broadcastReceivePort = 56066;
            } else {
                broadcastPort = 56068;
                broadcastReceivePort = 56069;
            }
        } else {
            broadcastPort = 56065;
            broadcastReceivePort = 56066;
        }

        if (multicastLock.isHeld())
            multicastLock.release();

		try {
			if (home == null) {
				home = getBroadcastAddress();

			}
			// The reply port is bound before anything is sent, so an early reply can still be
			// received.
			receiveSocket = new DatagramSocket(broadcastReceivePort);
            sendSocket = new DatagramSocket(broadcastPort);

			final DatagramSocket listenSocket = receiveSocket;
			multicastLock.acquire();
			Thread listener = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						listenSocket.setReuseAddress(true);
						listenSocket.setBroadcast(true);
						// With a 1000 ms timeout, a second with no reply throws inside
						// listenForResponses, which ends its loop and this thread.
						listenSocket.setSoTimeout(timeout);
						listenForResponses(listenSocket);
					} catch (Exception e) {
						if (listenSocket != null) {
							listenSocket.disconnect();
							listenSocket.close();
						}
					}
				}

			});
			listener.start();

			sendSocket.setReuseAddress(true);
			sendSocket.setBroadcast(true);
			// count reaches 1 after the first pass, so the packet is sent once no matter what the
			// lists hold.
			do {
				sendDiscoveryPacket(home, sendSocket);
				Thread.sleep(1000);
				count++;
			} while (printerNameList.size() < 1 && count < 1);

			// The listener ends only after a full second with no reply, so each new reply extends
			// this wait.
			listener.join();

			if (receiveSocket != null) {
				receiveSocket.disconnect();
				receiveSocket.close();
				receiveSocket = null;
			}
			multicastLock.release();
		} catch (Exception e) {

		}
		// Runs on success or failure and closes any socket the try block left open.
		if (sendSocket != null) {
			sendSocket.disconnect();
			sendSocket.close();
			sendSocket = null;
		}
		if (receiveSocket != null) {
			receiveSocket.disconnect();
			receiveSocket.close();
			receiveSocket = null;
		}
	}

	/**
	 * Computes the subnet broadcast from DHCP data by keeping the network bits of the IP and
	 * setting every host bit; with a netmask whose last octet is 0, only that octet becomes 255.
	 * The loop puts the int's low byte into quads[0]. Returns null when there is no DHCP info.
	 */
	private InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		InetAddress broadcast = null;
		if (dhcp == null) {
			Log.d(TAG, "Could not get dhcp info");
			return broadcast;
		}

		int broadcastInt = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcastInt >> k * 8) & 0xFF);
		// When start was given an address, this fixed address replaces the computed one.
		if (broadcastHome == null)
			broadcast = InetAddress.getByAddress(quads);
		else
			broadcast = InetAddress.getByName("192.168.42.255");
		return broadcast;
	}

	private void sendDiscoveryPacket(InetAddress broadcast, DatagramSocket s)
			throws IOException {
        byte[] bytes = {0x3F,0x50, 0x50, 0x56, 0x50};
		DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
				broadcast, broadcastPort);

		s.send(packet);
		Log.d(TAG, "SENT DISCOVERY PACKET TO " + getBroadcastAddress().toString());
	}

	/**
	 * Receives until an exception, normally the socket timeout, ends the loop. Each reply is cut
	 * at its first zero byte to form the name, and an address already listed is skipped, so it
	 * keeps the first name it sent.
	 */
	private void listenForResponses(DatagramSocket s) throws IOException {
		byte[] buf = new byte[2048];
        boolean keepListening = true;
		try {
			while (keepListening) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				s.receive(packet);
				String str = new String(packet.getData(), "US-ASCII");
				str = str.substring(0, str.indexOf(0));

				Log.d(TAG, "Received response " + str + " from "
						+ packet.getAddress().toString());
                // Let's see if it's in the list...
                if (!printerAddressList.contains(packet.getAddress())) {
                    printerNameList.add(str);
                    printerAddressList.add(packet.getAddress());
                }

				Thread.sleep(1);
			}
		} catch (Exception e) {

		}
	}
}
