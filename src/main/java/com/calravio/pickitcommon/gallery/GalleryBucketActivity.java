/*
 * Shows one gallery bucket, a folder or a day of photos, through a BucketViewFragment, and either
 * returns a tapped image's URI to the caller or opens it for viewing, with a multi-select print
 * path alongside. onCreate reads the load type, parameter and title from the Intent and starts the
 * fragment, and the selection callbacks keep images and selectedCount current. A print request
 * reaches handler, which sorts the selected items into imagesToPrint through low resolution
 * warnings, waits on a worker thread while resolutionAlertCounter is above zero, then calls
 * doPrint. doPrint renders each image to a JPEG in the cache directory, queues it with
 * PrintService and posts MESSAGE_PRINT so handler can open PrintStatus.
 */
package com.calravio.pickitcommon.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.data.GalleryItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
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
import java.util.ArrayList;
import java.util.List;

public class GalleryBucketActivity extends PickitActivity implements GalleryFragmentInterface, View.OnClickListener,View.OnTouchListener {
	
	/**
	 * Intent extra keys read in onCreate and passed on by onItemClick when it opens
	 * GalleryScrollActivity.
	 */
	public static final String PARAMETER_NAME = "load_parameter";
	public static final String TYPE_NAME = "load_type";	
	public static final String ID_NAME = "image_id";	
	public static final String BUCKET_NAME = "bucket_name";	
	
	/**
	 * Values for the TYPE_NAME extra. onCreate uses LOAD_FOLDER when the extra is missing and
	 * treats any value other than LOAD_FOLDER as a day bucket.
	 */
	public static final int LOAD_FOLDER = 1;
	public static final int LOAD_DAY = 2;
	ButtonWithText closeButton,applyButton;
	Button buttonPrint, buttonCancel;
    ButtonWithText printButton;
	RelativeLayout progressBar = null;
	
	/**
	 * Printer search states for printerFound. onClick acts only on NOTFOUND and MULTIPLEFOUND, and
	 * sets the state back to UNKNOWN after a printer is picked from the list.
	 */
	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;

	/**
	 * Sent by the doPrint worker once the loop over imagesToPrint ends; handler then hides the
	 * progress view and opens PrintStatus.
	 */
	static final int MESSAGE_PRINT = 5;
	
	int printerFound = PRINTER_FIND_STATUS_UNKNOWN;

	TextView textSelectedPrinter;
	/**
	 * Holds WifiP2pDevice objects; onClick casts each element to read its device name and passes
	 * the chosen element to P2PService.
	 */
	List<Object> p2pList;
	
	Animation slideDown;
    Animation slideUp;
    TextView textCopiesNum;
	ToolTipRelativeLayout toolTipRelativeLayout;
    ToolTipView myToolTipView;
    View viewPrintWindow;
    int searchRetries = 0;
	List<GalleryItem> images;
	
	/**
	 * True when the caller asked for a selection result. In that mode a tap finishes with the
	 * image URI and no PrintDialog is created, so printDialog stays null.
	 */
	public boolean returnResult = false;
	BucketViewFragment fragment = null;
	boolean multiSelect = false;
	
	/**
	 * Static, so the multi-select tip toast is shown once for as long as the class stays loaded,
	 * not once per activity instance.
	 */
	static boolean multiSelectHintShown = false;
	
	int selectedCount;
	int type;
	String parameter;
	
	/**
	 * Keeps the fragment's full item list for the print path and recounts selected items from
	 * scratch on each call, e.g. 5 items with 2 selected give selectedCount 2 and a title of "2 "
	 * plus the photos_selected text.
	 */
	public void onItemSelectionChanged(List<GalleryItem> images) {
		this.images = images;
		selectedCount = 0;
		for (GalleryItem i:images) {
			if (i.selected) {
				selectedCount++;
			}
		}
		
			String s = getString(R.string.photos_selected);
			// Falls back to an empty string so the concatenation below never shows the text null.
			if (s == null) {
				s = "";
			}
			((TextView)findViewById(R.id.textview_titlebar_text)).setText(selectedCount + " " + s);
	}

