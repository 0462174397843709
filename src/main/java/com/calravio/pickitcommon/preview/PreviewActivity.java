/*
 * Shows one image for preview, opens edit, adjust, decorate and template screens on it, and saves,
 * shares or queues it for printing. startIntent resolves originalUri from the launching intent.
 * loadBitmap then decodes it on a worker thread and posts MESSAGE_BITMAP_LOADED to handler, which
 * sizes the view, picks a print-area overlay and reopens the last submenu. Save, share and print
 * each run on their own thread and report back through the same handler, so their results reach
 * the UI only there. Child screens receive originalUri and return a new one through
 * onActivityResult, and onResume reloads the bitmap from it.
 */
package com.calravio.pickitcommon.preview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.ScrollViewFragment;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.ImageUtils;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.commonui.ZoomableImageView;
import com.calravio.pickitcommon.preview.adjust.AdjustActivity;
import com.calravio.pickitcommon.preview.adjust.AdjustSaturationActivity;
import com.calravio.pickitcommon.preview.adjust.AdjustSharpenActivity;
import com.calravio.pickitcommon.preview.decorate.BrushActivity;
import com.calravio.pickitcommon.preview.decorate.FrameActivity;
import com.calravio.pickitcommon.preview.decorate.StickerActivity;
import com.calravio.pickitcommon.preview.decorate.TextActivity;
import com.calravio.pickitcommon.preview.edit.EditCropActivity;
import com.calravio.pickitcommon.preview.edit.EditRotateActivity;
import com.calravio.pickitcommon.preview.edit.collage.CollageMainActivity;
import com.calravio.pickitcommon.preview.filter.FiltersActivity;
import com.calravio.pickitcommon.preview.templates.BizCardSelectActivity;
import com.calravio.pickitcommon.preview.templates.GreetingSelectActivity;
import com.calravio.pickitcommon.print.PrintDialog;
import com.calravio.pickitcommon.print.PrintStatus;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as its own click, focus, pre-draw and touch listener. Both clicks and focus gains go
 * through deligateButtonPress, so a button that gains focus acts exactly as if it were tapped.
 */
public class PreviewActivity extends PickitActivity implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, View.OnTouchListener, View.OnFocusChangeListener{

	/**
	 * Message codes for handler. Worker threads post them with sendEmptyMessage so that every UI
	 * change happens on the main thread. handleMessage tests PrintDialog.MESSAGE_PRINT_START
	 * first, so if that value equals one of these codes, the print branch takes it.
	 */
	static final int MESSAGE_BITMAP_LOADED = 0;
	static final int MESSAGE_DOWNLOAD_SUCCESS = 1;
	static final int MESSAGE_DOWNLOAD_FAIL = 2;
	static final int MESSAGE_SHARE_SUCCESS = 3;
	static final int MESSAGE_SHARE_FAIL = 4;
	static final int MESSAGE_PRINT = 5;
	
	ZoomableImageView imageView;
	ButtonWithText btnEdit, btnDecoration, btnLevel, btnTemplates;
	/**
	 * Decoded copy of originalUri. loadBitmap replaces it on each load and cleanUpMemory recycles
	 * it. The save, share and print threads all read it off the UI thread.
	 */
	Bitmap originalBitmap;
	/**
	 * Current image location. startIntent sets it from the intent and onActivityResult replaces it
	 * with the URI a child screen returns. When it is null, loadBitmap fills it with a copy of the
	 * bundled test asset.
	 */
	Uri originalUri;
	/**
	 * Absolute path of the last saved JPEG. The save threads write it, and the handler reads it to
	 * tell the media scanner about the file.
	 */
	String saveFileName;
	/**
	 * FileProvider content URI for the shared cache file. It is set before the share thread posts
	 * MESSAGE_SHARE_SUCCESS, and that branch builds the send intent from it.
	 */
	Uri shareUri;
	/**
	 * VIDPATH holds the "VideoPath" extra. When it is non-null and the package name contains a
	 * specific substring, printing also saves the image and records it in the database; imgPath
	 * then holds that saved file's path.
	 */
	String VIDPATH,imgPath;
	/**
	 * Holds the "MicroSecond" extra and is stored as text next to the descriptor. It stays "0"
	 * unless startIntent reads the extra, and it becomes null when the intent lacks that extra.
	 */
	String seekTime = "0";
	/**
	 * Static handle that createDB opens and then closes at its end.
	 */
	public static SQLiteDatabase database;
	
	/**
	 * Submenu to reopen after the bitmap reloads, using the POPUP_ constants; 0 means none. It is
	 * set just before a child screen starts, so returning from that screen brings back the same
	 * menu.
	 */
	int lastPopup = 0;
	static final int POPUP_EDIT = 1;
	static final int POPUP_ADJUST = 2;
	static final int POPUP_DECORATE = 3;
	static final int POPUP_TEMPLETE = 4;
	
	/**
	 * Lets the printer-type popup open by itself only once per onCreate, and only when no other
	 * submenu is recorded in lastPopup.
	 */
	boolean firtTimeForPrinterTypePopup = true;
	
	
	
	/**
	 * The single open submenu, or null. Every dismiss listener resets it. The bitmap-loaded branch
	 * reopens a menu only while it is null, which keeps menus from stacking.
	 */
	PopupWindow popupWindow = null;
	PrintDialog printDialog;
	String previewFilePath = null;
	/**
	 * Overlay shown while background work runs. Each worker's completion message hides it again.
	 */
	RelativeLayout progressBar = null;
	
	/* This value specifies the type of print service. */
	int currentPrinterType;
	
	/**
	 * Loads the native library behind computeDescriptors when the class is initialized. An Error
	 * such as UnsatisfiedLinkError is swallowed, so the screen still opens and only a later call
	 * to computeDescriptors would fail.
	 */
	static
    {
        try {
            // Native library for image descriptors
        	System.loadLibrary("descriptors");
            }catch (Error  e) {
                	
        }
    
    }
	
