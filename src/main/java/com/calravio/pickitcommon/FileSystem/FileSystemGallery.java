/*
 * Browses one directory on the printer's storage through a shared PrintController and opens a
 * chosen file in PreviewActivity. onCreate reads the directory from the DIR extra, defaulting to
 * "0:". After 100 ms, initialGetHandler points the controller's fileSystemHandler at this
 * activity's handler and asks for the listing. The controller's replies arrive as message codes,
 * and printFile decides whether a reply is the listing or the bytes of a chosen file. Thumbnail
 * tasks share the controller and wait on the static latch, which the handler counts down; a file
 * fetch asked for while a thumbnail is awaited is put off until that wait is released.
 */
package com.calravio.pickitcommon.FileSystem;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FileSystemGallery extends PickitActivity {

    ListView listView;
    PrintController pc;

    /**
     * When non-null, the next code-1 result is treated as this file's bytes rather than a
     * directory listing.
     */
    PrintController.CalravioFile printFile;
    RelativeLayout progressBar = null;

    String currentDirectory;

    boolean gotResults = false;

    public List<PrintController.CalravioFile> files = new ArrayList<PrintController.CalravioFile>();

    /**
     * Static cache of raw thumbnail bytes keyed by "directory/filename", shared by every gallery
     * instance; entries are only added in this code.
     */
    public static HashMap<String, byte[]> thumbStore = new HashMap<String, byte[]>();

    boolean gettingThumbnails = true;

    /**
     * Static, so a thumbnail task in any instance sets it before asking the printer, and this
     * handler releases it on codes 2 and 5.
     */
    public static CountDownLatch latch = null;

    /**
     * When true, thumbnail tasks return without asking the printer; set on pause and when a file
     * is chosen, cleared on resume.
     */
    public boolean stopOthers = false;

    /**
     * Number of extra listing attempts at the root before the USB alert; it starts at 0, so the
     * first root failure shows the alert.
     */
    int initialRetry = 0;

    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what==1)
            {
                gotResults = true;

                Log.d("test", "Got results!");

                // No chosen file, so pc.files holds a listing; an empty one hides the list and
                // explains why.
                if(printFile == null) {
                    if (pc.files.size() == 0) {
                        listView.setVisibility(View.GONE);

                        if (PrintService.printInProgress()) {
                            showAlert(getString(R.string.cannot_browse_when_printing));
                        } else {
                            if (currentDirectory.equalsIgnoreCase("0:")) {
                                showUSBNotConnectedAlert();
                            }
                        }

                    } else {
                        // Copied into this activity's own list, so the adapter does not hold
                        // pc.files itself.
                        files.clear();
                        files.addAll(pc.files);

                        CustomListAdapter adapter = new CustomListAdapter(FileSystemGallery.this, files);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    }
                }else
                {
                    try {
                        File outputDir = getCacheDir();
                        File tempFile = null;
                        // The received bytes go to a temporary .jpg in the cache directory, and
                        // its path is the only thing passed to the preview.
                        tempFile = File.createTempFile("fromprinter", ".jpg", outputDir);
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        fos.write(pc.usbFileData);
                        fos.close();
                        progressBar.setVisibility(View.GONE);

                        Intent printIntent = new Intent(FileSystemGallery.this, PreviewActivity.class);
                        printIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,
                                tempFile.getAbsolutePath());
                        startActivity(printIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }
                progressBar.setVisibility(View.GONE);
            }else if(msg.what==0)
            {
                progressBar.setVisibility(View.GONE);

                if(!gotResults)
                {
                    Log.d("test", "No results...");
                }
            }else if(msg.what==2)
            {
                Log.d("test", "Failed to get file data...");
                if(PrintService.printInProgress())
                {
                    showAlert(getString(R.string.cannot_browse_when_printing));
                }else if(latch == null || latch.getCount() == 0)
                {
                    // No thumbnail is awaited, so the listing or the chosen file failed; a failure
                    // while one is awaited is that thumbnail's, and the deferred fetch goes on below.
                    progressBar.setVisibility(View.GONE);
                    // When no file was chosen, the listing itself failed; at the root this retries
                    // while initialRetry lasts, otherwise it reports.
                    if(printFile == null)
                    {
                        if (currentDirectory.equalsIgnoreCase("0:")) {
                            if (initialRetry > 0) {
                                initialRetry--;
                                initialGetHandler.sendEmptyMessageDelayed(0, 100);
                            } else {
                                showUSBNotConnectedAlert();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Unable to get data", Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), "Unable to get data", Toast.LENGTH_LONG).show();
                    }
                }else {
                    // Issues the file fetch that code 4 put off. If that throws, printFile is
                    // cleared and code 2 is posted again; by then the latch is at zero, so it
                    // takes the listing-failure branch.
                    if (printFile != null) {
                        try {
                            pc.fileSystemGet(currentDirectory, printFile, false);
                        } catch (Exception e) {
                            printFile = null;
                            handler.sendEmptyMessage(2);
                        }
                    }
                }

                // Counted down after any deferred fetch is issued, which wakes the waiting
                // thumbnail task; that task then sees stopOthers and returns.
                if(latch!=null) {
                    latch.countDown();
                }
            }else if(msg.what==3)
            {
                Toast.makeText(getApplicationContext(), "Printer crash. Please restart printer.", Toast.LENGTH_LONG).show();
            }else if(msg.what==4)
            {
                try {
                    // Shows progress and stops further thumbnails; with a thumbnail in flight the
                    // fetch is left to the code 2 or 5 that releases it.
                    progressBar.setVisibility(View.VISIBLE);
                    stopOthers = true;
                    if (latch == null) {
                        pc.fileSystemGet(currentDirectory, printFile, false);
                    }
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }else if(msg.what==5)
            {
                if(latch!=null)
                {
                    latch.countDown();
                }
                //Release a pending thumbnail wait and fetch the selected file if there is one
                if(printFile != null) {
                    try {
                        pc.fileSystemGet(currentDirectory, printFile, false);
                    } catch (Exception e) {
                        printFile = null;
                        handler.sendEmptyMessage(2);
                    }
                }
            }else if(msg.what==6)
            {
                showAlert(getString(R.string.cannot_browse_when_printing));
            }
        }
    };

    Handler initialGetHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            try {

                // Claims the shared controller for this activity so its replies reach this
                // handler. Any exception here, such as no controller, hides the list and shows the
                // printing or docking alert.
                pc = DeviceButtonListener.getPrintController();
                pc.fileSystemMode = true;
                pc.fileSystemHandler = handler;

                Log.d("test", "Getting directory: " + currentDirectory + " " + pc);

                pc.fileSystemGet(currentDirectory, null, false);
            }catch (Exception ex)
            {
                listView.setVisibility(View.GONE);
                if(PrintService.printInProgress())
                {
                    showAlert(getString(R.string.cannot_browse_when_printing));
                }else {
                    showAlert(getString(R.string.dock_to_use_function));
                }
                ex.printStackTrace();
            }
        }
    };

    /**
     * The dialog cannot be cancelled, so only its OK button closes it, and that also finishes this
     * activity.
     */
    void showAlert(String text)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_connect_message);
        TextView tv = (TextView)dialog.findViewById(R.id.textview_dialog_connect);
        tv.setText(text);

        try {
            TextView okButton = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        dialog.setCancelable(false);

        dialog.show();
    }

    void showUSBNotConnectedAlert()
    {
        showAlert(getString(R.string.could_not_read_from_usb));
    }

    @Override
    protected void onPause() {
        // Drops the chosen file, takes the controller out of file-system mode and stops thumbnail
        // tasks while another screen is on top.
        printFile = null;

        if(pc!=null) {
            pc.fileSystemMode = false;
        }

        stopOthers = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A child gallery opened for a subdirectory pointed fileSystemHandler at its own handler,
        // so this one takes it back on return.
        if(pc!=null) {
            pc.fileSystemMode = true;
            pc.fileSystemHandler = handler;
        }

        stopOthers = false;
        // The latch is static and may still be left by another instance, so it is cleared before
        // new thumbnail work starts.
        latch = null;
        printFile = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("test", "FileSystemGallery: ONCREATE");

        setContentView(R.layout.activity_filesystem_gallery);

        listView = (ListView) findViewById(R.id.list);
        progressBar = (RelativeLayout)findViewById(R.id.progress_preview);

        Bundle b = getIntent().getExtras();

        if(b!=null)
        {
            currentDirectory = b.getString("DIR");
        }else
        {
            currentDirectory = "0:";
            latch = null;
        }

        // The listing request is posted 100 ms later instead of being made inside onCreate.
        initialGetHandler.sendEmptyMessageDelayed(0, 100);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrintController.CalravioFile itemValue = (PrintController.CalravioFile)listView.getItemAtPosition(position);

                // 0x10 is the directory attribute
                if((itemValue.attributes&0x10)== 0x10)
                {
                    Intent fsGalleryIntent = new Intent(FileSystemGallery.this, FileSystemGallery.class);
                    // The child directory is the current one plus "/" and the item's string form,
                    // so "0:" with item X gives "0:/X".
                    fsGalleryIntent.putExtra("DIR", currentDirectory + "/" + itemValue);
                    startActivity(fsGalleryIntent);
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down);

                }else
                {
                    try {
                        gettingThumbnails = false;
                        // Sets the file before posting code 4, because the handler reads printFile
                        // to decide what to fetch.
                        printFile = itemValue;
                        handler.sendEmptyMessage(4);
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
}
