/*
 * Shows a live capture view, fetches an image from a docked printer through the shared
 * PrintController, then saves it and opens a preview. Button presses post 999 or 998 to the
 * handler. The handler checks the connection and calls getDataFromPrinter with "1" or "0". That
 * method pauses the view, shows the progress overlay, blocks the back key and hands this handler
 * to the controller for the file request. On message 1 the handler reads the returned bytes from
 * pc.usbFileData; on other messages it reports a failure. Each of these branches hides the overlay
 * and unblocks the back key.
 */
package com.calravio.pickitcommon.ActionCapture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;
import com.calravio.pickitcommon.print.ppvp.DeviceButtonListener;
import com.calravio.pickitcommon.print.ppvp.PrintController;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActionCapture extends PickitActivity {

    /**
     * Live view created in onCreate and added to the layout; onResume, onPause and the handler's
     * failure branches start and stop it.
     */
    ActionCaptureView actionCaptureView;
    RelativeLayout progressBar = null;
    /**
     * Taken from DeviceButtonListener at the start of each fetch; message 1 reads the image bytes
     * from its usbFileData, so it must be set before that message is handled.
     */
    PrintController pc = null;
    /**
     * Buttons post their message only while this is false; the handler sets it back to false after
     * 999 and 998.
     */
    boolean lockButtons = false;
    /**
     * Static, so every instance of this activity shares it; it is true from the start of a fetch
     * until a handler branch clears it, and while true the back key is swallowed.
     */
    static boolean back_key_control_flag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_capture);

        actionCaptureView = new ActionCaptureView(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_action_capture);
        layout.addView(actionCaptureView);

        // The overlay stays hidden until getDataFromPrinter shows it.
        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        actionCaptureView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionCaptureView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Returning true consumes the key, so the activity is not closed while a transfer
                // is running.
                if (back_key_control_flag) {
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rotates through a Matrix and builds a new bitmap from the whole source with filtering off;
     * for the 180 degrees used below, a 640x480 source yields 640x480.
     */
    public static Bitmap rotate(Bitmap source, float angle) {
        Matrix matrix = new Matrix();

        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    public void getDataFromPrinter(String filename) {
        Log.d("test", "Button clicked");
        progressBar.setVisibility(View.VISIBLE);
        back_key_control_flag = true;
        try {
            // The live view is paused before the request and is resumed only by the handler's
            // failure branches.
            actionCaptureView.pause();
            pc = DeviceButtonListener.getPrintController();
            if (pc != null) {
                // Sets fileSystemMode and ignoreTimeout and hands over this activity's handler;
                // these are fields of the controller returned by DeviceButtonListener, so they
                // stay as set after this call.
                pc.fileSystemMode = true;
                pc.fileSystemHandler = handler;
                pc.ignoreTimeout = true;
                Log.d("test", "Getting Image");
                PrintController.CalravioFile file = pc.new CalravioFile();
                file.filename = "";
                // The size field is set to 2 * 1024 * 1024 = 2,097,152 bytes and the filename
                // field is left empty; the requested name is passed separately to fileSystemGet.
                file.size = 2 * 1024 * 1024;
                pc.fileSystemGet(filename, file, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A request the controller refuses is reported and undone as a lost connection.
            handler.sendEmptyMessage(3);
        }
    }

    //When capture button is pressed
    public void doCapture(View v) {
        // While the print service is busy only a toast is shown; otherwise the work is posted to
        // the handler rather than done here.
        if (PrintService.isBusy()) {
            Toast.makeText(ActionCapture.this, getString(R.string.printer_is_busy), Toast.LENGTH_LONG).show();
        } else {
            if (!lockButtons) {
                handler.sendEmptyMessage(999);
            }
        }
    }

    //When get data button is pressed
    public void getImageData(View v) {
        // Same checks as doCapture, but posts 998.
        if (PrintService.isBusy()) {
            Toast.makeText(ActionCapture.this, getString(R.string.printer_is_busy), Toast.LENGTH_LONG).show();
        } else {
            if (!lockButtons) {
                handler.sendEmptyMessage(998);
            }
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            //Do capture
            if (msg.what == 999) {
                try {
                    // A fetch starts only when the listener is active; otherwise the toast asks to
                    // dock when no controller exists, and reports a lost connection when one
                    // exists but is inactive.
                    if (DeviceButtonListener.isActive() == true) {
                        getDataFromPrinter("1");
                    } else {
                        Toast.makeText(ActionCapture.this, DeviceButtonListener.getPrintController() == null
                                ? getString(R.string.dock_to_use_function) : "Lost connection", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    //ignore
                }
                // Reset whether the fetch started, was refused or threw.
                lockButtons = false;
            }

            //get Image data click
            else if (msg.what == 998) {
                try {
                    if (DeviceButtonListener.isActive() == true) {
                        // Same check as for 999, but the request name passed is "0".
                        getDataFromPrinter("0");
                    } else {
                        Toast.makeText(ActionCapture.this, DeviceButtonListener.getPrintController() == null
                                ? getString(R.string.dock_to_use_function) : "Lost connection", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    //ignore
                }
                lockButtons = false;
            }

            //Image successfully got from fs.
            else if (msg.what == 1) {

                try {

                    // The bytes are decoded, turned 180 degrees, then enlarged by 1.5 with
                    // filtering, so a 640x480 decode is saved as 960x720; the turned copy is
                    // recycled once the scaled one exists.
                    Bitmap bmp = BitmapFactory.decodeByteArray(pc.usbFileData, 0, pc.usbFileData.length);
                    Bitmap flipped_bmp = rotate(bmp, 180);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(flipped_bmp, (int) (flipped_bmp.getWidth() * 1.5), (int) (flipped_bmp.getHeight() * 1.5), true);
                    flipped_bmp.recycle();
                    //save main bitmap
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                    Date now = new Date();
                    String fileName = formatter.format(now) + ".jpg";

                    String fileFolder = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name);

                    String saveFileName = fileFolder + File.separator + fileName;

                    File file = new File(saveFileName);

                    Log.d("test", "Saving to:" + file.getAbsolutePath());
                    // Creates the app folder if it does not exist yet, so the stream can open the
                    // file.
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    // Written as JPEG at quality 90; the scaled bitmap is then recycled, since
                    // only the file is used after this.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                    scaledBitmap.recycle();

                    try {
                        // The media scanner is told about the new file so other apps can find it;
                        // a failure here is ignored and does not stop the preview.
                        MediaScannerConnection.scanFile(ActionCapture.this,
                                new String[]{file.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                    } catch (Exception ex) {
                        //ignore
                    }
                    progressBar.setVisibility(View.GONE);
                    // The preview gets the absolute path and a flag to show the save-success
                    // message.
                    Intent intent = new Intent(ActionCapture.this, PreviewActivity.class);
                    intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, file.getAbsolutePath());
                    intent.putExtra(Constants.CAMERA_CAPTURE_SHOW_SAVE_SUCCESS, true);
                    startActivity(intent);
                    back_key_control_flag = false;
                    ActionCapture.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An image that does not decode or save is reported, and the live view goes on.
                    Toast.makeText(ActionCapture.this, getString(R.string.save_fail), Toast.LENGTH_LONG).show();
                    actionCaptureView.resume();
                }
                // Runs after success and failure alike, so the back key is unblocked and the
                // overlay hidden in both cases.
                back_key_control_flag = false;
                progressBar.setVisibility(View.GONE);
            }

            //Disconnected while transfer
            else if (msg.what == 3) {
                // Also reached when getDataFromPrinter catches an exception.
                Toast.makeText(ActionCapture.this, "Lost connection", Toast.LENGTH_LONG).show();
                actionCaptureView.resume();
                back_key_control_flag = false;
                progressBar.setVisibility(View.GONE);
            }

            //Else message i.e. no image in fs/ or disconnected
            else {
                // Any message other than 999, 998, 1 and 3 ends here; the live view restarts and
                // the back key is unblocked.
                Toast.makeText(ActionCapture.this, "No image to download", Toast.LENGTH_LONG).show();
                actionCaptureView.resume();
                back_key_control_flag = false;

                progressBar.setVisibility(View.GONE);
            }
        }
    };

}
