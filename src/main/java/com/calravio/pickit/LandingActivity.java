/*
 * Serves as the app's start screen: it configures and starts the peer-to-peer discovery and print
 * services, unpacks bundled asset archives, and sends the user to info, camera, gallery or a
 * preview of an image shared from another app. Printer status reaches the screen through
 * deviceListChangedHandler, which P2PService messages while the activity is resumed. The handler
 * reads the service's static device lists and moves printerFound between unknown, not found, found
 * and multiple found. The status button and its tooltip act on that state, offering a chooser when
 * several printers are visible or the system Wi-Fi picker when none is.
 */
package com.calravio.pickit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.application.PickitApplication;
import com.calravio.pickitcommon.camera.CameraPreviewActivity;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.gallery.GalleryActivity;
import com.calravio.pickitcommon.gallery.GalleryScrollActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintController;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the click and touch listeners itself, so the buttons, the tooltip and the tooltip
 * layout all report back to onClick and onTouch here.
 */
public class LandingActivity extends PickitActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Status button whose background shows the connection state or the first device's battery
     * level; tapping it opens the printer chooser or the Wi-Fi settings.
     */
    Button buttonConnectionStatus;
    Button buttonConnectionStatusBack;
    TextView textViewConnectionStatus;

    ToolTipRelativeLayout toolTipRelativeLayout;
    ToolTipView myToolTipView;
    Animation fade, fadeOut;
    /**
     * Copy of the P2PService.p2pList reference taken when several printers are seen; its entries
     * are cast to WifiP2pDevice for the chooser, and chooser positions index into it.
     */
    List<Object> p2pList;

    /**
     * Holds one of the PRINTER_FIND_STATUS values; onResume resets it to unknown, the device-list
     * handler advances it, and onClick reads it to decide what the status button does.
     */
    int printerFound = 0;
    static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
    static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
    static final int PRINTER_FIND_STATUS_FOUND = 2;
    static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
    /**
     * Counts down device-list updates so the not-found and multiple-found messages are not
     * repainted on every update; it is reset to Constants.MAX_SEARCH_RETRIES each time such a
     * message is shown and on every resume.
     */
    int searchRetries = 0;
    WifiManager wifi;
    List<P2PService.PrinterDevice> wifiDeviceList;

    private static final int TAKE_PHOTO_CODE = 1;
    /**
     * Static so the capture target outlives a recreated activity while the camera app is in front;
     * the camera button sets it and onActivityResult reads it.
     */
    private static File tempFile;
    /**
     * While this is non-null the device-list handler drops every update; onCreate sets it to null.
     */
    AlertDialog alert;
    public static final int MULTIPLE_PERMISSIONS = 10;
    /**
     * The four runtime permissions checkPermissions verifies; all must already be granted at
     * creation for the discovery service to be started.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        // Static service and controller settings are assigned before either service is started
        // below, so the services see them from their first run; the brand name is also substituted
        // into the tooltip hints.
        P2PService.brandName = "Pickit";
        P2PService.brandName1 = "Cube";
        P2PService.brandName2 = "PicKit";
        P2PService.disableWifiWidi = false;
        P2PService.useBluetoothMode = false;
        P2PService.useAccessoryMode = false;
        // Firmware version and checksum values are stored as static fields on PrintController and
        // rewritten on every creation of this activity.
        PrintController.FIRMWARE_MAJOR_VERSION_MRVL = 9;
        PrintController.FIRMWARE_MINOR_VERSION_MRVL = 82;
        PrintController.FIRMWARE_MRVL_CHECKSUM = 46372;
        buttonConnectionStatus = (Button) findViewById(R.id.connectionStatusButton);
        buttonConnectionStatusBack = (Button) findViewById(R.id.connectionStatusButtonBack);
        textViewConnectionStatus = (TextView) findViewById(R.id.textview_connection);
        buttonConnectionStatus.setOnClickListener(this);
        Button infoButton = (Button) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(this);
        View cameraButton = findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(this);
        findViewById(R.id.galleryButton).setOnClickListener(this);

        // P2PService is started only when every listed permission is already granted; otherwise
        // checkPermissions has just shown the system request and discovery is not started from
        // here. PrintService is started in both cases.
        if (checkPermissions()) {
            Log.d("test", "STARTING WIFI");
            Intent intent = new Intent(this, P2PService.class);
            startService(intent);
        } else {
            Log.d("test", "Check permissions failed!");
        }
        Intent serviceIntent = new Intent(this, PrintService.class);
        startService(serviceIntent);

        // Each call unpacks the named bundled archive into the app cache, one after another, on
        // the main thread during creation.
        Utils.unpackZipToCache(this, "stickers");
        Utils.unpackZipToCache(this, "frames");
        Utils.unpackZipToCache(this, "collage");
        Utils.unpackZipToCache(this, "birthday");
        Utils.unpackZipToCache(this, "christmas");
        Utils.unpackZipToCache(this, "newyr");
        Utils.unpackZipToCache(this, "events");
        Utils.unpackZipToCache(this, "backgrounds");
        Utils.unpackZipToCache(this, "borders");
        Utils.unpackZipToCache(this, "filteroverlayimages");
        Utils.unpackZipToCache(this, "bizCards");

        fade = AnimationUtils.loadAnimation(this, R.anim.fade);
        // setFillAfter keeps the status text at the animation's final state after it plays once.
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_in_out_once);
        fadeOut.setFillAfter(true);
        buttonConnectionStatus.startAnimation(fade);
        // Get a reference for the toolTipRelativeLayout
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        // Touches on the layout go to onTouch, which closes an open tooltip.
        toolTipRelativeLayout.setOnTouchListener(this);
        myToolTipView = null;
        alert = null;
        // Restores the camera target saved in onSaveInstanceState when the process was killed
        // while the camera was open; the static value is replaced only when a saved path exists.
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
            tempFile = new File(savedInstanceState.getString("tempFile"));
        }
        // The launching intent is handled here and later ones in onNewIntent, so NFC tags, gallery
        // requests and shared images are processed on both paths.
        handleIntent(getIntent());

        // Set last, after the services are started and the launch intent handled.
        P2PService.appInitializationDone = true;
    }

    /**
     * Shows the agreement dialog only while the "agreed" flag in the named preferences is false,
     * and only the positive button sets it. The negative button ends the process with System.exit,
     * so the flag stays false and the dialog appears again on the next call.
     */
    public void showPrivacy(final Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences("fuji_terms", 0);
        boolean agreed = sharedPref.getBoolean("agreed", false);
        if (!agreed) {
            String msg = "어플리케이션을 실행하시면 아래와 같은 기능과 정보가 사용되며 아래의 내용에 동의하셔야 앱이 정상 실행됩니다. \n\n" +
                    "1.   사진 및 동영상 촬영\n" +
                    "2.   모든 인터넷 기능을 사용할 수 있습니다\n" +
                    "3.   휴대전화가 절전 모드로 전환되지 않도록 설정\n" +
                    "4.   실행 중인 앱 검색\n" +
                    "5.   기기에서 계정 검색\n";

            final AlertDialog privacyDialog = new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(msg)
                    .setNegativeButton("동의하지않음",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    System.exit(0);
                                }
                            })
                    .setPositiveButton("동의함",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putBoolean("agreed", true);
                                    // commit writes synchronously, so the flag is stored before
                                    // the dialog closes.
                                    editor.commit();
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            ((TextView) privacyDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onClick(View v) {
        // The tooltip and the status button share this branch, so tapping the hint acts like
        // tapping the button. The switch below runs afterwards for the same view.
        if (v == myToolTipView || v == buttonConnectionStatus) {
            // With several printers, names are listed in p2pList order so chooser positions map
            // straight back to p2pList entries, and the tooltip is closed once the chooser opens.
            // When no printer was found the system Wi-Fi picker opens instead; in the unknown and
            // found states nothing happens here.
            if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null) {
                List<String> printerList = new ArrayList<String>();
                for (Object device : p2pList) {
                    printerList.add(((WifiP2pDevice) device).deviceName);
                }
                showDialog(this, printerList);

                if (myToolTipView != null) {
                    myToolTipView.remove();
                }
                myToolTipView = null;
            } else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
                Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(intent);
            }
        }
        switch (v.getId()) {
            case R.id.infoButton:
                Intent infoIntent = new Intent(this, InfoActivity.class);
                startActivity(infoIntent);
                overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                break;
            case R.id.cameraButton:
                // The photo is written to tempFile through a content URI from the FileProvider
                // authority, which must match the provider declared for the app; the read-grant
                // flag lets the camera app use that URI. The result comes back to onActivityResult
                // with TAKE_PHOTO_CODE.
                final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                tempFile = getTempFile(this);
                Uri photoURI = FileProvider.getUriForFile(this, "com.calravio.pickit.GenericFileProvider", tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoURI);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, TAKE_PHOTO_CODE);
                overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                break;
            case R.id.galleryButton:
                final Intent galleryIntent = new Intent(this, GalleryActivity.class);
                startActivity(galleryIntent);
                overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                break;
        }
    }

    /**
     * Maps the first available device's battery reading to one of ten icons in bands of ten from
     * 700 up to 785. Branches are tested in order, so a shared boundary goes to the lower band:
     * 700 gives battery_10, 705 and 710 give battery_20, and 781 gives battery_100. Zero or
     * negative readings fall to the last branch, which shows the empty icon, reveals the back
     * button and blinks. With no devices nothing changes.
     */
    void setBatteryIcon() {
        if (P2PService.availableDevices.size() > 0) {
            int batLevel = P2PService.availableDevices.get(0).batteryLevel;

            // Stops the blinking so the battery icon shows steadily; only the empty branch
            // restarts it.
            buttonConnectionStatus.clearAnimation();
            if (batLevel > 0 && batLevel <= 700) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_10);
            } else if (batLevel >= 700 && batLevel <= 710) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_20);
            } else if (batLevel >= 710 && batLevel <= 720) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_30);
            } else if (batLevel >= 720 && batLevel <= 730) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_40);
            } else if (batLevel >= 730 && batLevel <= 740) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_50);
            } else if (batLevel >= 740 && batLevel <= 750) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_60);
            } else if (batLevel >= 750 && batLevel <= 760) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_70);
            } else if (batLevel >= 760 && batLevel <= 770) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_80);
            } else if (batLevel >= 770 && batLevel <= 780) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_90);
            } else if (batLevel >= 780 && batLevel <= 785) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_100);
            } else if (batLevel >= 785) {
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_100);
            } else {
                buttonConnectionStatusBack.setVisibility(View.VISIBLE);
                buttonConnectionStatus.startAnimation(fade);
                buttonConnectionStatus.setBackgroundResource(R.drawable.battery_empty);
            }
        }
    }

    void forceExit() {
        Log.d("test", "Force exit");
        System.exit(0);
    }

    @Override
    protected void onResume() {
        // A flag set elsewhere asks the app to close when this screen returns; the exit runs 500
        // ms later on the main thread, after the rest of onResume. Clearing the flag first keeps a
        // later resume from scheduling another exit.
        if (PickitApplication.closeOnResume) {
            Log.d("test", "Calling System.exit in LandingActivity...");
            PickitApplication.closeOnResume = false;
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    forceExit();
                }
            }, 500);
        }
        super.onResume();

        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If Wi-Fi is off the user is asked to turn it on; "Yes" enables it through WifiManager
        // and "No" leaves it off. The dialog cannot be cancelled, so one of the two buttons must
        // be chosen.
        if (!wifi.isWifiEnabled()) {
            String wifiOffString = getString(R.string.wifi_off);

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(wifiOffString)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            wifi.setWifiEnabled(true);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        // Each resume starts the status display from scratch: unknown status, a full retry count
        // and the searching text, until the handler's next message.
        printerFound = PRINTER_FIND_STATUS_UNKNOWN;
        searchRetries = Constants.MAX_SEARCH_RETRIES;

        textViewConnectionStatus.setText(R.string.searching);

        // Registered here and removed in onPause, so status messages reach this screen only while
        // it is in the foreground.
        P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
        try {
            // Paints the found state at once when a device is already known, without waiting for a
            // handler message; any exception while reading the shared list is ignored.
            if (P2PService.availableDevices.size() > 0) {
                textViewConnectionStatus.setText(R.string.printer_found);
                textViewConnectionStatus.startAnimation(fadeOut);
                setBatteryIcon();
            }
        } catch (Exception e) {
        }
        // Starts the update check with a handler that ignores its reply.
        Utils.checkUpdateAvailable(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        });
    }

    @Override
    protected void onPause() {
        P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The camera's file is kept in the saved state too, for a photo result that comes back
        // after the process was killed.
        if (tempFile != null) {
            state.putString("tempFile", tempFile.getPath());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both services started in onCreate are stopped when this activity is destroyed, so
        // discovery and printing end with the start screen.
        stopService(new Intent(this, P2PService.class));
        stopService(new Intent(this, PrintService.class));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture with TAKE_PHOTO_CODE is handled; cancelled captures and other
        // request codes are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PHOTO_CODE) {
                // tempFile is static, so it survives activity recreation while the camera app is
                // in front; after the process was killed, onCreate restores it from the saved
                // state. It must have been set by the camera button before this result arrives.
                Uri imageFileUri = Uri.fromFile(tempFile);
                // The media-scanner broadcast adds the new photo to the device's media store so
                // gallery views can list it.
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageFileUri));

                // The preview gets the file URI as a string extra under
                // Constants.CAMERA_CAPTURE_FILE_URI; failures, including Errors, are printed and
                // swallowed, leaving the user on this screen.
                try {
                    String curImgURI = imageFileUri.toString();
                    Intent previewIntent = new Intent();
                    previewIntent.setClass(this, CameraPreviewActivity.class);
                    previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, curImgURI);
                    startActivity(previewIntent);
                } catch (Exception e) {

                    e.printStackTrace();
                } catch (Error e) {

                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private File getTempFile(Context context) {
        File path = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.app_name));
        if (!path.exists()) {
            path.mkdir();
        }
        String filename = DateFormat.format("ddMMMyyyy_hhmmss", new Date())
                .toString();
        return new File(path, filename + ".jpg");
    }

    /**
     * Keeps at most one tooltip: any open one is removed before the new one is anchored to the
     * given view. The new tooltip's click listener is this activity, so taps on it go to onClick.
     */
    private void showToolTip(String text, int viewID) {
        if (myToolTipView != null) {
            myToolTipView.remove();
        }
        myToolTipView = null;
        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(0xFF91BE49)
                .withTextColor(Color.BLACK)
                .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                ;
        myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(viewID));
        myToolTipView.setOnClickListener(this);
    }

    // To remove the tool tip on any screen touch
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch anywhere on the layout closes an open tooltip and is consumed; with no tooltip
        // open the touch passes through.
        if (myToolTipView != null) {
            myToolTipView.remove();
            myToolTipView = null;
            return true;
        }
        return false;
    }

    //Handle NFC
    @SuppressLint("InlinedApi")
    private void handleIntent(Intent intent) {
        // Three cases in order: an NDEF tag shows its first record's payload in a toast, a
        // "ShowGallery" extra opens the scrolling gallery with load type 3, and anything else goes
        // to startIntent. The NFC branch expects at least one message holding at least one record.
        String action = intent.getAction();
        Log.d("test", "New intent: " + action + ", " + intent);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            NdefRecord relayRecord = msg.getRecords()[0];
            // The payload bytes are decoded with the platform default charset.
            String nfcData = new String(relayRecord.getPayload());
            Log.d("test", "TAG DISCOVERED: " + nfcData);
            Toast.makeText(this, "Found NFC: " + nfcData, Toast.LENGTH_SHORT).show();
        } else if (intent.getBooleanExtra("ShowGallery", false)) {
            final Intent galleryScrollIntent = new Intent();
            galleryScrollIntent.setClass(this, GalleryScrollActivity.class);
            galleryScrollIntent.putExtra("load_type", 3);
            startActivity(galleryScrollIntent);
        } else {
            startIntent(intent);
        }
    }

    /*
        * Handle an image shared to the app with ACTION_SEND
        */
    void startIntent(Intent intent) {
        Log.d("test", "LANDINGACTIVITY: START INTENT " + intent);
        try {
            // Acts only on ACTION_SEND with an image MIME type; any other action or type, or no
            // type at all, leaves the screen unchanged. Any exception is printed and swallowed.
            String action = intent.getAction();

            // Receive an Intent. Returns the mime type of intent data.
            // If the intent doesn't have data, this will return null.
            String type = intent.getType();

            if (type != null) {
                if (Intent.ACTION_SEND.equals(action)) {
                    Log.d("test", "LANDINGACTIVITY: ACTION_SEND");
                    if (type.startsWith("image/")) {
                        Uri myUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        Log.d("test", "LANDINGACTIVITY: INTENT image/" + myUri);
                        Intent launchIntent = null;
                        // Check for lollicam
                        if (myUri.toString().contains("com.calravio.lollicam")) {
                            myUri = Uri.parse(LargeImageOpener.getRealPathFromURI(this, myUri));
                            String env = Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DCIM).getAbsolutePath();
                            Log.d("test", "ENVIRONMENT: " + env + "::" + myUri);
                            String fileName = myUri.toString().substring(myUri.toString().indexOf("DCIM/") + 5);
                            myUri = Uri.parse(env + "/" + fileName);
                        } else if (myUri.toString().startsWith("file:///")) {

                        } else {
                            // Other URIs, such as content URIs, are copied into a temporary JPEG
                            // so the preview gets a file URI; deleteOnExit marks it for removal
                            // when the VM exits. If the copy throws, myUri keeps the original URI
                            // and the preview still opens with it; if opening the stream or
                            // creating the file throws, the outer catch ends the method with no
                            // preview.
                            Log.d("test", "Received file " + myUri);
                            InputStream is = getContentResolver().openInputStream(myUri);

                            File destFile = File.createTempFile("preview", ".jpg");
                            destFile.deleteOnExit();
                            FileOutputStream fos;
                            try {
                                fos = new FileOutputStream(destFile);
                                Utils.copyFile(is, fos);
                                fos.close();
                                myUri = Uri.fromFile(destFile);
                                Log.d("test", "Created temp file: " + myUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // All three branches meet here, and the preview receives the final URI as
                        // intent data.
                        launchIntent = new Intent(this, PreviewActivity.class);
                        launchIntent.setData(myUri);
                        startActivity(launchIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        Log.d("test", "RECEIVED INTENT: " + myUri + " " + intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Each new intent goes through the same handling as the launching one, before the
        // superclass runs.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Runs on the main thread for each device-list message from P2PService and decides the status
     * display. It checks in priority order: an available device, a connection failure, a
     * connection in progress, visible peers, and finally nothing found; only the first matching
     * case acts.
     */
    Handler deviceListChangedHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (alert != null) return;

            wifiDeviceList = P2PService.availableDevices;
            boolean printerAvailable = (wifiDeviceList != null && wifiDeviceList.size() > 0);
            if (printerAvailable) {
                // The found text and the tooltip removal happen once per change into the found
                // state, while the battery icon is refreshed on every update.
                if (printerFound != PRINTER_FIND_STATUS_FOUND) {
                    printerFound = PRINTER_FIND_STATUS_FOUND;
                    textViewConnectionStatus.setText(R.string.printer_found);
                    textViewConnectionStatus.setAnimation(null);
                    if (myToolTipView != null) {
                        myToolTipView.remove();
                        myToolTipView = null;
                    }
                }
                setBatteryIcon();
            } else if (P2PService.cannotConnect) {
                // The failure flag is cleared before the alert, so one failure produces one alert.
                P2PService.cannotConnect = false;
                Utils.showLollipopAlert(LandingActivity.this);
            } else if (P2PService.widiConnectionInProgress) {
                // Names the device being connected to, blinks the orange icon with the back button
                // hidden, and closes the tooltip.
                String text = getString(R.string.connecting_to) + " " + P2PService.connectingP2PDeviceName;
                textViewConnectionStatus.setText(text);
                textViewConnectionStatus.startAnimation(fadeOut);
                buttonConnectionStatus.startAnimation(fade);
                buttonConnectionStatusBack.setVisibility(View.INVISIBLE);
                buttonConnectionStatus.setBackgroundResource(R.drawable.connection_orange);
                if (myToolTipView != null) {
                    myToolTipView.remove();
                    myToolTipView = null;
                }
            } else if (P2PService.p2pList.size() > 0) {
                // The first update with several peers shows the chooser hint at once because the
                // status changes; later updates only count down and repaint when the count reaches
                // zero. With MAX_SEARCH_RETRIES of 3, the hint is repainted on every third further
                // update.
                searchRetries--;
                p2pList = P2PService.p2pList;
                if (printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND || searchRetries <= 0) {
                    searchRetries = Constants.MAX_SEARCH_RETRIES;
                    printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
                    String text = getString(R.string.multiple_printers_available);
                    textViewConnectionStatus.setText(text);
                    textViewConnectionStatus.startAnimation(fadeOut);
                    buttonConnectionStatus.clearAnimation();
                    buttonConnectionStatusBack.setVisibility(View.INVISIBLE);
                    buttonConnectionStatus.setBackgroundResource(R.drawable.connection_orange);
                    String hint = getString(R.string.multiple_connect_hint);
                    // The hint's fixed network name pattern is rewritten with the configured brand
                    // name.
                    hint = hint.replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");
                    showToolTip(hint, R.id.connectionStatusButton);
                }
            } else {
                // While the status is unknown or not found, the message appears only when the
                // count runs out. Starting from a count of 3 after onResume, two empty updates do
                // nothing (2, then 1) and the third (0) shows it and resets the count. From found
                // or multiple found, the first empty update shows it immediately.
                searchRetries--;
                if ((printerFound == PRINTER_FIND_STATUS_NOTFOUND || printerFound == PRINTER_FIND_STATUS_UNKNOWN) && searchRetries > 0) {
                    //Do nothing
                } else {
                    searchRetries = Constants.MAX_SEARCH_RETRIES;
                    printerFound = PRINTER_FIND_STATUS_NOTFOUND;
                    textViewConnectionStatus.setText(R.string.no_printers_found);
                    buttonConnectionStatus.startAnimation(fade);
                    buttonConnectionStatusBack.setVisibility(View.INVISIBLE);
                    buttonConnectionStatus.setBackgroundResource(R.drawable.connection_orange);
                    // The hint gets the network password appended and the brand name substituted,
                    // then becomes the tooltip on the status button.
                    String text = getString(R.string.connect_to_wifi_hint) + " (PWD: 12345678)";
                    text = text.replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");
                    showToolTip(text, R.id.connectionStatusButton);
                }
            }
        }
    };

    /**
     * Builds an untitled dialog listing the given names. Tapping a row starts a connection to the
     * p2pList entry at that position and resets the status to unknown, so the next handler message
     * repaints from scratch; the dialog then closes. Positions match only while printerNames
     * follows p2pList's order, as onClick builds it.
     */
    private void showDialog(Activity activity, List<String> printerNames) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, printerNames);
        final Dialog dialog = new Dialog(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_printer_list, null);

        ListView lv = (ListView) convertView.findViewById(R.id.printer_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                P2PService.startConnection(p2pList.get(position));
                printerFound = PRINTER_FIND_STATUS_UNKNOWN;
                dialog.dismiss();
            }
        });

        // The title feature must be requested before setContentView, as Dialog requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(convertView);
        dialog.show();
    }

    /**
     * Collects every permission not yet granted and requests them all in one system dialog under
     * MULTIPLE_PERMISSIONS. Returns true only when nothing is missing; false means the request has
     * just been shown.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }
}
