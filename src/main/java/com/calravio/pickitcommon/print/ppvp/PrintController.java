/*
 * Runs one printer session on its own thread: it opens a Bluetooth, USB-loopback or TCP link,
 * starts an output thread, then reads framed packets and answers them until stopThread is set.
 * Every packet is an 8-byte header (command, three parameter bytes, big-endian payload length)
 * followed by the payload. The receive loop builds each reply with sendPPVPCommand, which fills
 * the shared ppvpData buffer and raises ppvpCommandReady. The output thread writes that buffer and
 * clears the flag, so at most one outgoing packet is pending at a time. Results reach callers
 * through PrintJob fields and empty messages posted to handler or fileSystemHandler. The same loop
 * carries print data, firmware chunks and camera file-system listings and downloads.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.calravio.pickitcommon.application.PickitApplication;
import com.calravio.pickitcommon.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * run() owns the whole session. Its fields are shared between run(), the output thread it starts
 * and callers on other threads; only stopThread and ppvpCommandReady are volatile.
 */
public class PrintController extends Thread {
	Handler handler;
	Context context;
	/**
	 * Command codes carried in byte 0 of every packet header. The receive switch dispatches on
	 * them, and PPVP_CMD_TIMEOUT is also written into currentJob.currentStatus locally whenever
	 * the link fails.
	 */
	public static final byte PPVP_CMD_ACK = 0x01;
	public static final byte PPVP_CMD_HELLO = 0x02;
	public static final byte PPVP_CMD_REQUEST_STATUS = 0x03;
	public static final byte PPVP_CMD_STATUS = 0x04;
	public static final byte PPVP_CMD_NEW_PRINT = 0x05;
	public static final byte PPVP_CMD_READY_TO_SEND = 0x07;
	public static final byte PPVP_CMD_REQUEST_PARTIAL_DATA = 0x08;
	public static final byte PPVP_CMD_SEND_PARTIAL_DATA = 0x09;
	public static final byte PPVP_CMD_CANCEL_PRINT = 0x0a;
	public static final byte PPVP_CMD_RESUME_PRINT = 0x0b;
	public static final byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE = 0x10;
	public static final byte PPVP_CMD_GET_FIRMWARE_CHUNK = 0x11;
	public static final byte PPVP_CMD_SEND_FIRMWARE_CHUNK = 0x12;
	public static final byte PPVP_CMD_FIRMWARE_UPDATE_STATUS = 0x13;
	public static final byte PPVP_CMD_EASY_PRINT_PRESSED = 0x14;
	public static final byte PPVP_CMD_GET_LOGS = 0x20;
	public static final byte PPVP_CMD_SEND_LOGS = 0x21;
	public static final byte PPVP_CMD_RESET_PRINTER = 0x30;
	public static final byte PPVP_CMD_CHARGING_STATUS = 0x31;
	public static final byte PPVP_CMD_PREHEATING = 0x32;
	public static final byte PPVP_CMD_SETTINGS_ACK_FAILED = 0x40;
	public static final byte PPVP_CMD_SETTINGS_ACK = 0x41;
	public static final byte PPVP_CMD_FS_DIR_OPEN = 0x51;
	public static final byte PPVP_CMD_FS_DIR_GET = 0x52;
	public static final byte PPVP_CMD_FS_FILE_OPEN = 0x53;
	public static final byte PPVP_CMD_FS_FILE_SEND_PARTIAL = 0x54;
	public static final byte PPVP_CMD_FS_ERROR = 0x55;
	public static final byte PPVP_CMD_CONNECT = 0x64;
	public static final byte PPVP_CMD_DISCONNECT = 0x65;
	public static final byte PPVP_CMD_TIMEOUT = 0x66;
	public static final byte PPVP_CMD_GET_STATS = 0x70;

	/**
	 * Printer states carried in byte 1 of a STATUS packet. The receive loop acts only on
	 * WAITING_FOR_JOB, PRINTING and PRINT_SUCCESS.
	 */
	public static final byte PPVP_STATE_WAITING_FOR_DEVICE = 0x00;
	public static final byte PPVP_STATE_WAITING_FOR_JOB = 0x01;
	public static final byte PPVP_STATE_WAITING_FOR_DATA = 0x02;
	public static final byte PPVP_STATE_PRINTING = 0x03;
	public static final byte PPVP_STATE_RECOVERABLE_ERROR = 0x04;
	public static final byte PPVP_STATE_UNRECOVERABLE_ERROR = 0x05;
	public static final byte PPVP_STATE_PRINT_SUCCESS = 0x06;
	public static final byte PPVP_STATE_UNKNOWN = 0x07;
	public static final byte PPVP_STATE_CANCELLING = 0x08;
	public static final byte PPVP_STATE_CARTRIDGE_OLD = 0x09;
	public static final byte PPVP_STATE_STOP_PANORAMA = 0x0a;
	public static final byte PPVP_STATE_INSERT_CARTRIDGE = 0x0b;
	public static final byte PPVP_STATE_SETTING_WIFI = 0x0c;

	public static final byte PPVP_ERROR_UNSUPPORTED_CARTRIDGE = 0x0b;

	/**
	 * Filled from the HELLO payload, byte 4 onward up to the first zero byte, with each byte taken
	 * as one char. It is reset to empty on every HELLO.
	 */
	public static String btName = null;
	/**
	 * When true, a Bluetooth session whose printer firmware is older than 14.3 closes its socket
	 * at the end even if forceCloseBTSocket is false.
	 */
	public static boolean minishotOldFirmwareFix = false;

	/**
	 * Bundled firmware version and checksum for each printer family. HELLO compares the printer's
	 * version with the matching pair and copies the matching checksum into firmwareChecksum for
	 * the update request. These fields are static and writable, so a change affects every later
	 * session.
	 */
	public static int FIRMWARE_MAJOR_VERSION_ROCKCHIP = 0;
	public static int FIRMWARE_MINOR_VERSION_ROCKCHIP = 0;
	public static int FIRMWARE_ROCKCHIP_CHECKSUM_COMMON = 0xAE54;
	public static int FIRMWARE_MAJOR_VERSION_MRVL_COMMON = 5;
	public static int FIRMWARE_MINOR_VERSION_MRVL_COMMON = 2;
	public static int FIRMWARE_MRVL_CHECKSUM_COMMON = 0x0;
	public static int FIRMWARE_MAJOR_VERSION_MRVL_3_COMMON = 5;
	public static int FIRMWARE_MINOR_VERSION_MRVL_3_COMMON = 2;
	public static int FIRMWARE_MRVL_CHECKSUM_3_COMMON = 0xFFFF;
	public static int FIRMWARE_MAJOR_VERSION_MRVL_4_COMMON = 5;
	public static int FIRMWARE_MINOR_VERSION_MRVL_4_COMMON = 3;
	public static int FIRMWARE_MRVL_CHECKSUM_4_COMMON = 0x0;

	public static int FIRMWARE_MAJOR_VERSION_MRVL = 1;
	public static int FIRMWARE_MINOR_VERSION_MRVL = 3;
	public static int FIRMWARE_MRVL_CHECKSUM = 0x2FC7;

	public static int FIRMWARE_MAJOR_VERSION_MRVL_3 = 0;
	public static int FIRMWARE_MINOR_VERSION_MRVL_3 = 0;
	public static int FIRMWARE_MRVL_CHECKSUM_3 = 0x0;

	public static int FIRMWARE_MAJOR_VERSION_MRVL_4 = 0;
	public static int FIRMWARE_MINOR_VERSION_MRVL_4 = 0;
	public static int FIRMWARE_MRVL_CHECKSUM_4 = 0x0;

	public static int FIRMWARE_MAJOR_VERSION_MRVL_450 = 0;
	public static int FIRMWARE_MINOR_VERSION_MRVL_450 = 0;
	public static int FIRMWARE_MRVL_CHECKSUM_450 = 0x0;