	public void onItemsLoaded() {
		
	}


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_bucket);
		closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
        closeButton.setOnClickListener(this);
		buttonCancel = (Button)findViewById(R.id.button_print_preview_cancel);
		buttonCancel.setOnClickListener(this);		
		progressBar = (RelativeLayout)findViewById(R.id.progress_preview);
		fragment = (BucketViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
        // In result mode the apply button and the print extras bar are hidden, since a tap returns
        // at once.
        returnResult = getIntent().getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT,false );
        if (returnResult) {
            applyButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
            applyButton.setVisibility(View.GONE);
            findViewById(R.id.layout_titlebar_printextra).setVisibility(View.GONE);
        }

		type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
		parameter = getIntent().getStringExtra(PARAMETER_NAME);
		titleText = getIntent().getStringExtra(BUCKET_NAME);

		// Missing extras become empty strings so the later putExtra calls and title text pass ""
		// instead of null.
		if (parameter == null) {
			parameter = "";
		}

		// The fragment uses its own view type codes: 2 for folders, 3 for days
		if (type == LOAD_FOLDER) {
			fragment.startFor(2,parameter);
		} else {
			fragment.startFor(3,parameter);
		}
		
		
		if (titleText == null) {
			titleText = "";
		}
		
	
		((TextView)findViewById(R.id.textview_titlebar_text)).setText(titleText);
		
		// The print dialog exists only outside result mode; onPause, onResume and the close button
		// all check printDialog for null for that reason.
		if (!returnResult) {
			printDialog = new PrintDialog(this,handler,true,false);
		    printDialog.setMultiSelectMode(true);
        }

		try {
			if (!multiSelectHintShown) {
				Toast.makeText(this, R.string.multiselectiontip, Toast.LENGTH_SHORT).show();
				multiSelectHintShown = true;
			}
		} catch (Exception ex) {
			
		}
	}
	
	String titleText;
	
	/**
	 * Switches the fragment's selection mode and swaps the apply and print buttons. Entering shows
	 * "0 " plus photos_selected as the title; leaving shows the bucket name read again from the
	 * Intent.
	 */
	void setMultiSelect() {
		fragment.setMultiSelect(multiSelect);

		String title = getIntent().getStringExtra(BUCKET_NAME);
		if (title == null) {
			title = "";
		}
		
		if (multiSelect) {
			applyButton.setVisibility(View.GONE);
			printButton.setVisibility(View.VISIBLE);
			
			String s = getString(R.string.photos_selected);
			if (s == null) {
				s = "";
			}
			
			((TextView)findViewById(R.id.textview_titlebar_text)).setText("0 " + s);
		} else {
			applyButton.setVisibility(View.VISIBLE);
			printButton.setVisibility(View.GONE);
			((TextView)findViewById(R.id.textview_titlebar_text)).setText(title);
		}
	}
	
	
	
	
	@Override
	public void onItemClick(GalleryItem item) {
	    // Three routes: in result mode the URI goes back under CAMERA_CAPTURE_FILE_URI with
	    // RESULT_OK; otherwise, when the app_name string matches a fixed value (case ignored),
	    // PreviewActivity gets the URI; else GalleryScrollActivity gets the id, type, parameter
	    // and title.
	    String uri = Utils.getUriFromImageID(this, item.id);
		Log.d("test", "Item selected:" + item.id + ", URI:"  + uri);
	    if (returnResult) {
	        Intent resultIntent = new Intent();
            resultIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,uri);
            setResult(RESULT_OK,resultIntent);
            finish();
        } else if (getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")) {
            Intent i = new Intent();
            i.setClass(this, PreviewActivity.class);
            i.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,uri);
            startActivity(i);
        } else {
		    Intent i = new Intent();
		    i.setClass(this, GalleryScrollActivity.class);
		    i.putExtra(ID_NAME, item.id);
		    i.putExtra(TYPE_NAME, this.type);
		    i.putExtra(PARAMETER_NAME, parameter);
		    i.putExtra(BUCKET_NAME, titleText);
		    startActivity(i);
		}
	}

    @Override
    public void onVideostart(GalleryItem item) {
    }

    @Override
	public void onDayClick(GalleryItem item) {
		
	}

	@Override
	public void onFolderClick(GalleryItem item) {
		
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// A tap on the tooltip or the selected-printer text with several printers found lists
		// their device names. Picking one starts a P2P connection and resets printerFound. With
		// none found, the system Wi-Fi picker opens through the action string.
		if (v==myToolTipView || v==textSelectedPrinter) {
			if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null) {
				
				List<String> printerList = new ArrayList<String>();
				for (Object d:p2pList) {
					printerList.add(((WifiP2pDevice)d).deviceName);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    CharSequence[] chars = printerList.toArray(new CharSequence[printerList.size()]);
			    builder.setTitle(R.string.select_printer);
			    builder.setItems(chars, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	P2PService.startConnection(p2pList.get(item));
			        	printerFound = PRINTER_FIND_STATUS_UNKNOWN;
			        }
			    });
			    
			    // Kept in the alert field while the chooser is showing and cleared by the dismiss
			    // listener.
			    alert = builder.create();			    
			    
			    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
						alert = null;
					}
				});
			    alert.show();

				Toast.makeText(this, R.string.printer_mac_address_hint, Toast.LENGTH_LONG).show();
			    
				if (myToolTipView != null) {
			    	myToolTipView.remove();
			    }
			    myToolTipView = null;
			
			} else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
				startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			}
			
			
		}
		
		// While the print dialog is in multi-select mode, close leaves selection in the fragment
		// and restores the bucket title instead of finishing.
		if (v.getId() == R.id.btn_titlebar_close) {
		    if (printDialog != null && printDialog.inMultiSelectMode()) {
		        ((TextView)GalleryBucketActivity.this.findViewById(R.id.textview_titlebar_text)).setText(titleText);
		        printDialog.setMultiSelectMode(true);
                fragment.setMultiSelect(false);
            } else {
		        finish();
            }
        }
	}
	AlertDialog alert;
	PrintDialog printDialog;
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Touches outside the print window first dismiss any tooltip, consuming the event. If the
	 * window is visible, a touch above its top or below its bottom slides it away: with top 400
	 * and height 300, y 350 or 750 hides it, y 500 returns false. Touches on the window itself are
	 * consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v != viewPrintWindow) {
			if (myToolTipView != null) {
				myToolTipView.remove();
		    	myToolTipView = null;
		    	return true;
			}
			
			if (viewPrintWindow.getVisibility() == View.INVISIBLE) return false;
			// Touching above or below the print window hides it
			int y = (int) event.getY();
			if (viewPrintWindow.getTop() > y || viewPrintWindow.getTop() + viewPrintWindow.getHeight() < y) {
				viewPrintWindow.startAnimation(slideUp);
				viewPrintWindow.setVisibility(View.INVISIBLE);
			    return true;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs on the main thread, which lets the low resolution dialogs show while the worker thread
	 * waits.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
            // -1: print requested
            if (msg.what == PrintDialog.MESSAGE_PRINT_START) {
                // A print start with nothing selected is ignored.
                if (selectedCount > 0) {
                    try {
                        printDialog.setPausePrintButtonTemporarily(true);
                        // The first device in PrintDialog's wifiDeviceList is the target; its type
                        // sets the global printer type before rendering.
                        device = printDialog.wifiDeviceList.get(0);
                        progressBar.setVisibility(View.VISIBLE);
                        Constants.setPrinterType(device.deviceType);
                        resolutionAlertCounter = 0;


                        // Each selected item is added now, or, when the utility shows a warning
                        // and returns true, counted in resolutionAlertCounter. Its handler adds
                        // the item on what 0 and decrements the count. E.g. 3 selected with one
                        // warning: two added, counter 1; accepting adds the third and brings the
                        // counter to 0.
                        imagesToPrint.clear();
                        for (final GalleryItem i : GalleryBucketActivity.this.images) {
                            if (!i.selected) continue;
                            if (Utils.showLowResolutionWarningIfApplicableWithCancel(GalleryBucketActivity.this, Uri.parse(Utils.getUriFromImageID(GalleryBucketActivity.this, i.id)), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 0) {
                                        imagesToPrint.add(i);
                                    }
                                    resolutionAlertCounter--;
                                }
                            })) {
                                resolutionAlertCounter++;
                                continue;
                            }

                            imagesToPrint.add(i);
                        }

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Wait until every low resolution warning has been answered
                                while (resolutionAlertCounter > 0) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (Exception ex) {
                                    }
                                }
                                doPrint();
                            }
                        });
                        t.start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (msg.what == PrintDialog.MESSAGE_MULTIPLESELECT) {
                // -4: multi-select mode entered
                String s = getString(R.string.photos_selected);
                if (s == null) {
                    s = "";
                }

                ((TextView) findViewById(R.id.textview_titlebar_text)).setText(selectedCount +" " + s);
                // Turns fragment selection on and shows the current selectedCount in the title.
                fragment.setMultiSelect(true);

            } else if (msg.what == MESSAGE_PRINT) {
                // End of a print run: restores the print button, hides progress and opens the
                // status screen.
                printDialog.setPausePrintButtonTemporarily(false);
                progressBar.setVisibility(View.GONE);
                Intent in = new Intent();
                in.setClass(GalleryBucketActivity.this, PrintStatus.class);
                startActivity(in);
            }
        }
    };
	
	 @Override
	    protected void onPause() {
		 // Forwards lifecycle to the print dialog when one exists.
		 if (printDialog != null) {
			 printDialog.onPause();
		 }
	     super.onPause();
	    }
	    
	    @Override
	    protected void onResume() {
	     super.onResume();
	     if (printDialog != null) {
		  printDialog.onResume();
	     }
	    }
      
	    /**
	     * Number of low resolution warnings still waiting for an answer; changed on the main
	     * thread and polled by the print worker.
	     */
	    int resolutionAlertCounter = 0;

	    /**
	     * Printer chosen at print start and passed to every addPrintJob call.
	     */
	    P2PService.PrinterDevice device = null;
	    /**
	     * Rebuilt on each print start and read by the doPrint worker.
	     */
	    List<GalleryItem> imagesToPrint = new ArrayList<GalleryItem>();
	    
	    /**
	     * Renders each queued image on a new thread to a temp print*.jpg in the cache directory. A
	     * nonzero polaroid mode draws the photo into a frame window on a white canvas; otherwise
	     * Utils.preparePrint writes the file at PRINT_WIDTH by PRINT_HEIGHT with the image's
	     * orientation and sharpen method.
	     */
	    void doPrint() {
	    	
	    	try {

	    	Thread t = new Thread(new Runnable() {
				public void run() {
					
					for (GalleryItem i:imagesToPrint) {
						// Each image has its own try, so one that fails is skipped and the rest are
						// still printed.
						try {
		    				File cd = getCacheDir();
		    				File f = File.createTempFile("print", ".jpg",cd );
		    				Bitmap bm = null;
		    				String uri = Utils.getUriFromImageID(GalleryBucketActivity.this, i.id);
		    				if (printDialog.isPolaroidMode() != 0) {
		    					
		    					int polaWidth = Constants.PRINT_POLAROID_WIDTH;
		    					int polaHeight = Constants.PRINT_POLAROID_HEIGHT;
		    					int polaLeft = Constants.PRINT_POLAROID_LEFT;
		    					int polaTop = Constants.PRINT_POLAROID_TOP;
                                int printWidth = Constants.PRINT_WIDTH;
                                int printHeight = Constants.PRINT_HEIGHT;

		    					boolean isPortraitImage = true;
		    					// A landscape image on a non-square print swaps the window's width
		    					// and height, its left and top, and the canvas size, e.g. a
		    					// 600x900 canvas with a 500x700 window at 50,60 becomes 900x600
		    					// with 700x500 at 60,50.
		    					if ((!ImageUtils.isPortraitImage(getApplicationContext(), uri) && Constants.PRINT_WIDTH != Constants.PRINT_HEIGHT)) {
		    						polaWidth = Constants.PRINT_POLAROID_HEIGHT;
		    						polaHeight = Constants.PRINT_POLAROID_WIDTH;
		    						int tmpTop = polaTop;
		    						polaTop = polaLeft;
		    						polaLeft = tmpTop;
		    						
		    						
		    						int tmpPrintSize = printWidth;
		    						printWidth = printHeight;
		    						printHeight = tmpPrintSize;
		    						
		    						isPortraitImage = false;
		    					}
		    					
		    					// bitmapRect below takes a centred window-sized crop of this
		    					// bitmap, e.g. 800x700 with a 700x500 window gives
		    					// (50,100)-(750,600).
		    					Bitmap b = LargeImageOpener.getScaledAndRotatedBitmap(getApplicationContext(), Uri.parse(uri), polaWidth, polaHeight, false);
		    					
		    					Log.d("test", "Preparing polaroid print 1: " + printWidth + ", " + printHeight + ", " + polaLeft + ", " + polaTop + ", " + 
		    							b.getWidth() + ", " + b.getHeight() + ": " + polaWidth + "," + polaHeight);
		    					bm = Bitmap.createBitmap(printWidth, printHeight, Bitmap.Config.ARGB_8888);
		    					Canvas c = new Canvas(bm);
		    					c.drawColor(Color.WHITE);
		    					
		    					Rect r = new Rect(polaLeft, polaTop, polaLeft + polaWidth, polaTop + polaHeight);
		    				
		    					// For portrait on the dock printer the window is measured from the
		    					// bottom: printHeight 900, polaHeight 700, polaTop 60 give top 140
		    					// and bottom 840.
		    					if (isPortraitImage && Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) r = new Rect(polaLeft, printHeight - polaHeight - polaTop, polaLeft + polaWidth, printHeight - polaTop);	
		    					
		    					// After the clip, both drawBitmap calls paint only inside r; the
		    					// crop and r are the same size, so the second draw copies the crop
		    					// 1:1.
		    					c.clipRect(r);		    					
		    					Rect bitmapRect = new Rect((b.getWidth() - polaWidth) / 2, (b.getHeight() - polaHeight) / 2,  ((b.getWidth() - polaWidth) / 2)  + polaWidth,  ((b.getHeight() - polaHeight) / 2) + polaHeight);
		    				    c.drawBitmap(b, polaLeft, polaTop, new Paint());
		    					Log.d("test", ":::: " + r + " : " + bitmapRect);
		    				    
		    					c.drawBitmap(b, bitmapRect, r , new Paint());
		    					
		    					FileOutputStream fos = new FileOutputStream(f);
		    					// JPEG quality 90 is the file handed to the print queue.
		    					bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		    					fos.close();
		    					
		    					
		    					
		    					bm.recycle();
		    				} else {
		    					Log.d("test", "Preparing print with: " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT);
		    					Utils.preparePrint(uri, f.getAbsolutePath(), 
		    							Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, 
		    							Utils.getOrientation(uri), Constants.sharpenMethod);
		    					
		       					bm = BitmapFactory.decodeFile(f.getAbsolutePath()); 
		    				}
		    				// Each file is queued as one copy on the device chosen at print start.
		    				PrintService.addPrintJob(f.getAbsolutePath(),1,device );
	    			} catch (Exception ex) {
	    				ex.printStackTrace();
	    			}
						}
					
					// Sent after the loop whatever happened to single images, so the progress view
					// is always hidden once the loop finishes.
					handler.sendEmptyMessage(MESSAGE_PRINT);
				}
			});
	    	
	    	
	    	t.start();
	    	} catch (Exception ex) {}
	    }
	    

    @Override
    public void printButtonPressedEvent() {
        // Does nothing while PrintDialog reports its print button disabled; otherwise takes the
        // same handler path as the dialog's own print start message.
        if (printDialog.printButtonEnabled() == false) return;
        handler.sendEmptyMessage(PrintDialog.MESSAGE_PRINT_START);
    }
}
