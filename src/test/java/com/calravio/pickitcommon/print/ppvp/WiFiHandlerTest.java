package com.calravio.pickitcommon.print.ppvp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WiFiHandlerTest {

    /** Sets WifiManager's DhcpInfo to loopback, so the discovery broadcast stays on this machine. */
    public static WifiManager loopbackWifi() {
        Context c = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        return wifi;
    }

    @Test
    public void discoveryListsAnsweringPrinterOnce() throws Exception {
        WifiManager wifi = loopbackWifi();
        Thread printer = new Thread(() -> {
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
        printer.join();

        assertEquals(1, handler.printerNameList.size());
        assertEquals("Pickit-A1,2,80", handler.printerNameList.get(0));
        assertEquals(InetAddress.getLoopbackAddress(), handler.printerAddressList.get(0));
    }
}
