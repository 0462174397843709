/*
 * Shows a captured photo as a print preview and sends it to a printer. onCreate reads the photo
 * URI from the launching intent and builds a PrintDialog bound to the shared handler. onResume
 * shows the progress overlay and loadBitmap decodes the photo on a worker thread, then posts
 * message 0 so setPreview lays out the framed or plain preview on the UI thread. Mode changes from
 * the dialog re-run setPreview. A print request renders a print file on another worker thread,
 * queues it with PrintService and posts message 1, which hides the overlay and opens the print
 * status screen.
 */
package com.calravio.pickitcommon.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.helpers.Common;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.ImageUtils;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;
import com.calravio.pickitcommon.print.PrintDialog;
import com.calravio.pickitcommon.print.PrintStatus;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraPreviewActivity extends PickitActivity implements View.OnClickListener {

    CameraSurface preview;
    Camera camera;
    Button buttonClick;
    FrameLayout layout_2;
    ImageView imageViewPolaroid;
    ImageView imageView;
    ImageView printAreaPortrait;
    ImageView printAreaLandscape;
    RelativeLayout nonPolaroid;
    RelativeLayout polaroid;
    ButtonWithText editButton;
    /**
     * Created in onCreate with this activity's handler, so its mode and print messages arrive in
     * handleMessage; isPolaroidMode() returning 0 selects the plain layout and any other value the
     * framed one.
     */
    PrintDialog printDialog;
    /**
     * Overlay shown while decoding or printing; assigned in onCreate, so every handler branch that
     * touches it relies on onCreate having run first.
     */
    RelativeLayout progressBar = null;
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there; the
     * worker threads in this class post to it instead of touching views themselves.
     */
    Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            // Message 1 comes from the print worker once the job is queued or rendering failed.
            if (msg.what == 1) {
                progressBar.setVisibility(View.GONE);
                Intent printIntent = new Intent();
                printIntent.setClass(CameraPreviewActivity.this, PrintStatus.class);
                startActivity(printIntent);
            }

            // Message 0 comes from loadBitmap after the decode attempt; if setPreview throws, for
            // instance because decoding left originalBitmap null and a branch reads its size, the
            // catch still hides the overlay.
            if (msg.what == 0){
                try{
                    setPreview();
                    progressBar.setVisibility(View.GONE);
                }catch(Exception ex){
                    progressBar.setVisibility(View.GONE);
                }
            }else if (msg.what == PrintDialog.MESSAGE_NONPOLAROID_MODE){
                setPreview();
            }else if (msg.what == PrintDialog.MESSAGE_POLAROID_MODE){
                setPreview();
            }else if (msg.what == PrintDialog.MESSAGE_PRINT_START){
                progressBar.setVisibility(View.VISIBLE);
                // The first entry of availableDevices is the print target, and its type is
                // recorded in Constants before the worker starts.
                final P2PService.PrinterDevice device = P2PService.availableDevices.get(0);
                Constants.setPrinterType(device.deviceType);
                new Thread(new Runnable(){
                    public void run(){
                        try {
                            File outputDir = CameraPreviewActivity.this.getCacheDir();
                            // The rendered page goes into a temporary JPEG in the cache directory
                            // and is handed to PrintService by absolute path.
                            File tempFile = File.createTempFile("print", ".jpg", outputDir);
                            String path = originalUri.getPath();
                            Log.d("test", "Loading file: " + path);
                            // Any non-zero mode renders a framed print: the photo fills a window
                            // inside a white page.
                            if (printDialog.isPolaroidMode() != 0) {
                                int width = Constants.PRINT_POLAROID_WIDTH;
                                int height = Constants.PRINT_POLAROID_HEIGHT;
                                int left = Constants.PRINT_POLAROID_LEFT;
                                int top = Constants.PRINT_POLAROID_TOP;
                                int docWidth = Constants.PRINT_WIDTH;
                                int docHeight = Constants.PRINT_HEIGHT;
								boolean isPortrait = ImageUtils.isPortraitImage(getApplicationContext(), path);
                                // For a landscape photo on a non-square page, the window size, its
                                // offsets and the page size are all swapped; for example, a
                                // 500x700 window at (50,60) on a 600x900 page becomes 700x500 at
                                // (60,50) on a 900x600 page.
                                if (!ImageUtils.isPortraitImage(getApplicationContext(), path) && Constants.PRINT_WIDTH != Constants.PRINT_HEIGHT){
                                    width = Constants.PRINT_POLAROID_HEIGHT;
                                    height = Constants.PRINT_POLAROID_WIDTH;
                                    int t = left;
									left = top;
									top = t;
                                    t = docWidth;
                                    docWidth = docHeight;
                                    docHeight = t;
                                    isPortrait = false;
                                }
                                // The scaled bitmap may be larger than the window, so srcRect
                                // below takes a centred window-sized crop: a 800x700 bitmap and a
                                // 700x500 window give (50,100,750,600).
                                Bitmap bm = LargeImageOpener.getScaledAndRotatedBitmap(getApplicationContext(), Uri.parse(path), width, height, false);
                                Log.d("test", "Preparing polaroid print 1: " + docWidth + ", " + docHeight+", "+left+", "+top+", "+bm.getWidth()+", "+bm.getHeight()+": "+width+","+height);
                                // The page starts as an all-white ARGB bitmap, so everything
                                // outside the window prints as border.
                                Bitmap bmp = Bitmap.createBitmap(docWidth, docHeight, Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(bmp);
                                c.drawColor(Color.WHITE);
                                Rect dstRect = new Rect(left, top, left + width, top + height);
                                // For portrait photos on the dock printer the top offset is
                                // measured from the bottom edge: with a 900 page height, 700
                                // window height and 60 top, the window spans 140 to 840.
                                if (isPortrait && Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK){
                                    dstRect = new Rect(left, docHeight - height - top, left + width, docHeight - top);
                                }
                                // The clip confines both bitmap draws below to dstRect, keeping
                                // the white border untouched.
                                c.clipRect(dstRect);
                                Rect srcRect = new Rect((bm.getWidth() - width) / 2, (bm.getHeight() - height) / 2, (bm.getWidth() - width) / 2 + width, (bm.getHeight() - height) / 2 + height);
                                c.drawBitmap(bm, left, top, new Paint());
								Log.d("test", ":::: "+dstRect+" : "+srcRect);
                                c.drawBitmap(bm, srcRect, dstRect, new Paint());
                                FileOutputStream fos = new FileOutputStream(tempFile);
                                // JPEG quality 90; the page bitmap is recycled once written,
                                // because only the file is passed on.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();
                                bmp.recycle();
                            } else {
                                // Plain mode delegates to Utils.preparePrint, which writes the
                                // page-sized result straight into the temp file using the photo's
                                // orientation and the configured sharpen method.
                                Utils.preparePrint(path, tempFile.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(path), Constants.sharpenMethod);
                            }
                            // The copy count is read from the dialog at this point, so it reflects
                            // the dialog state when the worker runs.
                            PrintService.addPrintJob(tempFile.getAbsolutePath(), printDialog.getCopies(), device);
                        }catch (Exception ex){
                        }
                        // Sent even after an exception, so the overlay is always hidden and the
                        // status screen always opened.
                        handler.sendEmptyMessage(1);
                    }
                }).start();
            }
        };
    };

    Bitmap originalBitmap;
    /**
     * Set in onCreate from the intent extra; loadBitmap replaces a null value with a copy of a
     * bundled asset.
     */
    Uri originalUri ;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        findViewById(R.id.textview_titlebar_text).setVisibility(View.GONE);
        findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
        findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);
        editButton = (ButtonWithText)findViewById(R.id.btn_titlebar_edit);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
        printDialog = new PrintDialog(this, handler, true, true);
        try{
            // The extra holds the photo URI as a string; if reading or parsing it throws, the
            // activity finishes instead of showing an empty preview.
            originalUri = Uri.parse(this.getIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
            Log.d("test", "Orientation: "+ Utils.getOrientation(originalUri.getPath()));
        }catch(Exception ex){
            ex.printStackTrace();
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        // Image views are cleared on pause so they stop holding the decoded bitmap; onResume
        // decodes it again.
        printDialog.onPause();
        ((ImageView) findViewById(R.id.camera_preview_page_imageview)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.camera_preview_page_imageview_fitinside_portrait)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.camera_preview_page_imageview_polaroid_portrait)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.camera_preview_page_imageview_polaroid_landscape)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.camera_preview_page_imageview_polaroid_square)).setImageDrawable(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown before decoding starts; message 0 hides it once loadBitmap finishes, whether or
        // not decoding succeeded.
        progressBar.setVisibility(View.VISIBLE);
        loadBitmap();
        printDialog.onResume();
    }

    /**
     * Decodes on a worker thread and hands off to the handler; it writes originalUri and
     * originalBitmap, which setPreview later reads on the UI thread.
     */
    void loadBitmap() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // With no URI from the intent, the bundled testimage.jpg is copied to the temp
                    // preview path and used as the photo.
                    if (originalUri == null) {
                        // Read the test file from assets
                        InputStream is = getAssets().open("testimage.jpg");
                        String resultFile = Utils.getTempPreviewFilePath(CameraPreviewActivity.this);
                        OutputStream os = new FileOutputStream(resultFile);
                        Utils.copyFile(is, os);
                        os.close();
                        is.close();
                        originalUri = Uri.fromFile(new File(resultFile));
                    }
                    if (originalUri.toString().endsWith(Constants.PREVIEW_FILE_NAME)) {
                        originalBitmap = Utils.getSharedBitmap(CameraPreviewActivity.this, originalUri);
                    } else{
                        originalBitmap = Utils.getSharedBitmap(CameraPreviewActivity.this, originalUri);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // Sent in every case, so the UI thread always gets a chance to lay out the preview
                // and hide the overlay.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Hides every preview layout first and then shows exactly one, so repeated calls after mode
     * changes never leave two layouts visible.
     */
    void setPreview(){
        ImageView imageView = (ImageView) findViewById(R.id.camera_preview_page_imageview);
        ImageView imageViewPolaroidPortrait = (ImageView) findViewById(R.id.camera_preview_page_imageview_polaroid_portrait);
        ImageView imageViewPolaroidLandscape = (ImageView) findViewById(R.id.camera_preview_page_imageview_polaroid_landscape);
        ImageView imageViewPolaroidSquare = (ImageView) findViewById(R.id.camera_preview_page_imageview_polaroid_square);
        RelativeLayout layoutPolaroidPortrait = (RelativeLayout) findViewById(R.id.camera_preview_page_layout_polaroid_portrait);
        RelativeLayout layoutPolaroidLandscape = (RelativeLayout) findViewById(R.id.camera_preview_page_layout_polaroid_landscape);
        RelativeLayout layoutPolaroidSquare = (RelativeLayout) findViewById(R.id.camera_preview_page_layout_polaroid_square);
        ImageView imageViewAreaPortrait = (ImageView) findViewById(R.id.camera_preview_page_imageview_portrait);
        ImageView imageViewAreaLandscape = (ImageView) findViewById(R.id.camera_preview_page_imageview_landscape);
        ImageView imageViewAreaSquare = (ImageView) findViewById(R.id.camera_preview_page_imageview_square);
        ImageView imageViewFitInsidePortrait = (ImageView) findViewById(R.id.camera_preview_page_imageview_fitinside_portrait);
        RelativeLayout nonPolaroidLayout = (RelativeLayout) findViewById(R.id.camera_preview_page_layout_nonpolaroid);
        RelativeLayout fitInsidePortraitLayout = (RelativeLayout) findViewById(R.id.camera_preview_page_layout_fitinside_portrait);
        layoutPolaroidLandscape.setVisibility(View.GONE);
        layoutPolaroidPortrait.setVisibility(View.GONE);
        layoutPolaroidSquare.setVisibility(View.GONE);
        nonPolaroidLayout.setVisibility(View.GONE);
        fitInsidePortraitLayout.setVisibility(View.GONE);
        if (printDialog.isPolaroidMode() == 0){
            nonPolaroidLayout.setVisibility(View.VISIBLE);
            // Outside square-printer mode the print-area overlay follows the bitmap shape; a
            // square bitmap counts as landscape here because the test is strictly width < height.
            if (!ScrollViewFragment.squarePrinterMode) {
                if (originalBitmap.getWidth() < originalBitmap.getHeight()) {
                    imageViewAreaPortrait.setVisibility(View.VISIBLE);
                    imageViewAreaLandscape.setVisibility(View.GONE);
                    imageViewAreaSquare.setVisibility(View.GONE);
                } else {
                    imageViewAreaPortrait.setVisibility(View.GONE);
                    imageViewAreaLandscape.setVisibility(View.VISIBLE);
                    imageViewAreaSquare.setVisibility(View.GONE);
                }
                // The overlay drawable depends on the printer model: dock images for the dock
                // printer, the 2-inch set for any other model.
                if (Common.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
                    imageViewAreaLandscape.setImageResource(R.drawable.print_area_landscape);
                    imageViewAreaPortrait.setImageResource(R.drawable.print_area_portrait);
                } else {
                    imageViewAreaLandscape.setImageResource(R.drawable.print_area_landscape_2inch);
                    imageViewAreaPortrait.setImageResource(R.drawable.print_area_portrait_2inch);
                }
            } else {
                imageViewAreaPortrait.setVisibility(View.GONE);
                imageViewAreaLandscape.setVisibility(View.GONE);
                imageViewAreaSquare.setVisibility(View.VISIBLE);
            }
            final boolean isPortrait = ImageUtils.isPortraitImage(this, originalUri.getPath());
            if (isPortrait) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Ratio is short side over long side, always in (0,1]; a 3000x4000 photo gives 0.75.
            float ratio = ((float) originalBitmap.getWidth()) / ((float) originalBitmap.getHeight());
            if (ratio > 1) ratio = 1 / ratio;
            final float bitmapRatio = ratio;
            // Square-printer mode forces the branch below by setting ratio to 0.5, while
            // bitmapRatio keeps the real value used for sizing.
            if (ScrollViewFragment.squarePrinterMode) ratio = 0.5f;
            // Below 0.85 the overlay is sized to the photo; nearer-square photos, such as
            // 1000x1100 at about 0.91, use the fit-inside layout instead.
            if (ratio < 0.85f) {
                ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
                // Sizes are only known after layout, so the overlay is resized from a
                // global-layout listener that removes itself after its first call; the pre-Jelly
                // Bean branch uses the older method name.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        try {
                            int bestWidth = nonPolaroidLayout.getMeasuredWidth();
                            int bestHeight = nonPolaroidLayout.getMeasuredHeight();
                            // Landscape keeps the measured width and derives the height, portrait
                            // the reverse: a 1000 px wide layout with ratio 0.75 gives a 750 px
                            // tall overlay.
                            if (!isPortrait) {
                                bestHeight = (int) (bestWidth * bitmapRatio);
                            } else {
                                bestWidth = (int) (bestHeight * bitmapRatio);
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            // All three overlays get the same size, since only one of them is
                            // visible.
                            RelativeLayout.LayoutParams portraitAreaParams = (RelativeLayout.LayoutParams) imageViewAreaPortrait.getLayoutParams();
                            RelativeLayout.LayoutParams landscapeAreaParams = (RelativeLayout.LayoutParams) imageViewAreaLandscape.getLayoutParams();
                            RelativeLayout.LayoutParams squareAreaParams = (RelativeLayout.LayoutParams) imageViewAreaSquare.getLayoutParams();
                            portraitAreaParams.width = bestWidth;
                            portraitAreaParams.height = bestHeight;
                            landscapeAreaParams.width = bestWidth;
                            landscapeAreaParams.height = bestHeight;
                            squareAreaParams.width = bestWidth;
                            squareAreaParams.height = bestHeight;
                            imageViewAreaPortrait.setLayoutParams(portraitAreaParams);
                            imageViewAreaLandscape.setLayoutParams(landscapeAreaParams);
                            imageViewAreaSquare.setLayoutParams(squareAreaParams);
                        } catch (Exception ex) {
                        }
                    }
                });
                imageView.setImageBitmap(originalBitmap);
            } else {
                nonPolaroidLayout.setVisibility(View.GONE);
                fitInsidePortraitLayout.setVisibility(View.VISIBLE);
                imageViewFitInsidePortrait.setImageBitmap(originalBitmap);
            }
        } else{
            // Framed mode: w is the page's height-to-width ratio, and lw and lh are how many times
            // larger the page is than the window in each direction.
            findViewById(R.id.camera_preview_page_layout_nonpolaroid).setVisibility(View.GONE);
            int printWidth = Constants.PRINT_WIDTH;
            int printHeight = Constants.PRINT_HEIGHT;
            int polaroidWidth = Constants.PRINT_POLAROID_WIDTH;
            int polaroidHeight = Constants.PRINT_POLAROID_HEIGHT;
            RelativeLayout.LayoutParams imageParams, frameParams;
            if (ScrollViewFragment.squarePrinterMode) {
                float w = ((float) printHeight) / printWidth;
                float lw = ((float) printWidth) / polaroidWidth;
                float lh = ((float) printHeight) / polaroidHeight;
                Log.d("test", "Polaroid width and height: "+lw+", "+lh+": "+printWidth+", "+printHeight+", "+polaroidWidth+", "+polaroidHeight);
                imageViewPolaroidSquare.setImageBitmap(originalBitmap);
                layoutPolaroidLandscape.setVisibility(View.GONE);
                layoutPolaroidPortrait.setVisibility(View.GONE);
                layoutPolaroidSquare.setVisibility(View.VISIBLE);
                imageParams = (RelativeLayout.LayoutParams) imageViewPolaroidSquare.getLayoutParams();
                frameParams = (RelativeLayout.LayoutParams) layoutPolaroidSquare.getLayoutParams();
                // Keeps the frame at the page's aspect ratio by deriving its height from its
                // layout width.
                frameParams.height = (int) (frameParams.width * w);

                float totalWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics());
                float totalHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics());
                // Margins centre the window inside the frame: with lw 1.25 and 500 dp at density
                // 2, 1000 px minus 800 px leaves 100 px per side.
                int mx = (int) (totalWidth - (totalWidth / lw)) / 2;
                int my = (int) (totalHeight - (totalHeight / lh)) / 2;
                imageParams.setMargins(mx, my, mx, my);
            } else {
                float w = ((float) printHeight) / printWidth;
                float lw = ((float) printWidth) / polaroidWidth;
                float lh = ((float) printHeight) / polaroidHeight;
                Log.d("test", "Polaroid width and height: "+lw+", "+lh+": "+printWidth+", "+printHeight+", "+polaroidWidth+", "+polaroidHeight);
                layoutPolaroidSquare.setVisibility(View.GONE);
                // Here a square bitmap goes to the portrait frame, because the test is width <=
                // height.
                if (originalBitmap.getWidth() <= originalBitmap.getHeight()) {
                    imageViewPolaroidPortrait.setImageBitmap(originalBitmap);
                    layoutPolaroidLandscape.setVisibility(View.GONE);
                    layoutPolaroidPortrait.setVisibility(View.VISIBLE);
                    imageParams = (RelativeLayout.LayoutParams) imageViewPolaroidPortrait.getLayoutParams();
                    frameParams = (RelativeLayout.LayoutParams) layoutPolaroidPortrait.getLayoutParams();
                    frameParams.height = (int) (frameParams.width * w);

                    float totalWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                    float totalHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                    // The 200x320 dp frame stands for the page, so the margins shrink it to the
                    // window size: lw 1.25 and 400 px width give 40 px per side.
                    int mx = (int) (totalWidth - (totalWidth / lw)) / 2;
                    int my = (int) (totalHeight - (totalHeight / lh)) / 2;
                    imageParams.setMargins(mx, my, mx, my);
                } else {
                    imageViewPolaroidLandscape.setImageBitmap(originalBitmap);
                    layoutPolaroidLandscape.setVisibility(View.VISIBLE);
                    layoutPolaroidPortrait.setVisibility(View.GONE);
                    imageParams = (RelativeLayout.LayoutParams) imageViewPolaroidLandscape.getLayoutParams();
                    frameParams = (RelativeLayout.LayoutParams) layoutPolaroidLandscape.getLayoutParams();
                    Log.d("test", "::::"+frameParams.width+","+frameParams.height+", "+w);
                    float totalWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                    float totalHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                    // The landscape frame is the page turned sideways, so lh pairs with the width
                    // and lw with the height.
                    int mx = (int) (totalWidth - (totalWidth / lh)) / 2;
                    int my = (int) (totalHeight - (totalHeight / lw)) / 2;
                    Log.d("test", "::::"+totalWidth+","+totalHeight+", "+mx+", "+my);
                    imageParams.setMargins(mx, my, mx, my);
                }
            }
        }
    }

    /**
     * The close button finishes the activity; the edit button opens the editor with slide
     * transitions.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn_titlebar_close){
            this.finish();
        } else if (v == editButton){
            Intent previewIntent = new Intent();
            previewIntent.setClass(CameraPreviewActivity.this, PreviewActivity.class);
            // The editor receives the file path rather than the full URI string, under the same
            // extra key this activity reads.
            previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, originalUri.getPath());
            startActivity(previewIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Posting MESSAGE_PRINT_START moves the print start onto the handler, so the same path runs
     * whether printing comes from the dialog or from this call.
     */
    public void printButtonPressedEvent() {
        handler.sendEmptyMessage(PrintDialog.MESSAGE_PRINT_START);
    }
}
