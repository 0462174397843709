/*
 * Receives JPEG frames over UDP on a background thread and paints each one, turned 180 degrees,
 * into a centred rectangle of this surface. resume() raises the shared running flag and starts a
 * thread running udpStreamCapture. That thread binds a broadcast socket on the static port and
 * waits for a packet starting with the JPEG start marker. It joins that packet with the next one,
 * decodes the pair into bmp and draws through onDraw. pause() clears the flag and joins the
 * thread; the 100 ms receive timeout lets the loop notice the flag.
 */
package com.calravio.pickitcommon.ActionCapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

class ActionCaptureView extends SurfaceView {

    static int port = 56068;
    /**
     * Volatile so the capture thread sees the false written by pause() on the UI thread.
     */
    static volatile boolean running = false;
    /**
     * Sized for exactly two packets, since 12984 = 2 × 6492: the first packet lands at offset 0
     * and the second at offset 6492.
     */
    static byte[] buffer = new byte[12984];
    static byte[] packetBuffer = new byte[6492];
    static final Object lock = new Object();
    Thread udpStreamThread;

    private SurfaceHolder holder;
    private Bitmap bmp = null;

    Rect sourceRect = null;
    Rect destRect = null;
    Matrix m = new Matrix();

    boolean firstTime = true;

    public ActionCaptureView(Context context) {
        super(context);

        holder = getHolder();

        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            public void surfaceCreated(SurfaceHolder holder) {
                // Paints the white background right away, because the first onDraw call also
                // builds destRect and the matrix.
                Canvas c = holder.lockCanvas(null);
                onDraw(c);
                holder.unlockCanvasAndPost(c);
            }

            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {

            }
        });

        // Only the top-left 160×128 region of each decoded frame is drawn; its 1.25
        // width-to-height ratio matches the vSize calculation in onDraw.
        sourceRect = new Rect(0, 0, 160, 128);
        // A scale of (-1, -1) alone would flip the picture to negative coordinates; onDraw appends
        // a translation by the canvas size to bring it back on screen.
        m.setScale(-1, -1);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(firstTime)
        {
            canvas.drawColor(Color.WHITE);
            firstTime = false;
            int screenWidth = canvas.getWidth();
            int screenHeight = canvas.getHeight();
            Log.d("test", ":::::Surface dimensions: " + screenWidth + ", " + screenHeight);
            // Destination is two-thirds of the width at ratio 1.25; for a 1080×1920 canvas, hSize
            // = 720, vSize = 576 and destRect = (180, 672, 900, 1248).
            int hSize = 2 * screenWidth / 3;
            int vSize = (int)(hSize / 1.25);

            destRect = new Rect(screenWidth/2 - hSize/2, screenHeight/2 - vSize/2, screenWidth/2 + hSize/2, screenHeight/2 + vSize/2);

            // Applied after the scale, this maps (x, y) to (W − x, H − y), a 180-degree turn about
            // the canvas centre, so the centred destRect stays centred.
            m.postTranslate(canvas.getWidth(), canvas.getHeight());
        }

        if (bmp != null) {
            // save/restore puts back the canvas matrix, so the rotation does not leak into later
            // drawing on this canvas.
            canvas.save();
            canvas.setMatrix(m);

            canvas.drawBitmap(bmp, sourceRect, destRect, null);

            canvas.restore();
        }
    }

    void resume()
    {
        // Each call starts a new thread; calling it twice without pause() leaves two threads
        // competing for the same port. The flag is set before the thread starts, so a pause()
        // that comes before the thread has bound its socket still stops it.
        running = true;
        udpStreamThread = new Thread(udpStreamCapture);
        udpStreamThread.start();
    }

    void pause()
    {
        if(udpStreamThread!=null)
        {
            running = false;
            // Blocks until the thread leaves its loop and closes the socket, which can take up to
            // one 100 ms receive timeout plus a decode and draw.
            try {
                udpStreamThread.join();
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    Runnable udpStreamCapture = new Runnable()
    {
        public void run()
        {
            Log.d("test", "Starting UDP capture");
            DatagramSocket broadcastReceiveSocket;

            try {
                // A null address gives an unbound socket, so address reuse can be switched on
                // before bind; reuse only takes effect if set before binding.
                broadcastReceiveSocket = new DatagramSocket(null);
                broadcastReceiveSocket.setReuseAddress(true);
                broadcastReceiveSocket.setBroadcast(true);
                broadcastReceiveSocket.setSoTimeout(100);

                // Binds the wildcard address on the port; any failure here ends the thread at once
                // without entering the loop.
                broadcastReceiveSocket.bind(new InetSocketAddress(port));
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            Canvas c;
            while(running)
            {
                try {
                    DatagramPacket datagramPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
                    // Timeouts and other errors from here to the draw are swallowed by the empty
                    // catch, after which the loop rechecks running.
                    broadcastReceiveSocket.receive(datagramPacket);

                    // A frame starts with the JPEG start-of-image marker and spans two packets
                    if((packetBuffer[0]==(byte)0xff) && (packetBuffer[1]==(byte)0xd8))
                    {
                        Log.d("test", "Received: " + packetBuffer[0] + ":" + packetBuffer[1]);
                        // The whole packetBuffer is copied, not just the received length; the
                        // second receive then overwrites packetBuffer, so this copy must come
                        // first.
                        System.arraycopy(packetBuffer, 0, buffer, 0, packetBuffer.length);
                        datagramPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
                        // If the second half times out, the exception drops this frame and the
                        // loop goes back to waiting for a start marker.
                        broadcastReceiveSocket.receive(datagramPacket);
                        System.arraycopy(packetBuffer, 0, buffer, packetBuffer.length, packetBuffer.length);

                        bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

                        c = holder.lockCanvas(null);
                        onDraw(c);
                        holder.unlockCanvasAndPost(c);
                    }
                }catch (Exception ex)
                {

                }
            }
            broadcastReceiveSocket.close();
            Log.d("test", "Stopping UDP capture");
        }
    };

}