	/**
	 * Non-null only while the printer-type popup is showing, which is why setPrinterType checks it
	 * for null.
	 */
	TextView printerTypeText = null;
	/**
	 * Passed to ImageUtils.isPortraitImage. startIntent overwrites it with the PORTRAIT_IF_SQUARE
	 * extra, which defaults to false, so the initial true survives only if that read throws.
	 */
	boolean forcePortraitIfSquare = true;
	/**
	 * Keeps the low-resolution warning to at most one showing per instance, or none at all if the
	 * intent asks to suppress it.
	 */
	boolean resoltionWarningShown = false;
	
	/**
	 * Created during field initialization on the UI thread, so this no-argument Handler is bound
	 * to that thread's looper and every branch below runs on the main thread.
	 */
	Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            if (msg.what == PrintDialog.MESSAGE_PRINT_START) { 
            		// Print button pressed.
            	    if(printDialog.wifiDeviceList.size() > 0){
            	    	startPrintJobAddThread(printDialog.wifiDeviceList.get(0));
            	    }
            } else if (msg.what == MESSAGE_BITMAP_LOADED) {
            		// Main entry point once the bitmap is loaded;
            	try {
	                // When there is no bitmap, for example after a first load that failed, the
	                // sizing and overlay steps are skipped. The progress bar and popup steps below
	                // still run.
	                if(imageView != null && originalBitmap != null){
		            	int topBarSize = (int)getResources().getDimension(R.dimen.top_bar_size) + (int)getResources().getDimension(R.dimen.top_bar_extra_size) + 2;
		            	int bottomBarSize = (int)getResources().getDimension(R.dimen.bottom_bar_size);
		            	int padding = (int)getResources().getDimension(R.dimen.preview_image_padding);
		            	// Print aspect ratio as width over height. resizeViewAccodingToOrientation
		            	// uses it with the bar sizes and padding to give the view the print's
		            	// shape in the image's orientation.
		            	float ratio = (float)Constants.PRINT_WIDTH/Constants.PRINT_HEIGHT;
		            	Utils.resizeViewAccodingToOrientation(PreviewActivity.this, imageView, ImageUtils.isPortraitImage(PreviewActivity.this, originalUri.getPath(), forcePortraitIfSquare), ratio, topBarSize, bottomBarSize, padding);
		            	
		            	float bitmapRatio = (float)originalBitmap.getWidth()/originalBitmap.getHeight();
		            	Log.d("test", "Loaded bitmap with ratio " + bitmapRatio);
		            	// Near-square bitmaps, with width/height strictly between 0.9 and 1.12,
		            	// get default scale 3. For example, 1000x1000 gives 1.0 and qualifies,
		            	// while 1200x1000 gives 1.2 and does not.
		            	if(bitmapRatio > 0.9 && bitmapRatio < 1.12){
		            		imageView.setDefaultScale(3);
		            	}
		            	
		            	imageView.setImageBitmap(originalBitmap);
		            	imageView.invalidate();
		            	// In square-printer mode only the square overlay is visible. Otherwise the
		            	// landscape or portrait overlay follows the image orientation, and its
		            	// drawable depends on whether the current model is the dock type.
		            	if(!ScrollViewFragment.squarePrinterMode){
			            	if(!ImageUtils.isPortraitImage(PreviewActivity.this, originalUri.getPath(), forcePortraitIfSquare)){
				            	findViewById(R.id.imageview_area_landscape).setVisibility(View.VISIBLE);
				            	findViewById(R.id.imageview_area_portrait).setVisibility(View.GONE);
				            	findViewById(R.id.imageview_area_square).setVisibility(View.GONE);
			            	} else {
				            	findViewById(R.id.imageview_area_landscape).setVisibility(View.GONE);
				            	findViewById(R.id.imageview_area_portrait).setVisibility(View.VISIBLE);
				            	findViewById(R.id.imageview_area_square).setVisibility(View.GONE);
			            	}
						
							if(Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK){
					    		((ImageView)findViewById(R.id.imageview_area_landscape)).setImageResource(R.drawable.print_area_landscape);
					    		((ImageView)findViewById(R.id.imageview_area_portrait)).setImageResource(R.drawable.print_area_portrait);
					    	} else {
					    		((ImageView)findViewById(R.id.imageview_area_landscape)).setImageResource(R.drawable.print_area_landscape_2inch);
					    		((ImageView)findViewById(R.id.imageview_area_portrait)).setImageResource(R.drawable.print_area_portrait_2inch);
					    	}
		            	} else {
		            		findViewById(R.id.imageview_area_landscape).setVisibility(View.GONE);
		            		findViewById(R.id.imageview_area_portrait).setVisibility(View.GONE);
		            		findViewById(R.id.imageview_area_square).setVisibility(View.VISIBLE);
		            	}
		            	if(!resoltionWarningShown){
			            	Utils.showLowResolutionWarningIfApplicable(PreviewActivity.this, originalUri);		            		
			            	resoltionWarningShown = true;
		            	}
		            }
	            	// Hidden whether or not a bitmap was loaded, so a failed load does not leave
	            	// the spinner showing.
	            	progressBar.setVisibility(View.GONE);
		            // Nothing in this class resets lastPopup to 0, so once it has been set, every
		            // reload that finds no open popup reopens that submenu. The printer-type popup
		            // is considered only when no submenu has been recorded.
		            if(popupWindow == null){
		                if(lastPopup == POPUP_EDIT){
		                	showEditPopup();
		                } else if(lastPopup == POPUP_ADJUST){
		                	showAdjustPopup();
		                } else if(lastPopup == POPUP_DECORATE){
		                	showDecoratePopup();
		                } else if(lastPopup == POPUP_TEMPLETE){
		                	showTemplatesPopup();
		                } else if(firtTimeForPrinterTypePopup && Constants.SHOW_PRINTER_TYPE){
		                	firtTimeForPrinterTypePopup = false;
		                	showPrinterTypePopup();
		                }
		            }
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	}
            } else if (msg.what == MESSAGE_DOWNLOAD_SUCCESS){
        		// Asks the media scanner to index the new file so that gallery apps can list it.
        		PreviewActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
        		        Uri.fromFile(new File(saveFileName))));
        		Toast.makeText(PreviewActivity.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
            	progressBar.setVisibility(View.GONE);
            } else if (msg.what == MESSAGE_DOWNLOAD_FAIL || msg.what == MESSAGE_SHARE_FAIL) {
        		Toast.makeText(PreviewActivity.this, getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
            	progressBar.setVisibility(View.GONE);
            } else if (msg.what == MESSAGE_SHARE_SUCCESS) {
            		// Save success, go for sharing.
	            	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	            	// Gives the receiving app read access to the FileProvider URI; without this
	            	// grant the chosen target could not open shareUri.
	            	sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    		    sharingIntent.setType("image/jpeg");
	    		    sharingIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
	            	startActivity(Intent.createChooser(sharingIntent, "Share image with"));
            } else if(msg.what == MESSAGE_PRINT){
            	// The print thread posts this whether or not the job was queued, so the status
            	// screen opens even after a failure.
            	progressBar.setVisibility(View.GONE);
            	Intent i = new Intent();
        		i.setClass(PreviewActivity.this, PrintStatus.class);
        		startActivity(i);
           }
        }
	};
	
	/**
	 * Decodes originalUri into originalBitmap off the UI thread. MESSAGE_BITMAP_LOADED is posted
	 * even when an exception occurs, so the handler can always hide the progress bar. Called from
	 * onResume and after a printer-type switch.
	 */
	void loadBitmap(){
		// Load the bitmap in an async thread.
		new Thread(new Runnable() {
		
			@Override
			public void run() {
				try {
					// With no image supplied, the bundled testimage.jpg asset is copied to the
					// temp preview path and used as the source.
					if (originalUri == null) {
						InputStream is = getAssets().open("testimage.jpg");
						String resultFile = Utils.getTempPreviewFilePath(PreviewActivity.this);
						OutputStream os = new FileOutputStream(resultFile);
						Utils.copyFile(is, os);
						os.close();
						is.close();
						originalUri = Uri.fromFile(new File(resultFile));
					}
					if (originalUri.toString().endsWith(Constants.PREVIEW_FILE_NAME)) {
						originalBitmap = Utils.getSharedBitmap(PreviewActivity.this, originalUri);
					} else {
						originalBitmap = Utils.getSharedBitmap(PreviewActivity.this, originalUri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MESSAGE_BITMAP_LOADED);
			}
		}).start();
	}
	
	/**
	 * Resolves originalUri from one of three sources: a SEND intent carrying an image stream, the
	 * intent's data URI, or the camera-capture extra. Any exception during resolution leaves
	 * originalUri null, and loadBitmap then falls back to the test asset. The portrait-if-square
	 * flag is read in a separate try, so it is still set when resolution fails.
	 */
	void startIntent(Intent intent){  
		try{
			Log.d("test", "PREVIEW: START INTENT " + intent);
			String action = intent.getAction();
		    String type = intent.getType();
		
		    if (type != null && Intent.ACTION_SEND.equals(action)) {
			    if (type.startsWith("image/")) {
			    	originalUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			    	Log.d("test", "PREVIEW: INTENT image/" + originalUri);
			    	// URIs from one particular app's provider are converted to a real path. The
			    	// path is then rebased onto the public DCIM directory using everything after
			    	// the first "DCIM/", so "/x/DCIM/Camera/a.jpg" becomes "<DCIM
			    	// dir>/Camera/a.jpg". The view's wasTouchedByUser field is set as well.
			    	if(originalUri.toString().contains("com.calravio.lollicam")){
			    		// The absolute path should be taken for this URI.
			    		originalUri = Uri.parse(LargeImageOpener.getRealPathFromURI(this, originalUri));
			    		String env = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			    		Log.d("test", "ENVIRONMENT: " + env + "::" + originalUri);
			    		String s = originalUri.toString().substring(originalUri.toString().indexOf("DCIM/")+5);
			    		originalUri = Uri.parse(env + "/" + s);
			    		imageView.wasTouchedByUser = true;
			    	}
				    else if(!originalUri.toString().startsWith("file:///")){
				    	// Copy content that is not a file URI into a temp file.
				    	Log.d("test", "Received file " + originalUri);
				    	InputStream is = getContentResolver().openInputStream(originalUri);
				    	File tempFile = File.createTempFile("preview", ".jpg");
				    	tempFile.deleteOnExit();
				    	try {
							FileOutputStream out = new FileOutputStream(tempFile);
							Utils.copyFile(is, out);
							out.close();
							originalUri = Uri.fromFile(tempFile);
							Log.d("test", "Created temp file: " + originalUri);
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
				    Log.d("test", "RECEIVED INTENT: " + originalUri + " " + intent);
			    } 
		    } else {
		    	if(intent != null){
					if(intent.getData() != null){
						originalUri = intent.getData();
					    Log.d("test", "PREVIEW URI: " + originalUri + " " + intent);
					} else {
						// With no data URI, the camera-capture extra must hold the URI string. If
						// it is absent, parsing fails and the outer catch sets originalUri to
						// null.
						originalUri = Uri.parse(intent.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
						VIDPATH = intent.getStringExtra("VideoPath");
						seekTime = intent.getStringExtra("MicroSecond");
						Log.e("test", "Videopath ::" + VIDPATH);
						if(intent.getBooleanExtra(Constants.SUPPRESS_RESOLUTION_WARNING, false)){
			            	resoltionWarningShown = true;
						}
						if(intent.getBooleanExtra(Constants.CAMERA_CAPTURE_SHOW_SAVE_SUCCESS, false)){
							Toast.makeText(this, getString(R.string.save_success), Toast.LENGTH_LONG).show();
						}
					}
		    	}
		    }
		} catch(Exception e){
			originalUri = null;
		}
		try{
			// If intent is null this throws, and the flag keeps its previous value.
			forcePortraitIfSquare = intent.getBooleanExtra(Constants.PORTRAIT_IF_SQUARE, false); 
		} catch(Exception e){
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try{
			cleanUpMemory();
			startIntent(intent);
			Log.d("test", "PREVIEW: NEW INTENT: " + intent);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		try{
	        super.onCreate(savedInstanceState);
	        Log.d("test", "PREVIEW: ONCREATE");
	        setContentView(R.layout.activity_preview);

	        View btngallery = findViewById(R.id.btn_preview_gallery);
	        btngallery.setOnClickListener(this);
	        // Gaining focus is treated as a press by onFocusChange. The edit and adjust buttons
	        // below get no focus listener, so only a click opens those menus.
	        btngallery.setOnFocusChangeListener(this);
	    	
	    	View btnDownload = findViewById(R.id.btn_preview_download);
	        btnDownload.setOnClickListener(this);
	        btnDownload.setOnFocusChangeListener(this);
	    	
	        View btnShare = findViewById(R.id.btn_preview_share);
	        btnShare.setOnClickListener(this);
	        btnShare.setOnFocusChangeListener(this);
	    	
	        View btnPrint = findViewById(R.id.btn_preview_print);
	        btnPrint.setOnClickListener(this);
	        btnPrint.setOnFocusChangeListener(this);
	    	
	        btnEdit = (ButtonWithText) findViewById(R.id.btn_preview_edit);
	        btnEdit.setOnClickListener(this);
	    	btnEdit.replacePushPull(R.drawable.edit_btn_pull, R.drawable.edit_btn_push);
	        
	    	btnLevel = (ButtonWithText) findViewById(R.id.btn_preview_level);
	    	btnLevel.setOnClickListener(this);
	        btnLevel.replacePushPull(R.drawable.adjust_btn_pull, R.drawable.adjust_btn_push);
	        
	    	btnTemplates = (ButtonWithText) findViewById(R.id.btn_preview_templates);
	        btnTemplates.setOnClickListener(this);
	    	btnTemplates.replacePushPull(R.drawable.template_btn_pull, R.drawable.template_btn_push);
	        btnTemplates.setOnFocusChangeListener(this);
	        
	        // The square3 and square4 models have no templates entry.
	        if((Constants.currentPrinterModel == Constants.PRINTER_TYPE_SQUARE3) || (Constants.currentPrinterModel == Constants.PRINTER_TYPE_SQUARE4)){
	            btnTemplates.setVisibility(View.GONE);
	        }
	    	
	    	btnDecoration = (ButtonWithText) findViewById(R.id.btn_preview_decoration);
	    	btnDecoration.setOnClickListener(this);
	    	btnDecoration.replacePushPull(R.drawable.deco_btn_pull, R.drawable.deco_btn_push);
	        btnDecoration.setOnFocusChangeListener(this);
	    	
	    	imageView = (ZoomableImageView) findViewById(R.id.imageview_preview);
	        imageView.requestFocus();
	        // Disabled at start, so it does not respond to input.
	        imageView.setEnabled(false);
	        
			ViewTreeObserver vto = imageView.getViewTreeObserver();
		    // onPreDraw removes this listener on its first call.
		    vto.addOnPreDrawListener(this);
		    
		    progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
		    
		    // The printer-type selector appears only when the app is built to show it, and it
		    // starts from the globally configured model.
		    if(Constants.SHOW_PRINTER_TYPE){
		    	findViewById(R.id.btn_preview_printer_type).setVisibility(View.VISIBLE);
		    	findViewById(R.id.btn_preview_printer_type).setOnClickListener(this);
			    currentPrinterType = Constants.currentPrinterModel;
			    setPrinterType();
		    }
		    
			startIntent(getIntent());
			firtTimeForPrinterTypePopup = true;
			printDialog = new PrintDialog(this, handler, false, true);
			
		} catch(Exception ex){
			ex.printStackTrace();
		}
    }

	/**
	 * Forwards to LargeImageOpener, which does the media-store lookup for the whole app.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		// The media-store query that was here now serves the whole app from LargeImageOpener.
		return LargeImageOpener.getRealPathFromURI(context, contentUri);
    }

	public void onClick(View v) {
    	deligateButtonPress(v.getId());
    }

    /**
     * Renders the image into a temp JPEG in the cache dir and queues it with PrintService for the
     * given device, all on a worker thread. MESSAGE_PRINT is posted at the end whether or not that
     * work succeeded.
     */
    void startPrintJobAddThread(final P2PService.PrinterDevice device) {
    	progressBar.setVisibility(View.VISIBLE);
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					String packageName  = getPackageName();
					
					// saveImagePrint starts its own thread. The save and database insert therefore
					// run alongside the print preparation below, and this thread does not wait for
					// them.
					if(packageName.contains("bluprnt"))
					{
						if(VIDPATH != null)
						{
							saveImagePrint();
							Log.e("saved called status", "true");
						}
						else
						{
							Log.e("saved called status", "false");
						}
					}		
					
					File outputDir = getCacheDir();
					File tempFile = File.createTempFile("print", ".jpg", outputDir);
					// If the view reports user interaction, the on-screen framing is reproduced:
					// the image is first prepared at the bitmap's own size and then redrawn
					// through the view's matrix, scaled up to print size. Otherwise preparePrint
					// writes it directly at PRINT_WIDTH x PRINT_HEIGHT.
					if(imageView.wasTouchedByuser()){
						Utils.preparePrint(originalUri.getPath(), tempFile.getAbsolutePath(), originalBitmap.getWidth(), originalBitmap.getHeight(), Utils.getOrientation(originalUri.getPath()), Constants.sharpenMethod);
						try {
						    int width   = Constants.PRINT_WIDTH;
		                    int height  = Constants.PRINT_HEIGHT;
		                    Bitmap preparedBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                            // Converts view pixels to print pixels. For example, a 1200-pixel
                            // print width and a 400-pixel-wide view give a scale of 3. For a
                            // landscape view the print dimensions are swapped and the scale is
                            // taken from the heights.
                            float scale = width / (float)imageView.getWidth();
                            if (imageView.getWidth() > imageView.getHeight()){
                                    int temp = width; width = height; height = temp;
                                    scale = height / (float)imageView.getHeight(); 
                            }

                            // The layout and view are sized by hand and never attached to a
                            // window, and are then drawn straight onto a print-sized canvas.
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas cv = new Canvas(bitmap);
                            
                            RelativeLayout layout = new RelativeLayout(PreviewActivity.this);
                            layout.layout(0, 0, width, height);
                            layout.setBackgroundColor(Color.TRANSPARENT);
                            
                            ZoomableImageView iv = new ZoomableImageView(PreviewActivity.this);                     
                            iv.measure(width, height);
                            iv.layout(0, 0, width, height);
                            
                            iv.setImageBitmap(preparedBitmap);
                            iv.setBackgroundColor(Color.WHITE);
                            // The on-screen view's matrix, multiplied by the same scale, places
                            // the image in the print-sized view the way it appears on screen.
                            Matrix matrix = imageView.getMatrix();
                            
                            matrix.postScale(scale,scale);                      
                            iv.setMatrix(matrix);       
                            layout.addView(iv);
                            
                            layout.draw(cv);
                            // Overwrites tempFile with the composed bitmap at JPEG quality 80.
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            
                            // An Error such as OutOfMemoryError is swallowed here, and the job is
                            // queued with whatever tempFile contains at that point.
                            preparedBitmap.recycle();
						} catch (Error e){
							
						}
					} else {
						Utils.preparePrint(originalUri.getPath(), tempFile.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(originalUri.getPath()), Constants.sharpenMethod);
					}
					// The copy count comes from the dialog.
					PrintService.addPrintJob(tempFile.getAbsolutePath(), printDialog.getCopies(), device);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				handler.sendEmptyMessage(MESSAGE_PRINT);
			}
		}).start();
	}
    
    /**
     * Computes a native descriptor for the saved image and inserts it, with the file name, seek
     * time and video path, into the ImageDetails table of the private MyDescriptor database,
     * creating the table if needed. Runs on the save thread.
     */
    void createDB(String imgaddress){
    	// Keeps only the text after the last slash, so "/a/b/c.jpg" gives "c.jpg".
    	String imagename = imgaddress.substring(imgaddress.lastIndexOf("/")+1); 
				// The descriptor is computed once for this log line and again for storage, each
				// time with the image path as both arguments.
				Log.e("test","cAlling from preview String from C::"+computeDescriptors(imgaddress,imgaddress));
				String descriptor = computeDescriptors(imgaddress,imgaddress);
				
				database = openOrCreateDatabase("MyDescriptor", MODE_PRIVATE, null);
	            database.execSQL("CREATE TABLE IF NOT EXISTS "
	            		+ "ImageDetails" 
	            		+ "(ImagAddress VARCHAR,Descriptor VARCHAR,"
	            		+ "SeekTime VARCHAR,"
	            		+ " videoPath VARCHAR);");

	            Log.e("test", "befor insert in database::-");
	            
	            Log.e("test", "ImagAddress:" +imagename);
	            Log.e("test", "Descriptor:" + descriptor);
	            Log.e("test", "SeekTime:" +seekTime);
	            Log.e("test", "videoPath:" +VIDPATH);
	            // Values are bound as parameters. String.valueOf turns a null seek time or video
	            // path into the text "null".
	            database.execSQL("INSERT INTO " + "ImageDetails" + " VALUES(?,?,?,?);",
	            		new Object[] {imagename, String.valueOf(descriptor), String.valueOf(seekTime), String.valueOf(VIDPATH)});
	            // Reads the row back by file name and then closes the database, leaving the static
	            // field pointing at the closed handle.
	            Cursor resultSet = database.rawQuery("SELECT * FROM ImageDetails WHERE ImagAddress = ?",new String[] {imagename} );
				
	            resultSet.moveToFirst();
	            	resultSet.getString(0);
	            	resultSet.getString(1);
	            	resultSet.getString(2);
	            	resultSet.getString(3);
	            	database.close();		
	}   
	
    
    void prepareNewActivity(Class<?> c){
    	prepareNewActivity(c, null);
    }
    
    /**
     * Closes any open submenu, then starts the child screen with the current URI and an optional
     * JSON path. Request code LAUNCHING_FILTERS_ACTIVITY lets onActivityResult accept the URI it
     * returns. The progress bar shown here stays up until the next load after resume hides it.
     * With a null class, only the progress and dismiss steps happen.
     */
    void prepareNewActivity(Class<?> c, String jsonFile){
    	try{
    		progressBar.setVisibility(View.VISIBLE);
	    	Intent i;
	    	if (popupWindow != null) {
	            popupWindow.dismiss();
	            popupWindow = null;
	        }
	    	if(c != null){
	    		i = new Intent();
	    		i.setClass(this, c);
	    		// A null originalUri throws here; the exception is caught and logged and no screen
	    		// starts.
	    		i.putExtra(Constants.TEMP_IMAGE_FILE_URI, originalUri.toString());
	    		if(jsonFile != null){
	    			i.putExtra(Constants.JSON_FILE, jsonFile);
	    		}
	    		startActivityForResult(i, Constants.LAUNCHING_FILTERS_ACTIVITY);
	    	}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Writes the in-memory bitmap as JPEG quality 90 to a file in a folder named after the app on
     * external storage. The file name follows yyyy_MM_dd_HH_mm_ss, so two saves within the same
     * second write the same file.
     */
    void saveImage() {
    	progressBar.setVisibility(View.VISIBLE);
    	new Thread(new Runnable() {
    		
    		public void run() {
    			int result = MESSAGE_DOWNLOAD_FAIL;
    			try {
    				SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    			    Date now = new Date();
    			    String fileName = formatter.format(now)+".jpg";
    				String fileFolder = Environment.getExternalStorageDirectory()+File.separator+getString(R.string.app_name);
    				saveFileName = fileFolder + File.separator + fileName;
    				File file = new File(saveFileName);
    				Log.d("test", "Saving to:" + file.getAbsolutePath());
	    				file.getParentFile().mkdirs();
    				
    				
					FileOutputStream fos = new FileOutputStream(file);
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
    				result = MESSAGE_DOWNLOAD_SUCCESS;
    			}  catch (Exception ex) {
    				ex.printStackTrace();
    			}
    			handler.sendEmptyMessage(result);
    		}
    	}).start();
    }
    
    /**
     * Same save as saveImage, but it also keeps the path in imgPath and records the image with
     * createDB.
     */
    void saveImagePrint() {
    	progressBar.setVisibility(View.VISIBLE);
    	new Thread(new Runnable() {
    		
    		public void run() {
    			int result = MESSAGE_DOWNLOAD_FAIL;
    			try {
    				SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    			    Date now = new Date();
    			    String fileName = formatter.format(now)+".jpg";
                      String fileFolder = Environment.getExternalStorageDirectory()+File.separator+getString(R.string.app_name);
                      
    				saveFileName = fileFolder + File.separator + fileName;
    				File file = new File(saveFileName);
    				Log.d("test", "Saving to:" + file.getAbsolutePath());
	    				file.getParentFile().mkdirs();
    				
					FileOutputStream fos = new FileOutputStream(file);
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					Log.e("File address in save", "::"+file.getAbsolutePath());
					imgPath =file.getAbsolutePath(); 
					fos.close();
    				// result is set before createDB runs, so a database failure still reports the
    				// save as successful.
    				result = MESSAGE_DOWNLOAD_SUCCESS;
    				
    				createDB(imgPath);
    				
    			}  catch (Exception ex) {
    				ex.printStackTrace();
    			}
    			handler.sendEmptyMessage(result);
    		}
    	}).start();
    }
    
    
    /**
     * Writes the bitmap to a fixed pickit.jpg in the external cache dir, so each share overwrites
     * the last one, then posts success so the handler can open the chooser.
     */
    void shareImage() {
    	progressBar.setVisibility(View.VISIBLE);
    	new Thread(new Runnable() {
    		
    		public void run() {
    			int result = MESSAGE_SHARE_FAIL;
    			try {
    				String fileName = "pickit.jpg";
    				String fileFolder = PreviewActivity.this.getExternalCacheDir().getAbsolutePath();
					File file = new File(fileFolder + File.separator + fileName);
    				Log.d("test", "PACKAGE NAME: " + getPackageName());
					// The authority must match a FileProvider declared for this package name plus
					// ".GenericFileProvider"; otherwise getUriForFile throws and the share fails.
					shareUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".GenericFileProvider", file);
					Log.d("test", "Saving to:" + file.getAbsolutePath());
    				file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					result = MESSAGE_SHARE_SUCCESS;
    			}  catch (Exception ex) {
    				ex.printStackTrace();
    			}
    			handler.sendEmptyMessage(result);
    		}
    	}).start();
    }
    
    /**
     * Maps a button id to its action. Entries that open a child screen first record which submenu
     * to restore. The frame button sets POPUP_TEMPLETE because its listener is attached in the
     * templates popup. The biz-cards entry records no submenu.
     */
    private void deligateButtonPress(int id) {
    	if (id == R.id.btn_titlebar_close || id == R.id.btn_preview_gallery) {
    		finish();
    	} else if (id == R.id.btn_preview_download)  {
    		saveImage();
    	} else if (id == R.id.btn_preview_share)  {
    		shareImage();
    	} else if (id == R.id.btn_preview_edit) {
    		showEditPopup();
    	} else if (id == R.id.btn_preview_level) {
    		showAdjustPopup();
    	} else if (id == R.id.btn_preview_decoration) {
    		showDecoratePopup();
    	} else if (id == R.id.btn_preview_filter) {
			lastPopup = POPUP_ADJUST;
    		prepareNewActivity(FiltersActivity.class);
    	} else if (id == R.id.btn_adjust_brightness) {
			lastPopup = POPUP_ADJUST;
    		prepareNewActivity(AdjustActivity.class);
    	} else if (id == R.id.btn_preview_templates) {
    		showTemplatesPopup();
    	} else if (id == R.id.btn_adjust_saturation) {
			lastPopup = POPUP_ADJUST;
    		prepareNewActivity(AdjustSaturationActivity.class);
    	} else if (id == R.id.btn_adjust_sharpen) {
			lastPopup = POPUP_ADJUST;
    		prepareNewActivity(AdjustSharpenActivity.class);
    	} else if (id == R.id.btn_edit_collage) {
			lastPopup = POPUP_EDIT;
    		prepareNewActivity(CollageMainActivity.class);
    	} else if (id == R.id.btn_edit_rotate) {
			lastPopup = POPUP_EDIT;
    		prepareNewActivity(EditRotateActivity.class);
    	} else if (id == R.id.btn_edit_crop) {
			lastPopup = POPUP_EDIT;
    		prepareNewActivity(EditCropActivity.class);
    	} else if (id == R.id.btn_decorate_sticker) {
			lastPopup = POPUP_DECORATE;
    		prepareNewActivity(StickerActivity.class);
    	} else if (id == R.id.btn_decorate_text) {
			lastPopup = POPUP_DECORATE;
    		prepareNewActivity(TextActivity.class);
    	} else if (id == R.id.btn_decorate_frame) {
			lastPopup = POPUP_TEMPLETE;
    		prepareNewActivity(FrameActivity.class);
    	} else if (id == R.id.btn_decorate_brush) {
			lastPopup = POPUP_DECORATE;
    		prepareNewActivity(BrushActivity.class);
    	} else if (id == R.id.btn_preview_printer_type) {
    		showPrinterTypePopup();
    	} else if (id == R.id.btn_adjust_sub) {
			lastPopup = POPUP_ADJUST;
    		prepareNewActivity(AdjustActivity.class);
    	} else if(id == R.id.btn_template_birthday){
			lastPopup = POPUP_TEMPLETE;
			prepareNewActivity(GreetingSelectActivity.class, getCacheDir() + "/birthday/birthday.json");
    	} else if(id == R.id.btn_template_christmas){
			lastPopup = POPUP_TEMPLETE;
			prepareNewActivity(GreetingSelectActivity.class, getCacheDir() + "/christmas/christmas.json");
    	} else if(id == R.id.btn_template_newyear){
			lastPopup = POPUP_TEMPLETE;
			prepareNewActivity(GreetingSelectActivity.class, getCacheDir() + "/newyr/newyr.json");
    	} else if(id == R.id.btn_template_events){
			lastPopup = POPUP_TEMPLETE;
			prepareNewActivity(GreetingSelectActivity.class, getCacheDir() + "/events/events.json");
    	} else if(id == R.id.btn_printertype_switch){
    		// Toggles between the two printer types, applies the choice globally, then reparses
    		// the launch intent and reloads the bitmap so the overlays follow the new model.
    		if(currentPrinterType == Constants.PRINTER_TYPE_BOLLE){
    			currentPrinterType = Constants.PRINTER_TYPE_NIKE;
    		} else{
    			currentPrinterType = Constants.PRINTER_TYPE_BOLLE;
    		}
    		setPrinterType();
    		progressBar.setVisibility(View.VISIBLE);
    		startIntent(getIntent());
    		loadBitmap();
    	} else if(id == R.id.btn_biz_cards){
			prepareNewActivity(BizCardSelectActivity.class, getCacheDir() + "/bizCards/biz_cards.json");
    	}
    }
    
    /**
     * Pushes the chosen type into Constants and, while the popup is open, updates its label.
     */
    private void setPrinterType(){
		Constants.setPrinterType(currentPrinterType);
		if(currentPrinterType == Constants.PRINTER_TYPE_NIKE){
			if(printerTypeText != null){
				printerTypeText.setText("Photo Cube Mini");
			}
		} else {
			if(printerTypeText != null){
				printerTypeText.setText("Photo Cube Wireless");
			}
		}
    }
    
    @Override
    protected void onPause() {
    	// Lets PrintDialog pause its own work before the activity pauses.
    	printDialog.onPause();
    	super.onPause();
    }

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("test", "PREVIEW: onResume");
		// Reloads on every resume, including the return from a child screen, which is how an
		// edited image becomes visible.
		progressBar.setVisibility(View.VISIBLE);
		loadBitmap();
		printDialog.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

    @Override
    public boolean onPreDraw() {
  	
	    // Fires only once because it unregisters itself; returning true lets the draw go ahead.
	    ViewTreeObserver vto = imageView.getViewTreeObserver();
	    vto.removeOnPreDrawListener(this);
	    return true;
    }
    
	/**
	 * Opens the printer-type bar above the bottom bar, raised by an extra margin. Its dismiss
	 * listener also clears printerTypeText, so setPrinterType stops updating a label that is gone.
	 */
	private void showPrinterTypePopup(){ 
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        View popupView = inflater.inflate(R.layout.popup_window_printertype, null);
        popupView.measure(0, 0);
        
        int popUpHeight = (int) getResources().getDimension(R.dimen.bottom_bar_size);
        int popUpMargin = (int) getResources().getDimension(R.dimen.printer_type_bottom_margin);
        popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, popUpHeight, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
        popupWindow.setOutsideTouchable(true);
        // The interceptor is onTouch, which returns false, so touches still reach the popup
        // normally.
        popupWindow.setTouchInterceptor(this);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation_PrinterType);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, popUpHeight + popUpMargin);
        
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				btnLevel.setPushed(false);
				popupWindow = null;
				printerTypeText = null;
			}
		});
        
        printerTypeText = (TextView) popupView.findViewById(R.id.txt_printertype);
        if(currentPrinterType == Constants.PRINTER_TYPE_BOLLE){
        	printerTypeText.setText("Photo Cube Wireless");
        } else {
        	printerTypeText.setText("Photo Cube Mini");
        }
        popupView.findViewById(R.id.btn_printertype_switch).setOnClickListener(this);
    }
    
	/**
	 * Opens the adjust submenu over the bottom bar and marks the adjust button pushed until the
	 * menu is dismissed.
	 */
	private void showAdjustPopup(){ 
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        View popupView = inflater.inflate(R.layout.popup_window_adjust_submenu, null);
        popupView.measure(0, 0);
        
        int popUpHeight = (int) getResources().getDimension(R.dimen.bottom_bar_size);
        popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, popUpHeight, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(this);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, popUpHeight);
        
        btnLevel.setPushed(true);
        
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				btnLevel.setPushed(false);
				popupWindow = null;
			}
		});
        
        popupView.findViewById(R.id.btn_adjust_sub).setOnClickListener(this);
        popupView.findViewById(R.id.btn_preview_filter).setOnClickListener(this);
	}
    
    /**
     * Opens the edit submenu with collage, rotate and crop, and marks the edit button pushed until
     * the menu is dismissed.
     */
    private void showEditPopup(){ 
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        View popupView = inflater.inflate(R.layout.popup_window_edit, null);
        popupView.measure(0, 0);
        
        int popUpHeight = (int) getResources().getDimension(R.dimen.bottom_bar_size);
        popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, popUpHeight, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(this);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, popUpHeight);
        
        btnEdit.setPushed(true);
        
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				btnEdit.setPushed(false);
				popupWindow = null;
			}
		});
        
        popupView.findViewById(R.id.btn_edit_collage).setOnClickListener(this);
        popupView.findViewById(R.id.btn_edit_rotate).setOnClickListener(this);
        popupView.findViewById(R.id.btn_edit_crop).setOnClickListener(this);
    }

    /**
     * Opens the decorate submenu with sticker, text and brush, and marks the decoration button
     * pushed until the menu is dismissed.
     */
    private void showDecoratePopup(){ 
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        View popupView = inflater.inflate(R.layout.popup_window_decorate, null);
        popupView.measure(0, 0);
        
        int popUpHeight = (int) getResources().getDimension(R.dimen.bottom_bar_size);
        popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, popUpHeight, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(this);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, popUpHeight);
        
        btnDecoration.setPushed(true);
        
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				btnDecoration.setPushed(false);
				popupWindow = null;
			}
		});
        
        popupView.findViewById(R.id.btn_decorate_sticker).setOnClickListener(this);
        popupView.findViewById(R.id.btn_decorate_text).setOnClickListener(this);
        popupView.findViewById(R.id.btn_decorate_brush).setOnClickListener(this);
    }
	
    /**
     * Opens the templates submenu with each entry sized to a quarter of the screen width, and
     * marks the templates button pushed until the menu is dismissed.
     */
    public void showTemplatesPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
        View popupView = inflater.inflate(R.layout.popup_window_template, null);
        popupView.measure(0, 0);
        LinearLayout mainLayout = (LinearLayout) popupView.findViewById(R.id.main_layout);
        
    	Display display = getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	
        // For example, a 1080-pixel-wide display gives 270 pixels per entry.
        int screenWidth = size.x/4;
        
        for (int i = 0; i < mainLayout.getChildCount(); i++)
        {
           // Every child must be a ButtonWithText; any other child type makes this cast throw.
           ButtonWithText btn = (ButtonWithText) mainLayout.getChildAt(i);
           LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
           btn.setLayoutParams(params);
        }
        
        int popUpHeight = (int) getResources().getDimension(R.dimen.bottom_bar_size);
        popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, popUpHeight, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(this);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, popUpHeight);
        
        btnTemplates.setPushed(true);
        
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				btnTemplates.setPushed(false);
				popupWindow = null;
			}
		});
        
        // Biz cards stay only for the NIKE model, and further down they are also hidden when the
        // app printer type is the dock.
        if(Constants.currentPrinterModel != Constants.PRINTER_TYPE_NIKE){
        	popupView.findViewById(R.id.btn_biz_cards).setVisibility(View.GONE);
        }
        
        popupView.findViewById(R.id.btn_template_birthday).setOnClickListener(this);
        // Each of these buttons is wired inside its own try that catches only Error.
        try{
        	popupView.findViewById(R.id.btn_template_christmas).setOnClickListener(this);
        }catch(java.lang.Error e){
        	
        }
        try{
        	popupView.findViewById(R.id.btn_template_newyear).setOnClickListener(this);
        }catch(java.lang.Error e){
        	
        }
        try{
        	popupView.findViewById(R.id.btn_template_events).setOnClickListener(this);
        }catch(java.lang.Error e){
        	
        }
        
        popupView.findViewById(R.id.btn_decorate_frame).setOnClickListener(this);
        
        popupView.findViewById(R.id.btn_biz_cards).setOnClickListener(this);
        
        if(Constants.appPrinterType == Constants.PRINTER_TYPE_DOCK){
        	popupView.findViewById(R.id.btn_biz_cards).setVisibility(View.GONE);
        }
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the listed editing screens are handled. The view lets go of its
		// bitmap, and on RESULT_OK the returned URI replaces originalUri. The reload itself
		// happens in onResume. A missing extra fails to parse, the error is caught, and the URI
		// stays as it was.
		if(requestCode == Constants.LAUNCHING_ADJUST_ACTIVITY ||
				requestCode == Constants.LAUNCHING_ROTATE_ACTIVITY ||
				requestCode == Constants.LAUNCHING_CROP_ACTIVITY ||
				requestCode == Constants.LAUNCHING_FILTERS_ACTIVITY ||
				requestCode == Constants.LAUNCHING_DECORATE_ACTIVITY){
			imageView.setImageBitmap(null); // Just removing to be free for java GC.
			if(resultCode == RESULT_OK){
				if(data != null){
					try{
						originalUri = Uri.parse(data.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
					} catch(Exception e){}
				}
				imageView.invalidate();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus triggers the action; losing focus is ignored.
		if(hasFocus){
			deligateButtonPress(v.getId());
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// Never consumes the event, so popups handle touches themselves.
		return false;
	}
	
	/**
	 * Posts the print-start message only when the dialog allows printing; the handler then prints
	 * to the first listed device.
	 */
	public void printButtonPressedEvent() {
		if(printDialog.printButtonEnabled()){
			handler.sendEmptyMessage(PrintDialog.MESSAGE_PRINT_START);
		}
	}

	@Override
	protected void onDestroy() {
		cleanUpMemory();
		super.onDestroy();
	}
	
	/**
	 * The view is detached from the bitmap before the bitmap is recycled, because drawing a
	 * recycled bitmap throws.
	 */
	private void cleanUpMemory(){
		if(imageView != null){
			imageView.setImageBitmap(null);
		}
		if(originalBitmap != null && !originalBitmap.isRecycled()){
			originalBitmap.recycle();
			originalBitmap = null;
		}
	}
	
	/**
	 * Implemented in the native library that the static block loads.
	 */
	public native String computeDescriptors(String vid,String img);
}
