/*
 * Runs one session with a printer over TCP that either lists a directory or downloads one file
 * into memory. run opens the link, then starts an output thread and reads frames in a loop. In
 * accessory mode it accepts on a local server socket and asks AccessoryHandler to connect;
 * otherwise it connects out to the given address. Each frame has an 8-byte header (command, three
 * argument bytes, big-endian payload length) followed by the payload. sendPPVPCommand hands one
 * frame at a time to the output thread through ppvpData and ppvpCommandReady. Each reply triggers
 * the next request until the listing or file is complete, and outcome codes are posted to the
 * handler.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.os.Handler;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Started once as a thread. The constructor without a file leaves file null, which selects
 * directory listing; the one with a file selects download.
 */
public class FileSystemService extends Thread {

	/**
	 * Command codes go in byte 0 of the header. An ACK carries the answered command in byte 1 and
	 * a result in byte 2, and 0 is the only result treated as success.
	 */
	public final static byte PPVP_CMD_HELLO = 0x02;
	public final static byte PPVP_CMD_STATUS = 0x04;
	public final static byte PPVP_CMD_FS_DIR_OPEN = 0x51;
	public final static byte PPVP_CMD_FS_FILE_OPEN = 0x53;
	public final static byte PPVP_CMD_FS_DIR_GET = 0x52;
	public final static byte PPVP_CMD_FS_FILE_SEND_PARTIAL = 0x54;
	public final static byte PPVP_CMD_FS_ERROR = 0x55;

	public final static byte PPVP_CMD_ACK = 0x01;
	public final static byte PPVP_STATE_WAITING_FOR_JOB = 0x01;

	/**
	 * Appended across successive DIR_GET pages with entries that pass the filter; it is not
	 * cleared by this class.
	 */
	public List<CalravioFile> files = new ArrayList<CalravioFile>();
	
	/**
	 * Allocated at file.size when the file open is sent; each partial payload is copied in at
	 * currentFilePtr.
	 */
	public byte fileData[] = null;
	/**
	 * In download mode the requested path is dir + "/" + filename, so "0:" and "A.JPG" give
	 * "0:/A.JPG".
	 */
	String dir = "0:";
	CalravioFile file = null;
	/**
	 * Bytes of the file received so far, and the write offset for the next chunk.
	 */
	int currentFilePtr = 0;
	
	InetAddress address;
	
	InputStream istream;
	OutputStream ostream;
	
	/**
	 * One complete outgoing frame: the header plus the payload.
	 */
	byte ppvpData[];
	// Shared by the reader and output threads; the frame is handed over through the ready flag.
	volatile boolean ppvpCommandReady = false;
	volatile boolean stopThread = false;
	private Socket clientSocket = null;
	ServerSocket server = null;
	
	Handler handler;
	Thread outputThread;
	Thread serverThread;
	
	public FileSystemService(InetAddress address,String dir,Handler handler) {
		this.address = address;
		this.handler = handler;
		this.dir = dir;
	}

	public FileSystemService(InetAddress address,String dir,CalravioFile file,Handler handler) {
		this.address = address;
		this.handler = handler;
		this.dir = dir;
		this.file = file;
	}	
	
