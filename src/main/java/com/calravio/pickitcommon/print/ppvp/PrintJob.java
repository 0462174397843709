/*
 * Plain data holder for one print request: its target address or Bluetooth device, the file and
 * its bytes, transfer progress, copy counts and the status values reported back.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.bluetooth.BluetoothDevice;

import java.net.InetAddress;

public class PrintJob {
	
	int connectionType;
	public InetAddress address;
	public BluetoothDevice bluetoothDevice; 
	public String fileName;
	public byte[] currentData;
	
	int checksum = -1;
	public int dataTotalSize;
	public int dataTransferred;
	public int numCopies;
	public int currentStatus = -1;
	
	public int numCopiesPrinted;
	public int cartridgeType;
	public int paperValue;
	public int statusParam1;
	public int statusParam2;
	public int statusParam3;
	public String extraInfo;
	
	public byte paperCountCounted;
	public byte paperCountCalculated; 
}
