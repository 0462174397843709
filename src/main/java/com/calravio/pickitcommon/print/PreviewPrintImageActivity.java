/*
 * Shows a full-screen preview of an image passed by URI, follows printer discovery in P2PService
 * and sends a resized, sharpened JPEG of the image to PrintService. The handler registered in
 * onCreate calls updateDeviceList on each device-list change. That method moves printerFound
 * between found, multiple-found and not-found, enables the print button only when a printer is
 * available, and shows hint tooltips. Taps on the printer label or tooltip open either a chooser
 * of discovered devices or the system Wi-Fi picker. Printing runs on a worker thread, then opens
 * PrintStatus and finishes this screen.
 */
package com.calravio.pickitcommon.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PreviewPrintImageActivity extends PickitActivity implements View.OnClickListener, android.view.View.OnTouchListener {
    Uri originalUri;
    Bitmap originalBitmap;
    /**
     * Holds one of the PRINTER_FIND_STATUS values; it starts as unknown so that the first
     * updateDeviceList call always redraws the label, whichever state it finds.
     */
    int printerFound = PRINTER_FIND_STATUS_UNKNOWN;
    static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
    static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
    static final int PRINTER_FIND_STATUS_FOUND = 2;
    static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
    /**
     * Counts device-list updates spent in the multiple-found or not-found state; when it reaches
     * zero the hint tooltip is shown again and the count is reset.
     */
    int searchRetries = 0;

    List<P2PService.PrinterDevice> wifiDeviceList;
    List<Object> p2pList; // may hold WifiP2pDevice or PrinterDevice entries

    public String[] classData = {"No printers found"};
    /**
     * Kept between 1 and Constants.MAX_COPIES by the plus and minus buttons, and sent with the
     * print job.
     */
    private int copiesNum = 1;

    ImageView imageView;
    Button buttonCancel;
    Button buttonPrint;
    TextView textSelectedPrinter;
    TextView textCopiesNum;
    ToolTipView myToolTipView;
    ToolTipRelativeLayout toolTipRelativeLayout;
    public Activity act = this;
    AlertDialog alert;


    ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preview_print_image);
        textSelectedPrinter = (TextView) findViewById(R.id.text_selected_printer);
        textCopiesNum = (TextView) findViewById(R.id.text_copies_num);
        textCopiesNum.setText("" + copiesNum);

        imageView = (ImageView) findViewById(R.id.imageview_previewPrintImage);
        Button plusCopies = (Button) findViewById(R.id.plus_copies);
        plusCopies.setOnClickListener(this);
        Button minusCopies = (Button) findViewById(R.id.minus_copies);
        minusCopies.setOnClickListener(this);


        buttonPrint = (Button) findViewById(R.id.button_print_preview_print);
        buttonPrint.setOnClickListener(this);
        buttonCancel = (Button) findViewById(R.id.button_print_preview_cancel);
        buttonCancel.setOnClickListener(this);

        // Registered before the first updateDeviceList so that later list changes refresh the
        // screen; onDestroy removes it again.
        P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        toolTipRelativeLayout.setOnTouchListener(this);
        textSelectedPrinter.setOnClickListener(this);
        myToolTipView = null;
        alert = null;
        updateDeviceList();
        // The image URI comes from the originalUri string extra and is kept so that print time can
        // decode the file again.
        if ( getIntent() != null ) {
            originalUri =  Uri.parse(getIntent().getStringExtra("originalUri"));

            // Runs synchronously on the calling thread
            new Thread(new Runnable() {
                public void run() {
                    try {
                        LargeImageOpener lio = new LargeImageOpener(PreviewPrintImageActivity.this);

                        // Any failure to open the image is only logged, which leaves the preview
                        // empty while the rest of the screen still works.
                        originalBitmap = lio.openImage(originalUri);
                        if (imageView != null) {
                            imageView.setPadding(0, 0, 0, 0);
                            imageView.setImageBitmap(originalBitmap);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).run();
        }
    }

    public void onClick(View v) {


        // The tooltip and the printer label act alike: with several printers they open a chooser,
        // and with none they open the Wi-Fi settings.
        if (v == myToolTipView || v == textSelectedPrinter) {
            if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND) {
                if (p2pList != null) {
                    List<String> printerList = new ArrayList<String>();
                    // Entries may be of either device type, so each is first cast to WifiP2pDevice
                    // and, if that cast throws, to PrinterDevice; objects of any other type add no
                    // name.
                    for (Object device : p2pList) {
                        try {
                            printerList.add(((WifiP2pDevice) device).deviceName);
                        } catch (Exception e) {
                            try {
                                printerList.add(((P2PService.PrinterDevice) device).deviceName);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final CharSequence[] chars = printerList.toArray(new CharSequence[printerList.size()]);

                    builder.setTitle(R.string.select_printer);
                    builder.setItems(chars, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Resetting printerFound to unknown makes the next updateDeviceList
                            // redraw the label and tooltip for whatever state the connection leads
                            // to.
                            P2PService.startConnection(p2pList.get(item));
                            printerFound = PRINTER_FIND_STATUS_UNKNOWN;
                        }
                    });
                    alert = builder.create();
                    // updateDeviceList does nothing while alert is set, so clearing it on dismiss
                    // lets list changes update the screen again.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            alert = null;
                        }
                    });
                    alert.show();
                    if (myToolTipView != null) {
                        myToolTipView.remove();
                    }
                    myToolTipView = null;
                }
            }
            else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
                // With no printer seen, the tap opens the system Wi-Fi network picker so the user
                // can join the printer's network.
                Intent dialogIntent = new Intent(
                        WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(dialogIntent);
            }
        }
        int id = v.getId();
        if (id == R.id.button_print_preview_print) {
            // Created on the UI thread inside onClick, so handleMessage runs there. It is reached
            // whether or not the job was queued, because the worker sends the message after its
            // catch.
            final Handler printHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    pd.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(PreviewPrintImageActivity.this, PrintStatus.class);
                    startActivity(intent);
                    finish();
                }
            };
            try {
                // Always prints to the first available device. If the list is null or empty, the
                // exception is caught below before the progress dialog appears, so the tap does
                // nothing.
                P2PService.PrinterDevice printerDevice = wifiDeviceList.get(0);
                pd = new ProgressDialog(this);
                pd.setMessage("");
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            File outputDir = getCacheDir(); // context being the Activity pointer
                            File outputFile = File.createTempFile("print", ".jpg", outputDir);

                            FileOutputStream out = new FileOutputStream(outputFile);
                            // The image is decoded again from the URI's file, not taken from
                            // originalBitmap, so the printed image comes from the file on disk;
                            // turned as the preview shows it and subsampled to the print size.
                            Bitmap b = LargeImageOpener.getScaledAndRotatedBitmap(PreviewPrintImageActivity.this, originalUri,
                                    Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, false);
                            // Written at JPEG quality 80 into a new temp file in the app's cache
                            // directory.
                            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            b.recycle();
                            out.close();

                            // Input and output are the same path, so the temp file is replaced in
                            // place by the print-ready version, built from the file's own
                            // orientation and Constants.sharpenMethod, before it is queued.
                            Utils.preparePrint(outputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                                    Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(outputFile.getAbsolutePath()), Constants.sharpenMethod);
                            // The job carries the copy count as it stands when this line runs,
                            // together with the device taken when print was tapped.
                            PrintService.addPrintJob(outputFile.getAbsolutePath(), copiesNum,printerDevice);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        printHandler.sendEmptyMessage(0);
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.button_print_preview_cancel) {
            finish();
        } else if (id == R.id.plus_copies) {
            // Increments stop at Constants.MAX_COPIES and decrements stop at 1, so the count never
            // leaves that range.
            if (copiesNum != Constants.MAX_COPIES) {
                copiesNum++;
                textCopiesNum.setText("" +copiesNum);
            }
        } else if (id == R.id.minus_copies) {
            if (copiesNum != 1) {
                copiesNum--;
                textCopiesNum.setText("" +copiesNum);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops list-change messages from P2PService from reaching this screen once it is
        // destroyed.
        P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
    }
    /**
     * Each message, whatever its content, triggers a full updateDeviceList.
     */
    Handler deviceListChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateDeviceList();
        }
    };

    void updateDeviceList() {
        boolean printerConnected;
        // Skipped while the chooser dialog is open, so the list the user is picking from is not
        // replaced underneath them.
        if(alert == null) {
            wifiDeviceList = P2PService.availableDevices;
            printerConnected = (wifiDeviceList != null && wifiDeviceList.size() > 0);

            if (printerConnected) {
                // Only a change into the found state updates the UI; later updates while still
                // found leave the label alone, even if the first device changes.
                if (printerFound != PRINTER_FIND_STATUS_FOUND) {
                    printerFound = PRINTER_FIND_STATUS_FOUND;
                    buttonPrint.setEnabled(true);
                    textSelectedPrinter.setText(wifiDeviceList.get(0).deviceName);
                    if (myToolTipView != null) {
                        myToolTipView.remove();
                        myToolTipView = null;
                    }
                }
            }
            else {
                // A connection in progress takes priority over listed peers: printing stays
                // disabled and the label names the device being joined.
                if(P2PService.widiConnectionInProgress){
                    buttonPrint.setEnabled(false);
                    textSelectedPrinter.setText(getString(R.string.connecting_to) + " " + P2PService.connectingP2PDeviceName);
                    if (myToolTipView != null) {
                        myToolTipView.remove();
                        myToolTipView = null;
                    }
                }
                else if (P2PService.p2pList.size() > 0) {
                    // Trace: entering this state sets searchRetries to 3; the next updates lower
                    // it to 2, 1 and then 0, and that third update shows the tooltip again and
                    // resets it to 3.
                    searchRetries--;
                    p2pList = P2PService.p2pList;
                    if (printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND || searchRetries <= 0) {
                        printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
                        searchRetries = 3;
                        buttonPrint.setEnabled(false);
                        textSelectedPrinter.setText(R.string.multiple_printers_available);
                        String text = getString(R.string.multiple_connect_hint);
                        // The placeholder network name in the hint text is rewritten with
                        // P2PService.brandName.
                        text = text.replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");
                        showToolTip(text, R.id.text_selected_printer);
                    }
                }
                else {
                    searchRetries--;
                    if (printerFound != PRINTER_FIND_STATUS_NOTFOUND || searchRetries <= 0) {
                        printerFound = PRINTER_FIND_STATUS_NOTFOUND;
                        // Same cycle as above but starting from 5, so in the not-found state the
                        // hint reappears on every fifth update.
                        searchRetries = 5;
                        buttonPrint.setEnabled(false);
                        textSelectedPrinter.setText(R.string.no_printers_found);
                        String text = getString(R.string.connect_to_wifi_hint);
                        text = text.replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");
                        showToolTip(text, R.id.text_selected_printer);
                    }
                }
            }
        }

    }

    /**
     * Touches on the tooltip layout close an open tooltip and are consumed only then; otherwise
     * false lets the touch pass on.
     */
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        if (myToolTipView != null) {
            myToolTipView.remove();
            myToolTipView = null;
            result =  true;
        }
        return result;
    }


    /**
     * Removes any current tooltip first so only one is shown, then anchors a red one to the given
     * view. Its click goes to onClick, which treats it like a tap on the printer label.
     */
    private void showToolTip(String text, int viewId) {
        if (myToolTipView != null) {
            myToolTipView.remove();
        }
        myToolTipView = null;
        final ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(Color.RED)
                .withTextColor(Color.WHITE)
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(viewId));
        myToolTipView.setOnClickListener(this);
    }

}