	/**
	 * The server socket has a 1-second timeout, so each failed accept throws and is ignored,
	 * giving about 30 seconds of attempts. If nothing connects, clientSocket stays null and run
	 * fails when it asks for the streams.
	 */
	private void startServerThread()
	{
		serverThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				try {
					int i = 30;
					clientSocket=null;
					while(i>0) {
						i--;
						try {
							clientSocket = server.accept();
							// A zero linger time makes close reset the connection at once,
							// discarding unsent data.
							clientSocket.setSoLinger(true, 0);
							clientSocket.setKeepAlive(true);
							clientSocket.setTcpNoDelay(true);
							// With a 1-second read timeout, one second of silence from the peer
							// ends the session with message 3.
							clientSocket.setSoTimeout(1000);
							if(clientSocket != null) break;
						} catch (Exception e) {
						}						
					}
					server.close();
					
			 } catch (Exception e) {
				 clientSocket = null;
			 } catch (Error err) {
				 clientSocket = null;
		 	}
	  	 } 
		});
		
		serverThread.start();
	}
	
	/**
	 * Callable from another thread: the closes make a blocked read in run throw, so run reaches
	 * its cleanup.
	 */
	public void forceStop() {
		stopThread = true;
		try {
			ostream.close();
		} catch (Exception e) {}
		try	{
			istream.close();
		} catch (Exception e) {}
		try	{
			clientSocket.close();
		} catch (Exception e) {} 	
	}
	
	/**
	 * One decoded directory entry; date and time stay as raw 16-bit values.
	 */
	public class CalravioFile {
		public String filename;
		public int size;
		public int date;
		public int time;
		public byte attributes;

		public String toString() {
			return filename;
		}

	}
	
	/**
	 * Masks to 0..255 so shifts don't sign-extend; byte -1 gives 255.
	 */
	int toUnsigned(byte in)
	{
		return (in&0xff);
	}
	
	/**
	 * Keeps only the low byte of each argument, so 0x125 becomes 0x25.
	 */
	void sendPPVPCommand(byte command,int arg0,int arg1,int arg2,int dataSize,byte data[])
	{
		sendPPVPCommand(command,(byte)arg0,(byte)arg1,(byte)arg2,dataSize,data);
	}
	
	void sendPPVPCommand(byte command,byte arg0,byte arg1,byte arg2,int dataSize,byte data[])
	{
		// Waits until the output thread has written the previous frame, so that frame isn't
		// overwritten before it is sent.
		while(ppvpCommandReady) {
			try	{
				Thread.sleep(1);
			} catch (Exception e) {}			
		} 
		ppvpData = new byte[8+dataSize];

		ppvpData[0] = command;
		ppvpData[1] = arg0;
		ppvpData[2] = arg1;
		ppvpData[3] = arg2;
		
		// Big-endian length: 300 gives 0, 0, 1, 44. With null data the payload is dataSize zero
		// bytes.
		ppvpData[4] = (byte)(dataSize>>24);
		ppvpData[5] = (byte)(dataSize>>16);
		ppvpData[6] = (byte)(dataSize>>8);
		ppvpData[7] = (byte)(dataSize);		

		if(data != null) {
			for(int i = 0;i < dataSize;i++) {
				ppvpData[i+8] = data[i]; 
			}
		} 
		
		// Set last, so the output thread never sees a partly filled frame.
		ppvpCommandReady = true;
	}
	
	public void run() 
	{
		// Reset when the file open is sent, so the logged time covers only the transfer.
		long start = System.currentTimeMillis(); 
		try
		{			
			Log.d("test", "FileSystemService thread run, accessory status: "+AccessoryHandler.running());
			
			// In accessory mode the join waits for the accept loop to finish, which sets
			// clientSocket.
			if(AccessoryHandler.running()) {
				Thread.sleep(100);
				server = new ServerSocket(56065);
				server.setSoTimeout(1000);
				startServerThread();
				Thread.sleep(100);
				AccessoryHandler.connectToServer();
				serverThread.join();				
			} else {
				clientSocket = new Socket();
				SocketAddress sockaddr = new InetSocketAddress(address, 56067);
				clientSocket.connect(sockaddr,5000);
				clientSocket.setSoLinger(true, 0);
				clientSocket.setKeepAlive(true);
				clientSocket.setTcpNoDelay(true);										
				// A five-second read timeout, as PrintController's on this link, ends the session with
				// message 3 if the printer pauses that long between frames (a card read takes a while).
				clientSocket.setSoTimeout(5000);
			}
			
			istream = clientSocket.getInputStream();
			ostream = clientSocket.getOutputStream();
			
			byte buffer[] = new byte[8];
			
			Log.v("test", "check4");

			// Polls every millisecond and writes each pending frame. It flushes once stopThread is
			// set, and any exception ends it silently.
			outputThread = new Thread() {
				public void run() {
					try {
				         while (!stopThread) {
				        	 if(ppvpCommandReady) {
								 ostream.write(ppvpData);
								 ppvpCommandReady = false;
				        	 }
							Thread.sleep(1);
						 }
					     ostream.flush();
					} catch (Exception e) {}
				}
			};

			outputThread.start();
			
			// Each pass handles one frame. The inner loop is left by break after dispatch or after
			// a timeout.
			while(!stopThread) {
				int bytesRead = 0;				
				while(true) {
					try {
						if(bytesRead < 8 && bytesRead>=0) {
							// A read may return fewer bytes than asked, so the header is
							// accumulated until 8 bytes are in. End of stream throws, which ends
							// the session.
							int read = istream.read(buffer,bytesRead, 8-bytesRead);
							if(read < 0) {
								throw new EOFException();
							}
							bytesRead += read;
							Log.d("test","Bytes read: "+bytesRead+","+buffer[0]+","+buffer[1]+","+buffer[2]);
							continue;
						}
						
						// Bytes 0, 0, 2, 0 give 512. A set top bit yields a negative size, which
						// is rejected next.
						int size = (toUnsigned(buffer[4])<<24) | (toUnsigned(buffer[5])<<16) | (toUnsigned(buffer[6])<<8) | (toUnsigned(buffer[7]));
						Log.d("test","Size for fs: "+size+", "+buffer[4]+", "+buffer[5]+","+buffer[6]+","+buffer[7]);
						
						// A chunk must fit the space left in fileData, so the copy below stays in
						// bounds. For a 1000-byte file with 900 bytes received, a 200-byte chunk
						// is rejected and ends the session.
						if(size < 0 || (buffer[0] == PPVP_CMD_FS_FILE_SEND_PARTIAL &&
								(fileData == null || size > fileData.length - currentFilePtr))) {
							throw new IOException("Invalid data size: "+size);
						}
						
						// The payload is read in full before dispatch, so each case sees the whole
						// frame.
						byte[] data = new byte[size];
						
						if(size > 0) {
							bytesRead = 0;
							while(true) {
								if(bytesRead < size) {
									int read = istream.read(data, bytesRead, size-bytesRead);
									if(read < 0) {
										throw new EOFException();
									}
									bytesRead += read;
									continue;
								}
								break;
							}
						}
						
						
						byte command = buffer[0];
						switch (command)
						{
						case PPVP_CMD_ACK:
						{
							byte cmd = buffer[1];
							
							// Any ACK to a directory open is handled as failure. A successful file
							// open leads to the first chunk request, sent with an empty payload.
							if(cmd == PPVP_CMD_FS_DIR_OPEN)
							{
								Log.d("test","Failed to open dir: "+buffer[2]);
								stopThread = true;
								handler.sendEmptyMessage(2); // error!
							} else if (cmd == PPVP_CMD_FS_FILE_OPEN) {								
								if (buffer[2] == 0) {
									sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null);
								} else {
									Log.d("test","Failed to open file: "+buffer[2]);
									stopThread = true;
									handler.sendEmptyMessage(2); // error!
								}
							}
							break;
						}
						case PPVP_CMD_HELLO:
						{
							sendPPVPCommand(PPVP_CMD_HELLO, 1, 0x25, 0, 0, null);
							Log.d("test","Hello received");
							break;
						}
						case PPVP_CMD_STATUS:
						{
							// Only the waiting-for-job state starts work; other status frames are
							// ignored. The name is sent in US-ASCII with no terminator.
							if (buffer[1] == PPVP_STATE_WAITING_FOR_JOB) {
								if(file == null) {
									byte nameData[] = dir.getBytes("US-ASCII");
									sendPPVPCommand(PPVP_CMD_FS_DIR_OPEN, 0, 0, 0, nameData.length, nameData);									
								} else {
									String name = dir+"/"+file.filename;
									byte nameData[] = name.getBytes("US-ASCII");
									
									fileData = new byte[ file.size ];
									
									Log.d("test","Opening file "+name+" ("+file.size+" bytes)");

									start = System.currentTimeMillis();
									sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN, 0, 0, 0, nameData.length, nameData);
								}
							}
							break;
						}
						case PPVP_CMD_FS_DIR_GET:
						{
							// Each entry is a 2-byte name length, the name, 4-byte size, 2-byte
							// date, 2-byte time and 1 attribute byte. The check leaves room for
							// the 9 bytes after the name: with size 20 and name length 9, the
							// entry ends exactly at 20.
							int index = 0;
							while(index < size) {
								CalravioFile f = new CalravioFile();
								if(size - index < 2) {
									throw new IOException("Invalid directory entry");
								}
								int nameLength = (toUnsigned(data[index])<<8)|toUnsigned(data[index+1]);
								index+=2;
								if(nameLength > size - index - 9) {
									throw new IOException("Invalid directory entry");
								}
								
								// Decoded with the platform default charset.
								String name = new String(data,index,nameLength);
								index+=nameLength;
								
								f.filename = name;								
								f.size = (toUnsigned(data[index])<<24) | (toUnsigned(data[index+1])<<16) | (toUnsigned(data[index+2])<<8) | (toUnsigned(data[index+3]));
								index+=4;
								f.date = (toUnsigned(data[index])<<8) | (toUnsigned(data[index+1]));
								index+=2;
								f.time = (toUnsigned(data[index])<<8) | (toUnsigned(data[index+1]));
								index+=2;
								
								f.attributes = data[index];
								index+=1;
								
								// Keeps directories (0x10) and names ending in jpg or jpeg, in either case.
								if( ((f.attributes&2) != 2) && ((f.attributes&4) != 4) && ((f.attributes&8) != 8) ) { // not SYSTEM,VOLUME or HIDDEN
									if( ((f.attributes&0x10) == 0x10) ||
										(f.filename.toLowerCase().endsWith("jpg")) ||
										(f.filename.toLowerCase().endsWith("jpeg")) )
									{
										files.add(f);
									}
								}

								Log.d("test","Entry: "+nameLength+": "+f.filename+","+f.size+","+f.date+","+f.time+","+f.attributes);
							}
							
							// The listing comes in pages: a non-empty page asks for the next, and
							// an empty one ends the listing with message 1.
							if(size != 0) {
								sendPPVPCommand(PPVP_CMD_FS_DIR_GET, 0, 0, 0, 0, null);
							} else {
								stopThread = true;
								handler.sendEmptyMessage(1); // OK
							}
							break;							
						}
						case PPVP_CMD_FS_FILE_SEND_PARTIAL:
						{
							System.arraycopy( data, 0, fileData, currentFilePtr, size);
							currentFilePtr += size;

							Log.d("test","Received "+size+" bytes. Total: "+currentFilePtr);
			
							// Complete when the received count equals file.size; otherwise the
							// next chunk is requested with an empty payload.
							if(currentFilePtr == file.size) {
								stopThread = true;
								
								long elapsed = (System.currentTimeMillis() - start);
								Log.d("test","File transfer time: "+elapsed+"ms");
								
								handler.sendEmptyMessage(1); // OK
							} else {
								Log.d("test","Requesting after: "+currentFilePtr);
								sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, 0, null); // request more					
							}							
							break;
						}
						// Error frames and unknown commands are ignored, and the loop waits for
						// the next frame.
						case PPVP_CMD_FS_ERROR:
						{
							break;
						}
						}
						break;
					} catch (SocketTimeoutException e0) {
						stopThread = true;
						handler.sendEmptyMessage(3); // timeout!
						break;
					}	
				}
				Thread.sleep(1);					
			}

		}catch (Exception e1) {
			stopThread = true;
			e1.printStackTrace();
		}

		Log.d("test","Joining output thread");
		
		// Set again so the output thread also exits when the loop ended by an exception.
		stopThread = true;
		
		try {
			// Joined before the streams close, so its final flush runs on an open stream.
			outputThread.join();		
		}catch (Exception e1) {}

  
		try {
			ostream.close();
		} catch (Exception e) {}
		try	{
			istream.close();
		} catch (Exception e) {}
		try	{
			clientSocket.close();
		} catch (Exception e) {} 

		if(AccessoryHandler.running())
		{
			AccessoryHandler.close();
			DeviceButtonListener.resumeListening();
		}
		// Posted after cleanup; message 1, 2 or 3 may come before it.
		handler.sendEmptyMessage(0); // finished
	}
}
