// A stand-in for the Wi-Fi photo printer (a device), here because no printer can be reached from
// this machine. It speaks the app's PPVP exchange (PrintController, WiFiHandler) on 127.0.0.1: it
// announces "name,type,battery\0" by UDP to the phone's listening port 56069 and serves the print
// session on TCP 56067, where it speaks first. Each received JPEG and firmware file is written to
// a folder. It can be told to report one error status, to report an older firmware (and then take
// the whole firmware file), to press its own print button, to leave a session and to send frames of
// its camera's live view (two UDP datagrams each, to 127.0.0.1:56068, where ActionCaptureView listens).
package printer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInPrinter {
    static final int ANNOUNCE_PORT = 56069, SESSION_PORT = 56067, CHUNK = 8192, CAMERA_PORT = 56068, CAMERA_PACKET = 6492;
    // Commands, numbered as PrintController numbers them.
    static final int ACK = 0x01, HELLO = 0x02, REQUEST_STATUS = 0x03, STATUS = 0x04, NEW_PRINT = 0x05,
            READY_TO_SEND = 0x07, REQUEST_PARTIAL_DATA = 0x08, SEND_PARTIAL_DATA = 0x09, RESUME_PRINT = 0x0b,
            REQUEST_FIRMWARE_UPDATE = 0x10, GET_FIRMWARE_CHUNK = 0x11, SEND_FIRMWARE_CHUNK = 0x12,
            FIRMWARE_UPDATE_STATUS = 0x13, EASY_PRINT_PRESSED = 0x14, DISCONNECT = 0x65;
    // States sent with STATUS.
    static final int WAITING_FOR_JOB = 1, PRINTING = 3, RECOVERABLE_ERROR = 4, PRINT_SUCCESS = 6;

    final File folder;
    public String name = "Pickit-StandIn";
    public int type = 20, battery = 80;
    /** The firmware this printer runs; an older one is reported until a whole update arrives. */
    public int firmwareMajor = 9, firmwareMinor = 82;
    /** Time of each colour pass of a copy, and of writing received firmware. */
    public int passMillis = 200, flashMillis = 6000;
    /** What happens, one line each: print, error, resumed, printed, cancelled, firmware, button. */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    volatile boolean running, oldFirmware, buttonPending;
    volatile int errorOnce;
    volatile OutputStream session;
    volatile Socket socket;
    ServerSocket server;
    DatagramSocket announcer;
    Thread announceThread, sessionThread;
    int files, state, param2;
    byte[] statusData = new byte[0];

    public StandInPrinter(File folder) {
        this.folder = folder;
    }

    /** Reports the given error code (PrintService.getStatusTextForJob's statusParam2) once, before the next print. */
    public void reportError(int code) {
        errorOnce = code;
    }

    /** Reports firmware 1.0 until a whole firmware file has been received. */
    public void reportOldFirmware() {
        oldFirmware = true;
    }

    /** Presses the printer's own print button: sent at once during a session, else in the next one. */
    public void pressPrintButton() throws IOException {
        OutputStream out = session;
        if (out == null) {
            buttonPending = true;
        } else {
            send(out, EASY_PRINT_PRESSED, 0, 0, 0, null);
            events.add("button");
        }
    }

    /** Tells the phone, during a session, that the printer leaves it. */
    public void disconnect() throws IOException {
        send(session, DISCONNECT, 0, 0, 0, null);
    }

    /** Sends one camera frame, a JPEG of at most two packets, as the phone reads it: packet by packet. */
    public void sendCameraFrame(byte[] jpeg) throws IOException {
        byte[] frame = Arrays.copyOf(jpeg, 2 * CAMERA_PACKET);
        try (DatagramSocket out = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            for (int at = 0; at < frame.length; at += CAMERA_PACKET) {
                out.send(new DatagramPacket(frame, at, CAMERA_PACKET, InetAddress.getLoopbackAddress(), CAMERA_PORT));
            }
        }
    }

    public void start() throws IOException {
        folder.mkdirs();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SESSION_PORT));
        announcer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        running = true;
        announceThread = new Thread(this::announce, "printer-announce");
        sessionThread = new Thread(this::serve, "printer-session");
        announceThread.start();
        sessionThread.start();
    }

    public void stop() throws Exception {
        running = false;
        server.close();
        announcer.close();
        Socket s = socket;
        if (s != null) s.close();
        announceThread.interrupt();
        sessionThread.interrupt();
        announceThread.join();
        sessionThread.join();
    }

    // The phone listens about a second per scan and stops once a second passes without a packet,
    // so one announcement every 1.2 s lands in most scans and still lets each scan end.
    void announce() {
        byte[] text = (name + "," + type + "," + battery + "\0").getBytes(StandardCharsets.US_ASCII);
        while (running) {
            try {
                announcer.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), ANNOUNCE_PORT));
                Thread.sleep(1200);
            } catch (Exception e) {
                return;
            }
        }
    }

    void serve() {
        while (running) {
            try (Socket s = server.accept()) {
                socket = s;
                session(s);
            } catch (IOException e) {
                // the phone closed the session, or stop() closed the server
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void session(Socket s) throws IOException, InterruptedException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        // HELLO: firmware version and type in the header; camera, battery, sub-model and name after.
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] hello = new byte[5 + nameBytes.length];
        hello[1] = (byte) (battery >> 8);
        hello[2] = (byte) battery;
        System.arraycopy(nameBytes, 0, hello, 4, nameBytes.length);
        send(out, HELLO, oldFirmware ? 1 : firmwareMajor, oldFirmware ? 0 : firmwareMinor, type, hello);
        setStatus(WAITING_FOR_JOB, 0);
        int copies = 0, size = 0;
        boolean jobOpen = false;
        try {
            while (true) {
                byte[][] p = next(in, out);
                int cmd = p[0][0];
                if (cmd == HELLO) {
                    session = out;
                    send(out, STATUS, state, param2, 0, statusData);
                    if (buttonPending) {
                        buttonPending = false;
                        pressPrintButton();
                    }
                } else if (cmd == NEW_PRINT) {
                    copies = p[0][1];
                    size = toInt(p[1], 0);
                    jobOpen = true;
                    send(out, ACK, NEW_PRINT, 0, ++files, null);
                } else if (cmd == READY_TO_SEND) {
                    File f = write("print-" + files + ".jpg", receive(in, out, size, REQUEST_PARTIAL_DATA, SEND_PARTIAL_DATA));
                    events.add("print " + f.getName() + " copies " + copies);
                    print(in, out, copies);
                    jobOpen = false;
                    events.add("printed " + f.getName());
                } else if (cmd == REQUEST_FIRMWARE_UPDATE) {
                    send(out, FIRMWARE_UPDATE_STATUS, 0, 0, 0, null);
                    File f = write("firmware-" + ++files + ".bin", receive(in, out, toInt(p[1], 0), GET_FIRMWARE_CHUNK, SEND_FIRMWARE_CHUNK));
                    oldFirmware = false;
                    events.add("firmware " + f.getName() + " " + f.length() + " bytes");
                    Thread.sleep(flashMillis);
                    send(out, FIRMWARE_UPDATE_STATUS, 1, 0, 0, null);
                }
            }
        } catch (EOFException | java.net.SocketException e) {
            if (jobOpen) events.add("cancelled");
        } finally {
            session = null;
        }
    }

    // Prints each copy in four passes (yellow, magenta, cyan, overcoat), after the one error if asked.
    void print(DataInputStream in, OutputStream out, int copies) throws IOException, InterruptedException {
        if (errorOnce != 0) {
            int code = errorOnce;
            errorOnce = 0;
            setStatus(RECOVERABLE_ERROR, code);
            send(out, STATUS, state, param2, 0, statusData);
            events.add("error " + code);
            while (next(in, out)[0][0] != RESUME_PRINT) {
            }
            events.add("resumed");
        }
        for (int copy = 1; copy <= copies; copy++) {
            for (int pass = 0; pass < 4; pass++) {
                setStatus(PRINTING, copy);
                statusData[7] = (byte) pass;
                send(out, STATUS, state, param2, 0, statusData);
                Thread.sleep(passMillis);
            }
        }
        setStatus(PRINT_SUCCESS, 0);
        send(out, STATUS, state, param2, 0, statusData);
    }

    // Asks for the data chunk by chunk and returns it whole.
    byte[] receive(DataInputStream in, OutputStream out, int size, int ask, int answer) throws IOException {
        byte[] data = new byte[size];
        for (int offset = 0; offset < size; ) {
            int len = Math.min(CHUNK, size - offset);
            byte[] req = new byte[8];
            putInt(req, 0, offset);
            putInt(req, 4, len);
            send(out, ask, 0, 0, 0, req);
            byte[][] p = next(in, out);
            if (p[0][0] != answer || p[1].length != len) throw new IOException("unexpected reply " + p[0][0]);
            System.arraycopy(p[1], 0, data, offset, len);
            offset += len;
        }
        return data;
    }

    // Reads the next message, answering status requests on the way.
    byte[][] next(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] head = new byte[8];
            in.readFully(head);
            byte[] data = new byte[toInt(head, 4)];
            in.readFully(data);
            if (head[0] != REQUEST_STATUS) return new byte[][] {head, data};
            send(out, STATUS, state, param2, 0, statusData);
        }
    }

    void setStatus(int newState, int newParam2) {
        state = newState;
        param2 = newParam2;
        statusData = new byte[newState == PRINTING ? 8 : 0];
    }

    File write(String fileName, byte[] data) throws IOException {
        File f = new File(folder, fileName);
        Files.write(f.toPath(), data);
        return f;
    }

    static synchronized void send(OutputStream out, int cmd, int p1, int p2, int p3, byte[] data) throws IOException {
        int len = data == null ? 0 : data.length;
        byte[] msg = new byte[8 + len];
        msg[0] = (byte) cmd;
        msg[1] = (byte) p1;
        msg[2] = (byte) p2;
        msg[3] = (byte) p3;
        putInt(msg, 4, len);
        if (len > 0) System.arraycopy(data, 0, msg, 8, len);
        out.write(msg);
        out.flush();
    }

    static int toInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: printer.StandInPrinter FOLDER [--name NAME] [--type N] [--battery N]"
                    + " [--error CODE] [--old-firmware] [--press-button]");
            System.exit(2);
        }
        StandInPrinter p = new StandInPrinter(new File(args[0]));
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--name": p.name = args[++i]; break;
                case "--type": p.type = Integer.parseInt(args[++i]); break;
                case "--battery": p.battery = Integer.parseInt(args[++i]); break;
                case "--error": p.reportError(Integer.parseInt(args[++i])); break;
                case "--old-firmware": p.reportOldFirmware(); break;
                case "--press-button": p.pressPrintButton(); break;
                default: System.err.println("unknown option " + args[i]); System.exit(2);
            }
        }
        p.start();
        System.out.println(p.name + " announces to 127.0.0.1:" + ANNOUNCE_PORT + ", serves 127.0.0.1:" + SESSION_PORT
                + ", writes to " + p.folder);
        while (true) System.out.println(p.events.take());
    }
}
