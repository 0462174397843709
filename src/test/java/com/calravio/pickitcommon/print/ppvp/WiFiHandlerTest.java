/*
 * Tests two ppvp network clients against fakes on loopback. The first test checks that
 * WiFiHandler's discovery, with DhcpInfo pointed at loopback, lists a printer only once even
 * though the printer answers eight times. The second test plays the printer's side of
 * FileSystemService over a TCP socket. frame writes the 8-byte command header plus the payload,
 * and readFrame consumes one frame from the phone. With these, the test scripts a status, a
 * delayed directory entry and an empty reply that ends the listing.
 */
package com.calravio.pickitcommon.print.ppvp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WiFiHandlerTest {

    /** Sets WifiManager's DhcpInfo to loopback, so the discovery broadcast stays on this machine. */
    public static WifiManager loopbackWifi() {
        Context c = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores addresses as little-endian ints, so this value reads as 127.0.0.1.
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        return wifi;
    }

    @Test
    public void discoveryListsAnsweringPrinterOnce() throws Exception {
        WifiManager wifi = loopbackWifi();
        // Acts as a printer, sending the same reply eight times, 100 ms apart, to the port that
        // discovery receives on.
        Thread printer = new Thread(() -> {
            // The trailing NUL is not part of the listed name, as the assertion below shows.
            byte[] reply = "Pickit-A1,2,80\0".getBytes(StandardCharsets.US_ASCII);
            try (DatagramSocket s = new DatagramSocket()) {
                for (int i = 0; i < 8; i++) {
                    s.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 56069));
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
            }
        });
        printer.start();
        WiFiHandler handler = new WiFiHandler(wifi);
        handler.start(RuntimeEnvironment.getApplication(), null);
        // The list is read only after the replying thread has finished all eight sends.
        printer.join();

        // Eight identical replies from one address give a single entry.
        assertEquals(1, handler.printerNameList.size());
        assertEquals("Pickit-A1,2,80", handler.printerNameList.get(0));
        assertEquals(InetAddress.getLoopbackAddress(), handler.printerAddressList.get(0));
    }

    /** The printer's card, listed over the network: the printer takes a while to read it. */
    @Test
    public void cardListingWaitsForTheCardAndKeepsUppercasePictures() throws Exception {
        try (ServerSocket printer = new ServerSocket()) {
            // Setting reuse before bind lets the fixed port be bound again soon after an earlier
            // socket on it was closed.
            printer.setReuseAddress(true);
            printer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 56067));
            // The client connects to this fixed port and asks for the "0:" listing.
            FileSystemService fs = new FileSystemService(InetAddress.getLoopbackAddress(), "0:", new Handler(Looper.getMainLooper()));
            fs.start();
            try (Socket s = printer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                out.write(frame(FileSystemService.PPVP_CMD_STATUS, FileSystemService.PPVP_STATE_WAITING_FOR_JOB, new byte[0]));
                readFrame(in); // the phone opens "0:"
                // The client must still be waiting after 200 ms without an answer.
                Thread.sleep(200);
                byte[] name = "IMG_0001.JPG".getBytes(StandardCharsets.US_ASCII);
                // One directory entry: a 2-byte name length, the name, two 4-byte ints and one
                // flag byte, which is 11 bytes plus the name.
                out.write(frame(FileSystemService.PPVP_CMD_FS_DIR_GET, 0, ByteBuffer.allocate(11 + name.length)
                        .putShort((short) name.length).put(name).putInt(1000).putInt(0).put((byte) 0x20).array()));
                readFrame(in); // and asks for more
                // An empty directory reply ends the listing. The client thread should then end,
                // and the join waits up to 10 s for it.
                out.write(frame(FileSystemService.PPVP_CMD_FS_DIR_GET, 0, new byte[0]));
                fs.join(10000);
            }
            assertEquals("[IMG_0001.JPG]", fs.files.toString());
        }
    }

    static byte[] frame(int cmd, int param1, byte[] data) {
        // The 8-byte header holds the command, the first parameter, two zero bytes, and the
        // payload length as a big-endian int, which is ByteBuffer's default order. For example, an
        // empty payload gives 8 bytes with a length of 0.
        return ByteBuffer.allocate(8 + data.length).put((byte) cmd).put((byte) param1).putShort((short) 0)
                .putInt(data.length).put(data).array();
    }

    static void readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        // The int at offset 4 gives the body length, and the body is read and discarded.
        in.readFully(new byte[ByteBuffer.wrap(head).getInt(4)]);
    }
}
