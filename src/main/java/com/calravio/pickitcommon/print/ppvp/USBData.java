/*
 * Bridges a USB accessory file descriptor and a TCP socket on localhost, using 24-byte frame
 * headers that carry the command constants below. start turns pfd into USB streams and launches a
 * bridge thread, which runs two helpers: one reads frames from USB and forwards the payload of
 * write frames to the socket, and the other cuts the socket's byte stream into length-prefixed
 * pieces and queues each one as a write frame. The bridge thread itself drains the static
 * writeQueue onto USB. connectToServer and close open and drop the socket while the bridge runs.
 * The running flag, read by all three threads, ends them, and lock guards stream setup and
 * teardown.
 */
package com.calravio.pickitcommon.print.ppvp;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

class USBData {
    static final int A_CNXN = 0x4e584e43; // connect
    static final int A_OPEN = 0x4e45504f; // open a socket
    static final int A_OKAY = 0x59414b4f; // open succeeded
    static final int A_CLSE = 0x45534c43; // close socket
    static final int A_WRTE = 0x45545257; // write to socket
    static final int A_SYNC = 0x434e5953;
    /**
     * Shared by every instance: the socket reader, checkADBMessage, connectToServer and close add
     * frames, and only the bridge thread's write loop removes them.
     */
    static Queue<ADBMessage> writeQueue = new LinkedBlockingQueue<ADBMessage>();
    /**
     * Static monitor taken by start, stop, close, connectToServer and the bridge's teardown around
     * changes to the stream and socket fields.
     */
    static Object lock = new Object();