	/**
	 * Set at the end of a Bluetooth session that kept its socket open. The next session then sends
	 * CONNECT after its one-second start pause. run() clears the flag during cleanup before
	 * deciding it again.
	 */
	public static boolean sendBTConnectAgain = false;

	/**
	 * Static and set from HELLO. printerType is byte 3, remapped when above 50. actualPrinterType
	 * keeps the raw byte and selects the firmware asset.
	 */
	static byte firmwareMajorVersion = 1;
	static byte firmwareMinorVersion = 0;
	static byte actualPrinterType = -1;
	static byte printerType = -1;
	public static int connectedPrinterType = 0;

	public static boolean cameraAvailable = false;
	public static int batteryLevel = 0;

	public static int subModel = 0;

	public static boolean check450ModelFirmwareAlso = false;

	/**
	 * One entry of a camera directory listing, decoded from a FS_DIR_GET payload. bitmap starts
	 * null and is not filled in this class.
	 */
	public class CalravioFile {
		public String filename;// file name should be casted to CHAR16
		public int size;
		public int date;
		public int time;
		public byte attributes;
		public Bitmap bitmap = null;
		public String toString() {
			return filename;
		}
	}

	/**
	 * firmwareData holds the asset loaded by prepareUpdateFirmware and fileData holds the print
	 * bytes given to the constructor. Chunk requests are served from one or the other, chosen by
	 * updateFirmware. ppvpData is the single outgoing packet buffer.
	 */
	byte [] firmwareData;
	byte [] ppvpData;
	byte [] fileData;
	
	public boolean sendResume = false;

	/**
	 * Static countdown in output-loop iterations. It is armed to 10000 after each chunk is sent
	 * and zeroed whenever any packet arrives; reaching 1 aborts the session.
	 */
	private static int receiveTimeOut = 0;
	/**
	 * Static byte counter for Bluetooth firmware chunks, so it carries over from one session to
	 * the next.
	 */
	private static int firmwareSendSleepCount = 0;
	InputStream istream;
	OutputStream ostream;
	Thread serverThread;
	Thread outputThread;
	private Socket clientSocket = null;
	/**
	 * Handshake flag between the threads that build packets and the output thread: it is true
	 * while ppvpData holds an unsent packet.
	 */
	volatile boolean ppvpCommandReady = false;
	
	
	
	public boolean isRunning(){
		return !stopThread;
	}
	/**
	 * Sets stopThread. For non-Bluetooth links it also closes both streams and the socket so that
	 * a blocked read or write fails at once. Each close has its own guard, so a null or
	 * already-closed object does not skip the rest. Bluetooth sockets are left to the cleanup at
	 * the end of run().
	 */
	public void forceStop(){
		stopThread = true;
		if(currentJob.connectionType!=P2PService.CONNECTION_TYPE_BT){
			try{
				ostream.close();
			}catch(Exception ex){}
			try{
				istream.close();
			}catch(Exception ex){}
			try{
				clientSocket.close();
			}catch(Exception ex){}
		}
	}
	volatile boolean stopThread = false;
	boolean isFirmware_1_0 = false;
	boolean isFirmware_1_0_finalChunk = false;
	boolean updateFirmware = false;

	/**
	 * A nonzero value makes NEW_PRINT carry the three panorama sizes in place of the total length,
	 * and the mode itself goes in parameter 2.
	 */
	int panoramaMode = 0;
	int panoramaSize1;
	int panoramaSize2;
	int panoramaSize3;
	boolean idphotoMode = false;
	boolean resumePrintAfterInsertCartridge = false;
	boolean wifiOnly = false;
	/**
	 * Static. PRINT_SUCCESS is only acknowledged after a WAITING_FOR_JOB status has been seen in
	 * this session; run() resets the flag at start.
	 */
	private static boolean readyReceived = false;
	/**
	 * Set when older printer firmware is found. While it is set, the receive loop reads nothing
	 * and sleeps in 500 ms steps until resumeFirmwareUpdate clears it.
	 */
	boolean waitingForConfirmation = false;

	/**
	 * Set by resumeFirmwareUpdate so HELLO skips the version checks. The next WAITING_FOR_JOB
	 * status consumes it when it sends the firmware update request.
	 */
	boolean ignoreFirmware = false;

	public boolean fileSystemMode = false;
	// These are for direct file management from the camera.
	CalravioFile file = null;
	/**
	 * With file null, the queued request lists this directory; otherwise it downloads dir + "/" +
	 * file.filename.
	 */
	String dir = "0:";
	int currentFilePtr = 0;
	public byte [] usbFileData;
	public List<CalravioFile> files = new ArrayList<CalravioFile>();
	long startTime = System.currentTimeMillis();
	boolean doGetFileSystem = false;
	boolean fileSystemGetThumbnail = false;
	public Handler fileSystemHandler = null;
	/**
	 * Countdowns in output-loop iterations, where -1 means idle. Each reaching 0 posts message 2
	 * once.
	 */
	int timedGetDir = -1;
	int timedGetFile = -1;
	/**
	 * Set by a WAITING_FOR_JOB status. Queued file-system requests are not sent before it is set.
	 */
	boolean readyforFileGet = false;
	public boolean ignoreTimeout = false;