    public InputStream is = null;
    public FileDescriptor fd = null;
    public ParcelFileDescriptor pfd = null;
    public OutputStream os = null;
    /**
     * Set true by start before the bridge thread begins; once it is false, the bridge's write loop
     * and both helper loops stop after their current pass.
     */
    public boolean running = false;
    Socket client = null;
    InputStream socketIS = null;
    OutputStream socketOS = null;
    public Thread adbBridgeThread = null;
    /**
     * Body of adbBridgeThread: starts the two helper threads, then acts as the USB writer until
     * running turns false, and finally tears everything down.
     */
    Runnable adbBridge = new Runnable() {
        public void run() {
            Thread inputThread = null;
            Thread socketISThread = null;
            client = null;
            socketIS = null;
            socketOS = null;
            try {
                Log.d("test", "Running!");

                inputThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            byte[] b = new byte[512];

                            int toRead = 0;
                            while (running) {
                                // Reads after the bytes already held, so a frame split over
                                // several reads is assembled in place.
                                int read = is.read(b, toRead, b.length - toRead);
                                if (read > 0) {
                                    toRead += read;
                                    if (toRead >= ADBMessageSize) {
                                        // Total frame size is the 24-byte header plus the
                                        // little-endian data length at offset 12; a length of 100
                                        // gives 124, so the frame is complete once toRead reaches
                                        // 124.
                                        int size = toInt(b, 12) + ADBMessageSize;
                                        // A length that wraps the sum below 24, or that needs more
                                        // than the 512-byte buffer, cannot be assembled, so the
                                        // held bytes are dropped and reading starts over.
                                        if (size < ADBMessageSize || size > b.length) {
                                            toRead = 0;
                                        } else if (toRead >= size) {
                                            // Only write frames return true; their payload, the
                                            // bytes after the header, goes to the local socket if
                                            // one is open.
                                            if (checkADBMessage(b)) {
                                                if (socketOS != null)
                                                    try {
                                                        socketOS.write(b, ADBMessageSize, size - ADBMessageSize);
                                                    } catch (Exception e) {
                                                    }
                                            }
                                            toRead = 0;
                                        }
                                    }
                                } else if (read < 0) {
                                    // We hit the end of the stream
                                    // This will happen if the Accessory is
                                    // unplugged.
                                    // Close this thread
                                    running = false;

                                }
                                Thread.sleep(1);
                            }
                        } catch (Exception e) {
                            // Any read failure clears running, which also stops the other helper
                            // and the bridge's writer.
                            running = false;
                            e.printStackTrace();
                        }
                    }

                });
                socketISThread = new Thread(new Runnable() {
                    public void run() {
                        byte[] b = new byte[4096];
                        int toRead = 0;

                        while (running) {
                            if (socketIS != null) {
                                try {
                                    int read = socketIS.read(b, toRead, b.length - toRead);

                                    if (read > 0) {
                                        toRead += read;
                                        // One read may bring several frames; each complete one is
                                        // sent on in turn.
                                        while (toRead >= 8) {
                                            // Socket frames carry an 8-byte header with a
                                            // big-endian length at offset 4; a length of 16 gives
                                            // size 24, and with 30 bytes held one frame is queued
                                            // and the remaining 6 move to the front.
                                            int size = toIntBigEndian(b, 4) + 8;
                                            // A size below 8 from overflow, or above 4096, cannot
                                            // fit the buffer, so the held bytes are discarded.
                                            if (size < 8 || size > b.length) {
                                                toRead = 0;
                                            } else if (toRead >= size) {
                                                // Create A_WRTE message
                                                ADBMessage m = new ADBMessage(A_WRTE, 0, 0, size, b);
                                                // The whole socket frame, its 8-byte header
                                                // included, becomes the payload of one USB write
                                                // frame.
                                                synchronized (writeQueue) {
                                                    writeQueue.add(m);
                                                    // Bytes after this frame start the next one.
                                                    toRead -= size;
                                                    System.arraycopy(b, size, b, 0, toRead);
                                                }
                                            } else {
                                                // The frame is still partial, so the loop waits for
                                                // the next read.
                                                break;
                                            }
                                        }
                                    } else if (read < 0) {
                                        // The local server closed the socket: close this client,
                                        // so connectToServer can open the next one.
                                        close();
                                        toRead = 0;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                });
                inputThread.start();
                socketISThread.start();
                // One header buffer is reused for every outgoing frame.
                byte[] adbBytes = new byte[ADBMessageSize];
                // The write loop ends quietly once the USB stream fails
                try {
                    while (running) {
                        synchronized (writeQueue) {
                            ADBMessage m = writeQueue.poll();
                            if (m != null) {
                                // Header fields go out little-endian in the order inputThread
                                // parses them: command, arg0, arg1, data length at offset 12,
                                // check, magic.
                                writeInt(adbBytes, 0, m.command);
                                writeInt(adbBytes, 4, m.arg0);
                                writeInt(adbBytes, 8, m.arg1);
                                writeInt(adbBytes, 12, m.data_length);
                                writeInt(adbBytes, 16, m.data_check);
                                writeInt(adbBytes, 20, m.magic);

                                // The header goes first, then exactly data_length payload bytes;
                                // control frames with zero length send the header alone.
                                os.write(adbBytes);
                                if (m.data_length > 0) {
                                    os.write(m.data, 0, m.data_length);
                                }
                            }
                        }
                        Thread.sleep(1);
                    }
                } catch (Exception e) {

                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            Log.d("test", "Stopping ADBBridge");
            // Teardown under the shared lock clears running first, which ends both helper loops,
            // then closes the USB streams, the descriptor and the socket. Close failures are
            // ignored so each later step still runs.
            synchronized (lock) {
                running = false;
                try {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                } catch (Exception e) {

                }
                try {
                    if (os != null) {
                        os.close();
                        os = null;
                    }
                } catch (Exception e) {
                }
                try {
                    if (pfd != null)
                        pfd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (socketIS != null)
                        socketIS.close();
                } catch (Exception e) {
                }
                try {
                    if (socketOS != null)
                        socketOS.close();
                } catch (Exception e) {
                }
                try {
                    if (client != null)
                        client.close();
                } catch (Exception e) {
                }
                socketIS = null;
                socketOS = null;
                client = null;
            }
            Log.d("test", "Joining inputThread");
            try {
                // Waits for both helpers to finish before the stream and descriptor references are
                // cleared.
                inputThread.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.d("test", "Joining socketISThread");
            try {
                socketISThread.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            synchronized (lock) {
                is = null;
                os = null;
                fd = null;
                pfd = null;
            }
            System.gc();
            Log.d("test", "Stopped ADBBridge");
            // Called last, after both worker threads have ended, unless a newer connection has
            // already replaced this one.
            synchronized (AccessoryHandler.lock) {
                if (AccessoryHandler.usbData == USBData.this)
                    AccessoryHandler.stop();
            }
        }
    };
    static final int ADBMessageSize = 24;
    static final int ADB_STATE_WAITINGFORDEVICE = 0;
    static final int ADB_STATE_WAITINGFORCNXN = 1;
    static final int ADB_STATE_WAITINGFOROPENOKAY = 2;
    static final int ADB_STATE_WAITINGFORDATA = 3;

    /**
     * Stores data little-endian: for 0x11223344 at offset 0, b[0] gets 0x44 and b[3] gets 0x11.
     */
    public void writeInt(byte[] b, int offset, int data) {
        b[offset + 3] = (byte) (data >> 24);
        b[offset + 2] = (byte) (data >> 16);
        b[offset + 1] = (byte) (data >> 8);
        b[offset + 0] = (byte) (data >> 0);
    }

    /**
     * Reverses writeInt: byte x lands at bit 8*x, and masking with 0xFF keeps negative bytes from
     * sign-extending.
     */
    public int toInt(byte[] b, int offset) {
        int i = 0;
        for (int x = 0; x < 4; x++) {
            i += ((b[x + offset] & 0xFF) << (8 * x));
        }
        return i;
    }

    /**
     * Big-endian read: the byte at offset goes to the top 8 bits, so bytes 00 00 00 10 give 16.
     */
    public int toIntBigEndian(byte[] b, int offset) {
        int i = 0;
        for (int x = 0; x < 4; x++) {
            i += ((b[x + offset] & 0xFF) << (8 * (4 - 1 - x)));
        }
        return i;
    }

    /**
     * Handles a received USB frame header. An open request is answered, after a one-second wait,
     * by queuing an okay frame. Returns true only for write frames, whose payload the caller
     * forwards.
     */
    boolean checkADBMessage(byte[] b) {
        int command = toInt(b, 0);
        int arg0 = toInt(b, 4);
        int arg1 = toInt(b, 8);
        int length = toInt(b, 12);
        if (command == A_OPEN) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (writeQueue) {
                writeQueue.add(new ADBMessage(A_OKAY, 0, 0, 0, null));
            }
        } else if (command == A_WRTE) {
            return true;
        }
        return false;
    }

    /**
     * Opens the local TCP connection only while the bridge runs and no client exists, so repeated
     * calls do nothing until close clears client. If the Socket constructor throws, client stays
     * null and a later call can try again.
     */
    public synchronized void connectToServer() {
        synchronized (lock) {
            try {
                if (client == null) {
                    if (running) {
                        Log.d("test", "connectToServer");
                        client = new Socket("localhost", 56065);
                        // A linger time of zero makes close reset the connection at once instead
                        // of waiting to flush.
                        client.setSoLinger(true, 0);
                        client.setKeepAlive(true);
                        client.setTcpNoDelay(true);
                        socketIS = client.getInputStream();
                        socketOS = client.getOutputStream();

                        // Older queued frames are dropped, so the connect frame is the next one
                        // sent to the USB side for this connection.
                        synchronized (writeQueue) {
                            writeQueue.clear();
                            writeQueue.add(new ADBMessage(A_CNXN, 0, 0, 0, null));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops only the local connection, while the bridge keeps running. It queues a close frame,
     * waits 200 ms so the bridge's writer can send it, then closes the socket and nulls its fields
     * so connectToServer can open a new one.
     */
    public void close() {
        synchronized (lock) {
            Log.d("test", "AccessoryHandler close()");
            try {
                writeQueue.add(new ADBMessage(A_CLSE, 0, 0, 0, null));
                Thread.sleep(200);
            } catch (Exception e) {
            }
            try {
                if (socketIS != null)
                    socketIS.close();
            } catch (Exception e) {
            }
            try {
                if (socketOS != null)
                    socketOS.close();
            } catch (Exception e) {
            }
            try {
                if (client != null)
                    client.close();
            } catch (Exception e) {
            }
            socketIS = null;
            socketOS = null;
            client = null;
        }
    }

    /**
     * Needs pfd to be set first and otherwise does nothing. Both USB streams share one descriptor,
     * and running is set before the thread starts so its loops begin live.
     */
    public synchronized void start() {
        synchronized (lock) {
            if (pfd != null) {
                fd = pfd.getFileDescriptor();
                is = new FileInputStream(fd);
                os = new FileOutputStream(fd);
                adbBridgeThread = new Thread(null, adbBridge, "AccessoryThread");
                running = true;
                adbBridgeThread.start();
            }
        }
    }

    /**
     * Closes the socket and clears running; the bridge thread notices on its next pass and runs
     * the full teardown itself, while only the thread reference is dropped here.
     */
    public synchronized void stop() {
        synchronized (lock) {
            close();
            running = false;
            try {
                adbBridgeThread = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