	public void setWiFiOnly(){
		wifiOnly = true;
	}
	/**
	 * Loads the firmware asset that matches actualPrinterType, as recorded by HELLO, into
	 * firmwareData and sets updateFirmware. Branch order matters: types above 50 come first, and
	 * the exact types 24, 31 and 42 are tested before the 22–29, 30–39 and 40–49 ranges that
	 * contain them. A type that matches no branch leaves updateFirmware as it was. The array is
	 * sized by available().
	 */
	public void prepareUpdateFirmware(byte printerType){
		AssetManager assetManager = context.getAssets();

		try {
			if(P2PService.printerType==0){
				if(actualPrinterType>50){
					InputStream iis = assetManager.open("rockchip.bin");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}
				else if(actualPrinterType==24){
					InputStream iis = assetManager.open("firmware_mrvl_common.png");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}else if(actualPrinterType==31){
					InputStream iis = assetManager.open("firmware_mrvl_3_common.png");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}else if(actualPrinterType==42){
					InputStream iis = assetManager.open("firmware_mrvl_4_common.png");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}
				else if(actualPrinterType>=22&&actualPrinterType<30){
					InputStream iis = assetManager.open("firmware_mrvl.png");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}else if(actualPrinterType>=30&&actualPrinterType<40){
					InputStream iis = assetManager.open("firmware_mrvl_3.png");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}else if(actualPrinterType>=40&&actualPrinterType<50){
					InputStream iis = assetManager.open("firmware_mrvl_4.png");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}else if(actualPrinterType==21){
					InputStream iis = assetManager.open("firmware_mrvl_450.png");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}
			}
			else{
				if(actualPrinterType==P2PService.printerType){
					InputStream iis = assetManager.open("firmware_mrvl.png");
					int size = iis.available();
					firmwareData = new byte[size];
					size = iis.read(firmwareData);
					updateFirmware = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Overwrites the static FIRMWARE_MRVL_CHECKSUM for all later instances and marks an update
	 * without loading firmwareData. A later HELLO that copies FIRMWARE_MRVL_CHECKSUM into
	 * firmwareChecksum picks up the new value.
	 */
	public void prepareUpdateFirmware(int checksum){
		FIRMWARE_MRVL_CHECKSUM = checksum;
		updateFirmware = true;
	}
	PrintJob currentJob;
	/**
	 * dat becomes fileData, the bytes served to print chunk requests. When it is null, a
	 * WAITING_FOR_JOB status starts neither a print nor a firmware transfer. Nothing runs until
	 * start() calls run().
	 */
	public PrintController(Context context,PrintJob currentJob, Handler handler,byte [] dat) {
		this.context = context;
		this.handler = handler;
		fileData = dat;
		this.currentJob = currentJob;
		wifiOnly = false;		
	}
	/**
	 * Reads four bytes at offset as big-endian, for example 00 00 01 02 gives 258. Each shifted
	 * byte is an int before it is added, so a top byte of 0x80 or more gives a negative result, as
	 * in toInt.
	 */
	public static long toLong(byte[] b, int offset) 
	{
	    long value = 0;
	    for (int i = 0; i < 4; i++) 
	    {
	       int shift = (4 - 1 - i) * 8;
	       value += (b[i + offset] & 0x000000FF) << shift;
	    }
	    return value;
	}
	/**
	 * Big-endian 32-bit read: 00 01 00 00 gives 65536 and FF FF FF FF gives -1.
	 */
	public static int toInt(byte[] b,int offset){
		int value = 0;
	    for (int i = 0; i < 4; i++) 
	    {
	       int shift = (4 - 1 - i) * 8;
	       value += (b[i+offset] & 0x000000FF) << shift;
	    }
	    return value;
	}
	/**
	 * Widens a signed byte to 0..255, so -1 becomes 255.
	 */
	int toUnsigned(byte b){
		return b&0x00FF;
	}
	/**
	 * Narrows each parameter to its low byte, so 300 is sent as 44.
	 */
	void sendPPVPCommand(byte cmd,int param1,int param2, int param3,int length,byte [] data){
		sendPPVPCommand(cmd,(byte)param1,(byte)param2,(byte)param3,length,data);
	}
	/**
	 * Builds one packet into ppvpData: the command, three parameter bytes, the length as four
	 * big-endian bytes, then length bytes copied from data. For example, length 4 gives header
	 * bytes 00 00 00 04 and a 12-byte packet. data must hold at least length bytes; when it is
	 * null the payload stays zero-filled.
	 */
	void sendPPVPCommand(byte cmd,byte param1,byte param2, byte param3,int length,byte [] data){
		while(ppvpCommandReady && !stopThread){
			// wait for previous packet to be sent, because we are sharing the same buffer for data;
			// once the session stops, the output thread that would send it is gone.
		}
		// A fresh array is made for each packet, so the one the output thread just wrote is never
		// changed in place.
		ppvpData = new byte[8+length];
		ppvpData[0] = cmd;
		ppvpData[1] = param1;
		ppvpData[2] = param2;
		ppvpData[3] = param3;
		ppvpData[4] = (byte) (length >> 24);
		ppvpData[5] = (byte) (length >> 16);
		ppvpData[6] = (byte) (length >> 8);
		ppvpData[7] = (byte) (length);
		if(data!=null){
			for(int a=0;a<length;a++){
				ppvpData[8+a] = data[a];
			}
		}
		// The flag is raised only after the buffer is complete, so the output thread never writes
		// a partly built packet.
		ppvpCommandReady = true;		
	}

	/**
	 * Ends the pause that a firmware mismatch started. It loads the firmware, sets ignoreFirmware
	 * so the next HELLO does not prompt again, resumes reading and asks for status. The
	 * WAITING_FOR_JOB reply then sends REQUEST_FIRMWARE_UPDATE.
	 */
	public void resumeFirmwareUpdate(){
		Log.d("test","resumeFirmwareUpdate");

		prepareUpdateFirmware(printerType);
		ignoreFirmware = true;
		waitingForConfirmation = false;
		sendPPVPCommand(PPVP_CMD_REQUEST_STATUS, 0,0,0,0,null);
	}
	ServerSocket server = null;
	/**
	 * Accepts the USB-side connection on the server socket that run() opened, with up to three
	 * attempts; each accept gives up after the 5-second timeout set in run(). The server is closed
	 * after the loop, so only one client is ever taken. If every attempt fails, clientSocket stays
	 * null and run() ends the session when it asks for the streams.
	 */
	public void startServerThread(){
		serverThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					int retry = 3;					
					clientSocket = null;
					while(retry>0){
						retry--;
						try {
							clientSocket = server.accept();
							// Linger 0 makes close reset the connection at once. The 5-second read
							// timeout surfaces as SocketTimeoutException in the receive loop.
							clientSocket.setSoLinger(true, 0);
						    clientSocket.setKeepAlive(true);
						    clientSocket.setTcpNoDelay(true);
						    clientSocket.setSoTimeout(5000);
							Log.d("test","Client connected!");
							
							
							if(clientSocket != null)
								break;
						} catch (Exception ex) {				
							ex.printStackTrace();
						}
					}
					server.close();
				} catch(Exception ex) {				
					ex.printStackTrace();
					clientSocket = null;
				} catch(Error err) {				
					err.printStackTrace();
					clientSocket = null;
				}
				
			}
		});
		serverThread.start();
	}
	/**
	 * Queues a directory listing (file null) or a file download; the output thread sends it once
	 * readyforFileGet is set. While a print is in progress it posts message 6 and queues nothing.
	 * Otherwise it clears files, usbFileData and currentFilePtr so results from an earlier request
	 * do not mix in.
	 */
	public void fileSystemGet(String dir,CalravioFile file,boolean getThumbnail) throws Exception{
		if(PrintService.printInProgress()){
			if(fileSystemHandler!=null)
				fileSystemHandler.sendEmptyMessage(6);
			return;
		}
		
		if(stopThread){
			throw new Exception("PrintController already stopped...");			
		}
		this.dir = dir;
		this.file = file;
		this.usbFileData = null;
		this.currentFilePtr = 0;
		this.files.clear();
		this.doGetFileSystem = true;
		this.fileSystemGetThumbnail = getThumbnail;
	}
	private BluetoothSocket btSocket = null;
	/**
	 * Counts receive-loop iterations that found no input; it drives the status ping and the ping
	 * timeout.
	 */
	private int statusTimeout = 0;
	/**
	 * A caller sets this to 1. The output thread then sends GET_STATS and resets it, and the reply
	 * replaces stats.
	 */
	public int doGetStats = 0;
	public PrinterStats stats = null;
	/**
	 * When true at the end of a Bluetooth session, the socket is closed rather than kept for the
	 * next session.
	 */
	boolean forceCloseBTSocket = false;
	long firmwareUpdateStartTime = 0;
	int firmwareChecksum = FIRMWARE_MRVL_CHECKSUM;
	boolean waitingForHello = true;
	/**
	 * Connects, starts the output thread, loops on incoming packets, then cleans up. Any exception
	 * that escapes the loop ends the session, but the cleanup after the outer try still runs.
	 */
	public void run() {
		try{
			if(currentJob==null)
				return;
			readyforFileGet = false;
			if(currentJob.connectionType==P2PService.CONNECTION_TYPE_BT){
				Log.d("test","Getting BT Socket...");
				// Polls every 100 ms while BTHandler.isBusy() returns true before taking its
				// socket.
				while(BTHandler.isBusy()){
					Thread.sleep(100);					
				}
				btSocket = BTHandler.btHandler.getBluetoothSocket();
			}
			else if(currentJob.connectionType==P2PService.CONNECTION_TYPE_USB){
				// USB uses a local listener on port 56065. The accept thread is started before
				// AccessoryHandler.connectToServer, and join waits until clientSocket is settled.
				server = new ServerSocket(56065);
				server.setSoTimeout(5000);
				startServerThread();
				Thread.sleep(100);
				AccessoryHandler.connectToServer();
				serverThread.join();

			}
			else{
				if(currentJob.connectionType==P2PService.CONNECTION_TYPE_WIFI){
					P2PService.checkWiFiOverData();
					Thread.sleep(250);
				}			
				// Wi-Fi and other links connect out to port 56067 with a 5-second connect timeout.
				// Wi-Fi first calls checkWiFiOverData and waits 250 ms.
				clientSocket = new Socket();
				SocketAddress sockaddr = new InetSocketAddress(currentJob.address, 56067);
				clientSocket.connect(sockaddr,5000);
				clientSocket.setSoLinger(true, 0);
				clientSocket.setKeepAlive(true);
				clientSocket.setTcpNoDelay(true);
				clientSocket.setSoTimeout(5000);
			}
			
			
			if(currentJob.connectionType!=P2PService.CONNECTION_TYPE_BT){
				istream = clientSocket.getInputStream();
				ostream = clientSocket.getOutputStream();
			}
			else{
				istream = btSocket.getInputStream();
				ostream = btSocket.getOutputStream();				
			}
			// Size of the fixed packet header.
			final int bufLen = 8;

			byte [] buf = new byte[bufLen];
			readyReceived = false;
			waitingForHello = true;
			
			// The only writer to ostream during the session. Each iteration sleeps about 1 ms, so
			// the countdowns below are roughly milliseconds: timedGetFile 10000 is at least ten
			// seconds.
			outputThread = new Thread(){
				public void run(){
					try{
					while(true){
						if(stopThread)
							break;
						// ppvpCommandReady is checked first because this thread is the one that
						// drains the buffer; calling sendPPVPCommand with a packet pending would
						// spin here until the session stops.
						if(doGetStats==1&&!ppvpCommandReady){
							doGetStats = 0;
							sendPPVPCommand(PPVP_CMD_GET_STATS, 0,0,0,0,null);
						}else if(sendResume&&!ppvpCommandReady){
							sendResume = false;
							sendPPVPCommand(PPVP_CMD_RESUME_PRINT, 0,0,0,0,null);
						}
						if(ppvpCommandReady){
							if(currentJob.connectionType!=P2PService.CONNECTION_TYPE_BT){
								ostream.write(ppvpData);
								ostream.flush();
							}
							else{
								try{
									// Bluetooth packets go out in 2048-byte slices with a 1 ms
									// pause after each. A 5000-byte packet is sent as 2048, 2048
									// and 904 bytes. A failed slice marks the job as timed out and
									// stops the session.
									int currentOffset = 0;
									int len = 1024*2;
									while(currentOffset<ppvpData.length){
										int tempLen = len;
										if(currentOffset+len>=ppvpData.length)
											tempLen = ppvpData.length - currentOffset;
										try{
											ostream.write(ppvpData,currentOffset,tempLen);
											ostream.flush();
										}catch(Exception ex){
											currentJob.currentStatus = PPVP_CMD_TIMEOUT;
											forceCloseBTSocket = true;
											stopThread = true;
											ex.printStackTrace();
										}
										currentOffset+=tempLen;
										Thread.sleep(1);
									}
									ostream.flush();
								}
								catch(IOException ex){
									ex.printStackTrace();
									currentJob.currentStatus = PPVP_CMD_TIMEOUT;
									handler.sendEmptyMessage(0);
									stopThread = true;
									forceCloseBTSocket = true;
								}
								catch(Exception ex){
									ex.printStackTrace();
								}
							}
							// Cleared only after the write, so the next sendPPVPCommand waits
							// until this packet has left.
							ppvpCommandReady = false;
						}else if(doGetFileSystem&&readyforFileGet){
								try{
									if(file==null){
										// The path is sent as UTF-16LE with no terminator, and the
										// listing timer is armed to 4000.
										byte [] sendData = dir.getBytes("UTF-16LE");
										Log.d("test","Getting dir: " + sendData.length);
										sendPPVPCommand(PPVP_CMD_FS_DIR_OPEN, 0,0,0,sendData.length,sendData);
										timedGetDir = 4000;
									}else{
										String path = dir + "/" + file.filename;
										byte [] sendData = path.getBytes("UTF-16LE");
										// The receive buffer is three times the listed size.
										// Parameter 1 is 1 for a thumbnail request and 0 for the
										// full file.
										usbFileData = new byte[file.size*3];
										Log.d("test","Opening file (print controller) "+path+" ("+file.size+" bytes)");
										startTime = System.currentTimeMillis();
										if(!fileSystemGetThumbnail)
											sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN, 0,0,0,sendData.length,sendData);
										else
											sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN, 1,0,0,sendData.length,sendData);
										timedGetFile = 10000;
									}
									doGetFileSystem = false;
								}
								catch(Exception ex){
									ex.printStackTrace();
								}
						}
						// Fires once at 0 by posting message 2, and on Bluetooth it also forces
						// the session to stop. The decrement then leaves the timer at -1.
						// Completion handlers also set it to -1 to disarm it.
						if(timedGetFile>=0){
							if(timedGetFile==0){
								if(fileSystemHandler!=null)
									fileSystemHandler.sendEmptyMessage(2);
								if(currentJob.connectionType==P2PService.CONNECTION_TYPE_BT){
									forceStop();
								}
							}
							timedGetFile--;    
						}
						if(timedGetDir>=0){
							if(timedGetDir==0){
								if(fileSystemHandler!=null)
									fileSystemHandler.sendEmptyMessage(2);
							}
							timedGetDir--;    
						}
						if(receiveTimeOut>0){
							receiveTimeOut--;
							// Fires at 1 because the decrement comes first and 0 means disarmed:
							// starting from 10000, it fires after 9999 iterations with no packet.
							// During a firmware update, the job is reported as
							// FIRMWARE_UPDATE_STATUS with param1 2 through message 1 before the
							// link is dropped.
							if(receiveTimeOut==1){
								Log.d("test","RECEIVE TIMEOUT");
								if(updateFirmware){
									Log.d("test","Firmware update failed");								
									currentJob.currentStatus = PPVP_CMD_FIRMWARE_UPDATE_STATUS;
									currentJob.statusParam1 = 2;
									updateFirmware = false;
									handler.sendEmptyMessage(1);
									Thread.sleep(100);
									firmwareData = null;
									System.gc();
								}
								
								forceCloseBTSocket = true;
								forceStop();
							}
						}
						Thread.sleep(1);
					}
					// After the loop, Bluetooth sends DISCONNECT and writes ppvpData directly,
					// because this thread is the writer. With stopThread already set,
					// sendPPVPCommand does not wait.
					try{	if(currentJob.connectionType==P2PService.CONNECTION_TYPE_BT){
							ostream.flush();
							Log.d("test","Sending disconnect");
							sendPPVPCommand(PPVP_CMD_DISCONNECT, 1,0,0,0,null);
							ostream.write(ppvpData);
						}
					}catch(Exception ex){
					}
					
					ostream.flush();
					}catch(Exception ex){
						// A failed write ends the session, whose commands could no longer be sent.
						stopThread = true;
					}
				}
			};
			outputThread.start();

			// Waits one second before the first read. On Bluetooth, if the last session kept its
			// socket, a CONNECT is sent and HELLO is still awaited.
			Thread.sleep(1000);
			if(currentJob.connectionType==P2PService.CONNECTION_TYPE_BT){
				forceCloseBTSocket = false;
				if(sendBTConnectAgain){
					waitingForHello = true;
					sendPPVPCommand(PPVP_CMD_CONNECT,1,0,0,0,null);
				}
			}
			while(true){				
				if(stopThread)
					break;
				if(waitingForConfirmation){
					Thread.sleep(500);
					continue;
				}
				
				try
				{
					// Reads only when bytes are waiting, so idle iterations fall through to the
					// ping counter. Once a header starts, the loop reads until all 8 bytes are in.
					if(istream.available()>0){

						int available = 0;
						while(available<bufLen){
							available += istream.read(buf,available,bufLen-available);
						}
						int dataLen = 0;
						int readBytes = 0;
						// Got the header. Now read the data.
						dataLen = (toUnsigned(buf[4])<<24) | (toUnsigned(buf[5])<<16) | (toUnsigned(buf[6])<<8) | (toUnsigned(buf[7]));
						if(dataLen<0)
							dataLen = 0;
						byte [] data;
						if(dataLen>0){
							data = readPayload(dataLen);
							readBytes = data.length;
						}
						else{
							data = new byte[0];
						}
						// Any packet counts as a sign of life and resets all three idle counters.
						statusTimeout = 0;
						timeoutCount = 0;
						receiveTimeOut = 0;

						Log.d("test","Recv: " + buf[0] + ", " + buf[1] + ", " + buf[2] + ", " + buf[3] );
						// The header and payload are copied into currentJob before dispatch,
						// including packets that the HELLO gate below then drops.
						currentJob.currentStatus = buf[0];
						currentJob.statusParam1 = buf[1];
						currentJob.statusParam2 = buf[2];
						currentJob.statusParam3 = buf[3];
						currentJob.currentData = data;
						if(waitingForHello){
							// Don't process any messages unless hello was received
							if(buf[0]!=PPVP_CMD_HELLO &&buf[0]!=PPVP_CMD_CONNECT){
								Log.d("test","NOT HELLO");
								continue;
							}
						}
						// check command ID and decide on next course of command.
						switch(buf[0]){
						// byte 1 is the major version, byte 2 the minor version and byte 3 the
						// printer type.
						case PPVP_CMD_HELLO:
						{
							// Handshake.
							waitingForHello = false;
							Log.d("test","Firmware type and version: " + buf[3] + ", " + buf[1] + ", "+ buf[2] + "("+ FIRMWARE_MINOR_VERSION_MRVL +","+ FIRMWARE_MINOR_VERSION_MRVL +")");
							printerType = buf[3];
							actualPrinterType = printerType;
							firmwareMajorVersion = buf[1];
							firmwareMinorVersion = buf[2];
							connectedPrinterType = printerType;

							// Types above 50 are remapped: raw 52 becomes (52-50)*10+2 = 22 and
							// raw 53 becomes 32.
							if(connectedPrinterType>50){
								connectedPrinterType = (connectedPrinterType - 50)*10 + 2;
								printerType = (byte) connectedPrinterType;
							}
							Constants.setPrinterType(connectedPrinterType);
							// A minor version up to 9 counts as tenths and a larger one as
							// hundredths, so 1.3 stays 1.3 and 5 with 12 gives 5.12.
							float printerVersion = firmwareMajorVersion+firmwareMinorVersion/10.0f;
							if(firmwareMinorVersion>9){
								printerVersion = firmwareMajorVersion+firmwareMinorVersion/100.0f;
							}
							if(P2PService.printerType==0){
								// Check the firmware version here and see if the smartphone has the most recent one
								if(!ignoreFirmware){
									
									// Branch order matters: types above 50 first, then the exact
									// types 24, 31 and 42, then the ranges that contain them. In
									// each branch, newer bundled firmware sets extraInfo to "(old
									// -> new)", selects the checksum, posts message 2 and pauses
									// reading.
									if(buf[3]>50){
										float currentVersion = FIRMWARE_MAJOR_VERSION_ROCKCHIP+FIRMWARE_MINOR_VERSION_ROCKCHIP/10.0f;
										if(FIRMWARE_MINOR_VERSION_ROCKCHIP>9){
											currentVersion = FIRMWARE_MAJOR_VERSION_ROCKCHIP+FIRMWARE_MINOR_VERSION_ROCKCHIP/100.0f;
										}
										Log.d("test","Firmware comparison: " + currentVersion + ", " + printerVersion);
										if(currentVersion>printerVersion){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_ROCKCHIP+"."+FIRMWARE_MINOR_VERSION_ROCKCHIP+")";
											firmwareChecksum = FIRMWARE_ROCKCHIP_CHECKSUM_COMMON;
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}
									else if(buf[3]==24)
									{
										float currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_COMMON+FIRMWARE_MINOR_VERSION_MRVL_COMMON/10.0f;
										if(FIRMWARE_MINOR_VERSION_MRVL_COMMON>9){
											currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_COMMON+FIRMWARE_MINOR_VERSION_MRVL_COMMON/100.0f;
										}
										Log.d("test","Firmware comparison: " + currentVersion + ", " + printerVersion);
										if(currentVersion>printerVersion){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL_COMMON+"."+FIRMWARE_MINOR_VERSION_MRVL_COMMON+")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_COMMON;
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}
									else if(buf[3]==31)
									{
										float currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_3_COMMON+FIRMWARE_MINOR_VERSION_MRVL_3_COMMON/10.0f;
										if(FIRMWARE_MINOR_VERSION_MRVL_COMMON>9){
											currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_3_COMMON+FIRMWARE_MINOR_VERSION_MRVL_3_COMMON/100.0f;
										}
										Log.d("test","Firmware comparison: " + currentVersion + ", " + printerVersion);
										if(currentVersion>printerVersion){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL_3_COMMON+"."+FIRMWARE_MINOR_VERSION_MRVL_3_COMMON+")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_3_COMMON;
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}
									else if(buf[3]==42)
									{
										float currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_4_COMMON+FIRMWARE_MINOR_VERSION_MRVL_4_COMMON/10.0f;
										if(FIRMWARE_MINOR_VERSION_MRVL_COMMON>9){
											currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_4_COMMON+FIRMWARE_MINOR_VERSION_MRVL_4_COMMON/100.0f;
										}
										Log.d("test","Firmware comparison: " + currentVersion + ", " + printerVersion);
										if(currentVersion>printerVersion){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL_4_COMMON+"."+FIRMWARE_MINOR_VERSION_MRVL_4_COMMON+")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_4_COMMON;
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}else 
									if(buf[3]>=22&&buf[3]<30)
									{
										float currentVersion = FIRMWARE_MAJOR_VERSION_MRVL+FIRMWARE_MINOR_VERSION_MRVL/10.0f;
										if(FIRMWARE_MINOR_VERSION_MRVL>9){
											currentVersion = FIRMWARE_MAJOR_VERSION_MRVL+FIRMWARE_MINOR_VERSION_MRVL/100.0f;
										}
										Log.d("test","Firmware comparison: " + currentVersion + ", " + printerVersion);
										if(currentVersion>printerVersion){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL+"."+FIRMWARE_MINOR_VERSION_MRVL+")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM;
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}
									else if(buf[3]>=30&&buf[3]<40)
									{
										float currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_3+FIRMWARE_MINOR_VERSION_MRVL_3/10.0f;
										if(FIRMWARE_MINOR_VERSION_MRVL_3>9){
											currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_3+FIRMWARE_MINOR_VERSION_MRVL_3/100.0f;
										}
										Log.d("test","Firmware comparison: " + currentVersion + ", " + printerVersion);
										if(currentVersion>printerVersion){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL_3+"."+FIRMWARE_MINOR_VERSION_MRVL_3+")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_3;
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}else if(buf[3]>=40&&buf[3]<50)
									{
										float currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_4+FIRMWARE_MINOR_VERSION_MRVL_4/10.0f;
										if(FIRMWARE_MINOR_VERSION_MRVL_4>9){
											currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_4+FIRMWARE_MINOR_VERSION_MRVL_4/100.0f;
										}
										Log.d("test","Firmware comparison: " + currentVersion + ", " + printerVersion);
										if(currentVersion>printerVersion){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL_4+"."+FIRMWARE_MINOR_VERSION_MRVL_4+")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_4;
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}else if(buf[3]==21){
										float currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_450+FIRMWARE_MINOR_VERSION_MRVL_450/10.0f;
										if(FIRMWARE_MINOR_VERSION_MRVL_450>9){
											currentVersion = FIRMWARE_MAJOR_VERSION_MRVL_450+FIRMWARE_MINOR_VERSION_MRVL_450/100.0f;
										}
										Log.d("test","Firmware comparison: " + currentVersion + ", " + printerVersion);
										if(currentVersion>printerVersion){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL_450+"."+FIRMWARE_MINOR_VERSION_MRVL_450+")";
											firmwareChecksum = FIRMWARE_MRVL_CHECKSUM_450;
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}
								}
							}else
							if(buf[3] == P2PService.printerType){
								// Integer comparison against the bundled 1.3: the printer counts
								// as older if its major version is lower, or its major version is
								// not higher and its minor version is lower. So 1.2 and 0.5 are
								// older, and 2.0 is not.
								if(!ignoreFirmware&&(buf[1]<FIRMWARE_MAJOR_VERSION_MRVL||(buf[1]<=FIRMWARE_MAJOR_VERSION_MRVL&&buf[2]<FIRMWARE_MINOR_VERSION_MRVL))){
									Log.d("test","Old firmware found!");
									firmwareChecksum = FIRMWARE_MRVL_CHECKSUM;
									currentJob.extraInfo = "("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL+"."+FIRMWARE_MINOR_VERSION_MRVL+")";
									// Old firmware
									handler.sendEmptyMessage(2);
									waitingForConfirmation = true;
								}									
							}	
							// Decode the extra hello data if present.
							try{
								Log.d("test",":: " + data[0] + ":" + data[1] + ":" + data[2]);
								if(data[0]==1){
									cameraAvailable = true;
								}
								else{
									cameraAvailable = false;
								}
							}
							catch(Exception ex){
							}
							
							try{
								// Big-endian with a signed high byte: 01 F4 gives 500.
								batteryLevel = (data[1]<<8) + (data[2]&0xFF);
								Log.d("test", "Battery level: " + batteryLevel);
							}
							catch(Exception ex){
							}
							try{
								subModel = data[3];
								Log.d("test", "Submodel: " + subModel);
							}
							catch(Exception ex){
								subModel = 0;
							}

							try{
								btName = "";
								for(int a=4;a<data.length;a++){
									if(data[a]==0)
										break;
									btName += (char) data[a];
								}
								Log.d("test", "BT Name: " + btName);
							}
							catch(Exception ex){
							}

							// Answers the handshake with a HELLO of its own, then posts message 0.
							sendPPVPCommand(PPVP_CMD_HELLO,1,0x25,0,0,null);
							handler.sendEmptyMessage(0);
							break;
						}
						case PPVP_CMD_CONNECT:
							sendPPVPCommand(PPVP_CMD_CONNECT,1,0,0,0,null);
							break;
						// byte 1 names the command being acknowledged. A NEW_PRINT ack is answered
						// with READY_TO_SEND, echoing byte 3, and then reaches the final post as
						// well, so message 0 is sent twice.
						case PPVP_CMD_ACK: 
							if(buf[1] == PPVP_CMD_NEW_PRINT){					
								sendPPVPCommand(PPVP_CMD_READY_TO_SEND,buf[3],0,0,0,null);
								handler.sendEmptyMessage(0);
							}
							// An ack to FS_DIR_OPEN is handled as a failure; the listing itself
							// arrives as FS_DIR_GET packets.
							if(buf[1]==PPVP_CMD_FS_DIR_OPEN){
								Log.d("test","Failed to open dir: " + buf[2]);
								timedGetDir = -1;
								if(fileSystemHandler!=null)
									fileSystemHandler.sendEmptyMessage(2);
								break;
							}
							// byte 2 set to 0 means the file opened, and the first chunk is pulled
							// at once. Anything else disarms the timer and posts message 2.
							if(buf[1]==PPVP_CMD_FS_FILE_OPEN){
								if(buf[2]==0){
									sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0,0,0,0,null);
								}else{
									Log.d("test","Failed to open file: " + buf[2]);
									timedGetFile = -1;
									if(fileSystemHandler!=null)
										fileSystemHandler.sendEmptyMessage(2);
								}
								break;
							}
							handler.sendEmptyMessage(0);							
							break;
						case PPVP_CMD_STATUS:
							// Enables file-system requests. When fileData is set and the session
							// is not in file-system mode, it starts the print or the firmware
							// transfer.
							if(buf[1] == PPVP_STATE_WAITING_FOR_JOB){
								readyReceived = true;
								readyforFileGet = true;
								if(fileData!=null&&!fileSystemMode){
									// Only USB connections to a printer whose type matches
									// P2PService.printerType re-check the firmware here, and only
									// when no update is chosen or pending.
									if(currentJob.connectionType==P2PService.CONNECTION_TYPE_USB &&printerType==P2PService.printerType&&!ignoreFirmware&&!updateFirmware){
										// Check if firmware update is needed.
										Log.d("test","Checking firmware, " + firmwareMajorVersion +"." + firmwareMinorVersion  + " with " + FIRMWARE_MAJOR_VERSION_MRVL +"." + FIRMWARE_MINOR_VERSION_MRVL);
										if((firmwareMajorVersion<FIRMWARE_MAJOR_VERSION_MRVL||(firmwareMajorVersion<=FIRMWARE_MAJOR_VERSION_MRVL&&firmwareMinorVersion<FIRMWARE_MINOR_VERSION_MRVL))){
											Log.d("test","Old firmware found!");
											currentJob.extraInfo = "("+firmwareMajorVersion+"."+firmwareMinorVersion+" -> "+FIRMWARE_MAJOR_VERSION_MRVL+"."+FIRMWARE_MINOR_VERSION_MRVL+")";
											// Old firmware
											handler.sendEmptyMessage(2);
											waitingForConfirmation = true;
										}
									}
									// The first four payload bytes are the total length: 300000
									// bytes gives 00 04 93 E0. NEW_PRINT sends all 12 bytes, while
									// the firmware request sends only these four.
									if(!waitingForConfirmation){
										byte [] tempData = fileData;
										if(updateFirmware){
											tempData = firmwareData;
										}
										currentJob.dataTotalSize = tempData.length;
										byte [] sendData = new byte[12];
										sendData[0] = (byte) (tempData.length >> 24);
										sendData[1] = (byte) (tempData.length >> 16);
										sendData[2] = (byte) (tempData.length >> 8);
										sendData[3] = (byte) (tempData.length);


										if(!updateFirmware){
											// regular file sending!
											// If wifi only mode send it as such

											if(wifiOnly){		
												Log.d("test", fileData.length + "......" + fileData[0] + ", " + fileData[1] + "," + fileData[2]);
												sendPPVPCommand((byte) 0x41, 0,0,0,fileData.length,fileData);
											}
											else{
												if(panoramaMode!=0){
													sendData = new byte[12];
													sendData[0] = (byte) (panoramaSize1 >> 24);
													sendData[1] = (byte) (panoramaSize1 >> 16);
													sendData[2] = (byte) (panoramaSize1 >> 8);
													sendData[3] = (byte) (panoramaSize1);
													sendData[4] = (byte) (panoramaSize2 >> 24);
													sendData[5] = (byte) (panoramaSize2 >> 16);
													sendData[6] = (byte) (panoramaSize2 >> 8);
													sendData[7] = (byte) (panoramaSize2);
													sendData[8] = (byte) (panoramaSize3 >> 24);
													sendData[9] = (byte) (panoramaSize3 >> 16);
													sendData[10] = (byte) (panoramaSize3 >> 8);
													sendData[11] = (byte) (panoramaSize3);										
												}
												// NEW_PRINT carries the copy count, the panorama
												// mode and 1 or 0 for ID-photo mode in its three
												// parameter bytes.
												if(idphotoMode){
													sendPPVPCommand(PPVP_CMD_NEW_PRINT, currentJob.numCopies,panoramaMode,1,sendData.length,sendData);
												}else{
													sendPPVPCommand(PPVP_CMD_NEW_PRINT, currentJob.numCopies,panoramaMode,0,sendData.length,sendData);
												}
											}
										}
										else{										
											// Sent once, because ignoreFirmware is consumed. The
											// checksum is split into a high byte and a low byte,
											// so 0x2FC7 goes out as 0x2F and 0xC7.
											if(ignoreFirmware){
												Log.d("test","Requesting firmware update:" + ignoreFirmware + " " + waitingForConfirmation + " " + updateFirmware );
												ignoreFirmware = false;
												byte checksum1 = (byte) (firmwareChecksum>>8);
												byte checksum2 = (byte) (firmwareChecksum);
												sendPPVPCommand(PPVP_CMD_REQUEST_FIRMWARE_UPDATE, checksum1,checksum2,0,4,sendData);
											}

										}
									}
								}
							}
							else if(buf[1] == PPVP_STATE_PRINT_SUCCESS){											
								// Acknowledges success, waits one second and ends the session.
								// Nothing is done unless WAITING_FOR_JOB was seen first.
								if(readyReceived){
									sendPPVPCommand(PPVP_CMD_ACK, 0,0,0,0,null);
									Thread.sleep(1000);
									Log.d("test","PPVP_STATE_PRINT_SUCCESS received!");
									stopThread = true;
								}
							}
							else if(buf[1]==PPVP_STATE_PRINTING){
								// The PRINTING payload holds bytes 0–3 paperValue, byte 4 the
								// calculated count, byte 5 the counted count and an optional byte
								// 6 cartridge type.
								if(dataLen>0){
									currentJob.numCopiesPrinted = buf[2];
									currentJob.paperCountCounted = data[5];
									currentJob.paperCountCalculated = data[4];
									currentJob.paperValue = toInt(data, 0);

									try{
										currentJob.cartridgeType = data[6];
									}
									catch(Exception ex){
									}
								}
							}
							handler.sendEmptyMessage(0);
							break;	
						// The payload holds the offset and length as big-endian ints. The bounds
						// test compares offset with size minus len, so the sum cannot overflow.
						// With 1000 bytes, offset 900 and len 200 are ignored since 900 > 800. The
						// reply echoes bytes 1 and 2 and re-arms receiveTimeOut.
						case PPVP_CMD_REQUEST_PARTIAL_DATA:
						case PPVP_CMD_GET_FIRMWARE_CHUNK:
							try{
								int offset = toInt(data, 0);
								int len = toInt(data,4);
								byte [] tempData = fileData;
								if(updateFirmware){
									tempData = firmwareData;									
								}
								if(offset<0||len<0||offset>tempData.length-len)
									break;
								byte [] d = new byte[len];
								for(int a=0;a<len;a++)
									d[a] = tempData[a + offset];
								
								byte cmd = PPVP_CMD_SEND_PARTIAL_DATA;
								if(updateFirmware){
									cmd = PPVP_CMD_SEND_FIRMWARE_CHUNK;
									if(currentJob.connectionType==P2PService.CONNECTION_TYPE_BT){	
										// Pause after every ~100KB of firmware sent over Bluetooth.
										firmwareSendSleepCount+=len;
										// Pauses 500 ms once more than 102400 firmware bytes have
										// gone out since the last pause, then starts counting
										// again.
										if(firmwareSendSleepCount>1024*100){
											Log.d("test","Firmware sent " + firmwareSendSleepCount + "bytes");
											try{
												Thread.sleep(500);
											}
											catch(Exception ex){

											}
											firmwareSendSleepCount = 0;
										}									
									}
								}
								sendPPVPCommand(cmd,buf[1],buf[2],0,len,d);
								currentJob.dataTransferred = offset + len;
								handler.sendEmptyMessage(0);
								// If the timer doesn't reset before this time, then we have timed out.
								receiveTimeOut = 10000;
							}
							catch(Exception ex){
							}
							break;
						case PPVP_CMD_CANCEL_PRINT: // Just letting the user know that the print is being cancelled
							handler.sendEmptyMessage(0);
							break;
						case PPVP_CMD_RESET_PRINTER:
							break;
						case PPVP_CMD_PREHEATING:
							// Posts message 0 only when byte 1 is greater than byte 2, compared as
							// signed values.
							if(buf[1]>buf[2]){
								handler.sendEmptyMessage(0);
							}
							break;
						case PPVP_CMD_FS_DIR_GET:// Dir listing return
						{
							// Each entry has a 2-byte big-endian name length in bytes, the
							// UTF-16LE name, a 4-byte size, a 2-byte date, a 2-byte time and 1
							// attribute byte. A 10-byte name gives a 21-byte entry. Entries with
							// attribute bits 2, 4 or 8 set are dropped. The rest are kept if bit
							// 16 is set or the name ends in jpg or jpeg, in any case.
							int pos = 0;							
							while(pos<dataLen){	   		
								CalravioFile file = new CalravioFile();
								int nameLength = toUnsigned(data[pos])*256 + toUnsigned(data[pos+1]);
								pos+=2;
								
								String fname = "< file>";
								try{
									fname = new String(data, pos, nameLength,"UTF-16LE");
								}
								catch(Exception ex){
									Log.d("test","Unable to get file name: " + pos + ", " + nameLength + ", " + data[0] + ", " + data[1]);
									ex.printStackTrace();
								}
								pos+=nameLength;

								file.filename = fname;
								file.size = (toUnsigned(data[pos])<<24) | (toUnsigned(data[pos+1])<<16) | (toUnsigned(data[pos+2])<<8) | (toUnsigned(data[pos+3]));
								pos+=4;
								file.date = (toUnsigned(data[pos])<<8) | (toUnsigned(data[pos+1]));
								pos+=2;
								file.time = (toUnsigned(data[pos])<<8) | (toUnsigned(data[pos+1]));
								pos+=2;								

								file.attributes = data[pos++];
								if( (file.attributes&2)==2||(file.attributes&4)==4||(file.attributes&8)==8){
									// Don't add system files
								}
								else if((file.attributes&16)==16||file.filename.toLowerCase().endsWith("jpg")||file.filename.toLowerCase().endsWith("jpeg"))
									files.add(file);

								Log.d("test","Entry: " + nameLength + ": " + file.filename + "," + file.size + "," + file.date + "," + file.time + "," + file.attributes);
							}
							// A non-empty page asks for the next one, and an empty page ends the
							// listing with message 1.
							if(dataLen!=0)
								sendPPVPCommand(PPVP_CMD_FS_DIR_GET, 0,0,0,0,null);
							else if(fileSystemHandler!=null)
								fileSystemHandler.sendEmptyMessage(1);
							timedGetDir = -1;
							break;
						}
						case PPVP_CMD_FS_FILE_SEND_PARTIAL:// File get command
							// Re-armed on every chunk, so only a stall longer than the countdown
							// times out.
							timedGetFile = 10000;
							
							// Each chunk is appended at currentFilePtr and the next one requested.
							// If usbFileData is null, the chunk is dropped and nothing more is
							// requested. An empty chunk ends the transfer with message 1, or 5 for
							// a thumbnail.
							if(dataLen!=0){
								if(usbFileData!=null){
									System.arraycopy(data, 0, usbFileData, currentFilePtr, dataLen);		
									currentFilePtr += dataLen;
									Log.d("test","Received " + dataLen + " bytes. Total: " + currentFilePtr);
									sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0,0,0,0,null);
								}
							}
							else{
								Log.d("test","File transfer time: " + (System.currentTimeMillis()-startTime) + "ms");
								timedGetFile = -1;
								if(fileSystemHandler!=null){
									if(!fileSystemGetThumbnail)
										fileSystemHandler.sendEmptyMessage(1);
									else
										fileSystemHandler.sendEmptyMessage(5);
								}
							}
							break;
						case PPVP_CMD_FS_ERROR: // Error in communication
							break;
						case PPVP_CMD_FIRMWARE_UPDATE_STATUS:								
							// byte 1 set to 0 marks the start. A "finished" report within 5
							// seconds of that start is turned into failure code 2. Any value other
							// than 0 or 1 just posts message 0.
							if(buf[1]==0){
								firmwareUpdateStartTime = System.currentTimeMillis();
							}
							else if(buf[1]==1){
								// Firmware update finished
								if(System.currentTimeMillis() - firmwareUpdateStartTime<5000){
									Log.d("test","Firmware update failed");								
									buf[1] = 2;
									currentJob.statusParam1 = 2;
									Thread.sleep(100);
								}

								// A failed update stays marked, so it ends below as one whose connection was lost.
								updateFirmware = buf[1]==2;
								handler.sendEmptyMessage(1);
								firmwareData = null;
								System.gc();
								PickitApplication.showUpgradeSuccess = !updateFirmware;
								AccessoryHandler.close();
								stopThread = true;
								forceCloseBTSocket = true;
							}
							else
								handler.sendEmptyMessage(0);
							break;
							
						case PPVP_CMD_CHARGING_STATUS:
							break;
							
						case PPVP_CMD_EASY_PRINT_PRESSED:
							Log.d("test","Easy print button presss event!");
							DeviceButtonListener.notifyEasyButtonPressed();
							break;
						// Both settings replies end the session after posting message 0.
						case PPVP_CMD_SETTINGS_ACK:
							handler.sendEmptyMessage(0);
							stopThread = true;
							break;
						case PPVP_CMD_SETTINGS_ACK_FAILED:
							handler.sendEmptyMessage(0);
							stopThread = true;
							break;
						case PPVP_CMD_DISCONNECT:
							Log.d("test","Disconnect received");
							Thread.sleep(1000);
							stopThread = true;
							forceCloseBTSocket = true;
							break;
						case PPVP_CMD_GET_STATS:
							// The layout is one OOBE byte followed by thirteen 4-byte big-endian
							// fields, 53 bytes in all. A shorter payload leaves the remaining
							// fields at their defaults.
							stats = new PrinterStats();
							int loc = 0;
							try{
								stats.OOBE = data[loc++];
								stats.manufactureDate = toLong(data, loc);
								loc+=4;
								stats.serialNumber = toLong(data, loc);
								loc+=4;
								stats.pagesPrinted = toLong(data, loc);
								loc+=4;
								stats.pagesRemaining = toLong(data, loc);
								loc+=4;
								stats.batteryChargeCount = toLong(data, loc);
								loc+=4;
								stats.batteryChargedToFullCount = toLong(data, loc);
								loc+=4;
								stats.hardwareErrorOutOfRibbonCount = toLong(data, loc);
								loc+=4;
								stats.hardwareErrorPickupCount = toLong(data, loc);
								loc+=4;
								stats.hardwareErrorJamCount = toLong(data, loc);
								loc+=4;
								stats.hardwareErrorBatteryCount = toLong(data, loc);
								loc+=4;
								stats.hardwareErrorPaperTrayNotClearCount = toLong(data, loc);
								loc+=4;
								stats.hardwareErrorPaperSensorUnexpectedCount = toLong(data, loc);
								loc+=4;
								stats.dataErrorCount = toLong(data, loc);
								loc+=4;
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
							break;
						}
					}
					else{
						statusTimeout++;						
						// During a firmware update, idle time is not counted against the link.
						// Otherwise status is requested at 5000 idle iterations, and after 10000
						// the job is marked TIMEOUT and the session ends.
						if(!updateFirmware){
							if(statusTimeout==5000){
								// We don't know when data will reach us, so request status.
								sendPPVPCommand(PPVP_CMD_REQUEST_STATUS,0,0,0,0,null);
							}
							else if(statusTimeout>10000){
								
								Log.d("test","Ping timeout");
								currentJob.currentStatus = PPVP_CMD_TIMEOUT;
								handler.sendEmptyMessage(0);
								try{
									BTHandler.getBtHandler(context).closeSocket();
								}catch(Exception ex){}
								stopThread = true;
								forceCloseBTSocket = true;
							}
						}
					}
						
					Thread.sleep(1);
				} 
				catch (SocketTimeoutException s) 
				{ 
					// Only socket reads time out, after 5 seconds. timeoutCount is reset only by
					// an arriving packet. While updating or waiting for confirmation the session
					// ends after 31 timeouts; otherwise it requests status for the first three and
					// ends on the fourth.
					if(ignoreTimeout)
						continue;
					timeoutCount++;
					// Request status from time to time. Once every 5 seconds is okay
					if(updateFirmware||waitingForConfirmation){ // Don't request status updates while updating firmware or waiting for confirmation.
												
						if(timeoutCount>30){
							stopThread = true;
						}
						continue;
					}
					Log.d("test","TIMEOUT " + timeoutCount);
					if(timeoutCount>3){
						stopThread = true;
					}
					else{
						Log.d("test","Rquesting status : " + timeoutCount);
						sendPPVPCommand(PPVP_CMD_REQUEST_STATUS,0,0,0,0,null);
						Thread.sleep(1);
					}
				} 
			}
		}catch(Exception ex){
			stopThread = true;
			ex.printStackTrace();
		}
		// Close streams and socket inside this class itself
		if(timedGetFile>=0||timedGetDir>=0){
			if(fileSystemHandler!=null)
				fileSystemHandler.sendEmptyMessage(3);
		}
		// updateFirmware is still true here only when the update failed or was cut off, so the
		// jobs are purged and the failure flag is set.
		if(updateFirmware){
			PrintService.updateFinished();
			PrintService.purgeAllJobs();
			PickitApplication.showUpgradeFail = true;
		}
		readyforFileGet = false;
		Log.d("test","Joining output thread");
		// Set again so the output thread leaves its loop before the join.
		stopThread=true;
		try{
			outputThread.join();
		}
		catch(Exception ex){

		}
		try{

			if(currentJob.connectionType==P2PService.CONNECTION_TYPE_BT){
				// We close the Bluetooth socket - not the client socket

			}
			else{
				try{
					ostream.close();
				}
				catch(Exception ex){}
				try{
					istream.close();
				}catch(Exception ex){}
			}
		}
		catch(Exception ex){}
		sendBTConnectAgain = false;
		try{
			if(currentJob.connectionType==P2PService.CONNECTION_TYPE_BT){
				// We close the Bluetooth socket - not the client socket
				try{
					// The Bluetooth socket is closed when forced, or when the fix flag is on and
					// the firmware is older than 14.3 (14.2 or 13.9, for example). Otherwise it is
					// kept and the next session sends CONNECT.
					if(forceCloseBTSocket||(minishotOldFirmwareFix&&(firmwareMajorVersion<14||(firmwareMajorVersion==14&&firmwareMinorVersion<3)))){
						BTHandler.getBtHandler(context).closeSocket();
					}
					else{
						sendBTConnectAgain = true;
					}
				}
				catch(Exception ex){}
			}
			else{
				try{
					clientSocket.close();
				}
				catch(Exception ex){}
			}
		}
		catch(Exception ex){}
		if(P2PService.useAccessoryMode&&AccessoryHandler.running())
			AccessoryHandler.close();
		try{
			Thread.sleep(1000);
		}
		catch(Exception ex){}
		try{
			if(currentJob.connectionType==P2PService.CONNECTION_TYPE_WIFI){
				P2PService.resetWifiOverData();
			}
		}
		catch(Exception ex){}
		Log.d("test","PRINT CONTROLLER DONE");
		// This final message 0 comes after all cleanup.
		handler.sendEmptyMessage(0);
	}
	/**
	 * Consecutive socket read timeouts; only an arriving packet resets it.
	 */
	int timeoutCount = 0;

	/**
	 * Reads exactly length bytes in slices of at most 8192. A 20000-byte payload needs at least
	 * three reads, though any read may return fewer bytes. End of stream throws, and the outer
	 * catch then ends the session.
	 */
	private byte[] readPayload(int length) throws IOException {
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte [] chunk = new byte[chunkSize];
		int remaining = length;
		while(remaining>0){
			int n = istream.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n<0)
				throw new IOException("Connection closed");
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
