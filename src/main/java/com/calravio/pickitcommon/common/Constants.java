/*
 * Holds the app's shared settings: printer type codes, intent and preference key strings, request
 * codes and the print layout sizes used for rendering. setConnectedPrinterType turns a reported
 * printer code into one of the PRINTER_TYPE values and, unless the app itself is a dock build,
 * copies that printer's size set into the active PRINT_* fields. It then records the result in
 * currentPrinterModel, mirrors it into Common and stores it in preferences. Because these fields
 * are mutable statics, every reader sees whatever the last call wrote.
 */
package com.calravio.pickitcommon.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.helpers.Common;
import com.calravio.pickitcommon.application.PickitApplication;

public class Constants {
	public final static int PRINTER_TYPE_BOLLE = 0;
	public final static int PRINTER_TYPE_NIKE = 1;
	public final static int PRINTER_TYPE_DOCK = 2;
	public final static int PRINTER_TYPE_SQUARE3 = 3;
	public final static int PRINTER_TYPE_SQUARE4 = 4;
	
	public static String PRINTER_TYPE_PREFS = "printertype";
	public static String PORTRAIT_IF_SQUARE = "PORTRAIT_IF_SQUARE";
	
	public static String CAMERA_CAPTURE_SHOW_SAVE_SUCCESS = "CAMERA_CAPTURE_SHOW_SAVE_SUCCESS";
	public static String CAMERA_CAPTURE_FILE_URI = "CAMERA_CAPTURE_FILE_URI";
	public static String TEMP_IMAGE_FILE_URI = "TEMP_IMAGE_FILE_URI";
	
	public static String SELECTED_BUCKET_NAME = "SELECTED_BUCKET_NAME";
	public static String SELECTED_DATE_NAME = "SELECTED_DATE_NAME";
	public static String RETURN_IMAGE_SELECTION_RESULT = "RETURN_RESULT";
	
	public static String COLLAGE_JSON_FILE = "COLLAGE_JSON_FILE";
	public static String COLLAGE_ID_PHOTO_MODE = "COLLAGE_ID_PHOTO_MODE";
	
	public static String JSON_FILE = "JSON_FILE";
	public static String PROFILE_PIC = "PROFILE_PIC";
	public static String DATETIME = "DATETIME";
	public static String LIKES = "LIKES";
	public static String MESSAGE = "MESSAGE";
	public static String SUPPRESS_RESOLUTION_WARNING = "SUPPRESS_RESOLUTION_WARNING";
	
	/**
	 * appPrinterType describes the app build and gates whether layout sizes switch;
	 * currentPrinterType holds the latest reported printer code after any remapping.
	 */
	public static int appPrinterType = PRINTER_TYPE_NIKE;
	public static int currentPrinterType = PRINTER_TYPE_BOLLE;
	
	public static boolean SQUARE_MODE = false;
	
	/**
	 * Active layout read by rendering code; setConnectedPrinterType overwrites these six from one
	 * of the per-printer sets below, starting from the NIKE values.
	 */
	public static int PRINT_WIDTH = 640;
	public static int PRINT_HEIGHT = 1024;
	public static int PRINT_POLAROID_WIDTH = 540;
	public static int PRINT_POLAROID_HEIGHT = 890;
	public static int PRINT_POLAROID_LEFT = 50;
	public static int PRINT_POLAROID_TOP = 68;
	
	public static int PRINT_WIDTH_NIKE = 640;
	public static int PRINT_HEIGHT_NIKE = 1024;
	public static int PRINT_POLAROID_WIDTH_NIKE = 540;
	public static int PRINT_POLAROID_HEIGHT_NIKE = 890;
	public static int PRINT_POLAROID_LEFT_NIKE = 50;
	public static int PRINT_POLAROID_TOP_NIKE = 68;

	public static int PRINT_WIDTH_BOLLE = 1240;
	public static int PRINT_HEIGHT_BOLLE = 1864;
	public static int PRINT_POLAROID_WIDTH_BOLLE = 1054;
	public static int PRINT_POLAROID_HEIGHT_BOLLE = 1608;
	public static int PRINT_POLAROID_LEFT_BOLLE = 93;
	public static int PRINT_POLAROID_TOP_BOLLE = 96;

	public static int PRINT_WIDTH_SQUARE3 = 896;
	public static int PRINT_HEIGHT_SQUARE3 = 896;
	public static int PRINT_POLAROID_WIDTH_SQUARE3 = 756;
	public static int PRINT_POLAROID_HEIGHT_SQUARE3 = 734;
	public static int PRINT_POLAROID_LEFT_SQUARE3 = 66;
	public static int PRINT_POLAROID_TOP_SQUARE3 = 75;
	
	public static String PREVIEW_FILE_NAME = "pickitpreview.x";
	public static String COLLAGE_FILE_NAME = "pickitcollage.x";

	public static int LAUNCHING_ADJUST_ACTIVITY = 0x1000;
	public static int LAUNCHING_ROTATE_ACTIVITY = 0x1001;
	public static int LAUNCHING_CROP_ACTIVITY = 0x1002;
	public static int LAUNCHING_FILTERS_ACTIVITY = 0x1003;
	public static int LAUNCHING_DECORATE_ACTIVITY = 0x1004;
	public static int LAUNCHING_COLLAGE_ACTIVITY = 0x1005;

	public static int ADJUST_OPERATION_SUCCESS = 0x1;
	public static int ADJUST_OPERATION_FAIL = 0x0;

	public static final int SELECT_PHOTO = 100;
	
	public static boolean SHOW_PRINTER_TYPE = false;
	
	public static int MAX_SEARCH_RETRIES = 5;
	
	public static int MAX_COPIES = 10;

	public static int sharpenMethod = 0x1;

	/**
	 * Overwritten with the resolved printer type on each setConnectedPrinterType call.
	 */
	public static int currentPrinterModel = 0x2;
	
	/**
	 * Plain alias kept for callers; all work happens in setConnectedPrinterType.
	 */
	public static void setPrinterType(int printer)
	{
		setConnectedPrinterType(printer);
	}
	
	public static void setConnectedPrinterType(int printer)
	{
		currentPrinterType = printer;
		
		// Codes above 50 are rewritten into the two-digit scheme tested below, e.g. 53 becomes
		// (53-50)*10+2 = 32 and 52 becomes 22.
		if(currentPrinterType > 50)
		{
			currentPrinterType = (currentPrinterType - 50) * 10 + 2;
			printer = currentPrinterType;
		}
		
		Log.d("test", "Setting printer type: "+printer);
		
		// Folds two-digit codes into PRINTER_TYPE values: 22–29 to NIKE, 30–39 to SQUARE3, 21 or
		// 40 and above to DOCK. A code of 20 or below keeps its value, so 0 stays BOLLE and 3
		// stays SQUARE3.
		if(currentPrinterType >= 22 && currentPrinterType < 30 )
			printer = Constants.PRINTER_TYPE_NIKE;
		else if(currentPrinterType >= 30 && currentPrinterType < 40)
			printer = Constants.PRINTER_TYPE_SQUARE3;
		else if(currentPrinterType >= 40 || currentPrinterType == 21)
			printer = Constants.PRINTER_TYPE_DOCK;
		
		Log.d("test", "Setting final printer type: "+printer);

		// Dock builds keep their layout whatever printer connects; only the model fields and
		// preference below change.
		if(appPrinterType != Constants.PRINTER_TYPE_DOCK)
		{
	   		// Cleared first so the square flag stays set only while the SQUARE3 branch is taken.
	   		ScrollViewFragment.squarePrinterMode = false;
			if(printer == Constants.PRINTER_TYPE_SQUARE3)
			{
		   		ScrollViewFragment.squarePrinterMode = true;
				Constants.PRINT_WIDTH = Constants.PRINT_WIDTH_SQUARE3;
				Constants.PRINT_HEIGHT = Constants.PRINT_HEIGHT_SQUARE3;
				Constants.PRINT_POLAROID_LEFT = Constants.PRINT_POLAROID_LEFT_SQUARE3;
				Constants.PRINT_POLAROID_TOP = Constants.PRINT_POLAROID_TOP_SQUARE3;
				Constants.PRINT_POLAROID_WIDTH = Constants.PRINT_POLAROID_WIDTH_SQUARE3;
				Constants.PRINT_POLAROID_HEIGHT = Constants.PRINT_POLAROID_HEIGHT_SQUARE3;
			}
				
			else if(printer == Constants.PRINTER_TYPE_NIKE)
			{
				Constants.PRINT_WIDTH = Constants.PRINT_WIDTH_NIKE;
				Constants.PRINT_HEIGHT = Constants.PRINT_HEIGHT_NIKE;
				Constants.PRINT_POLAROID_LEFT = Constants.PRINT_POLAROID_LEFT_NIKE;
				Constants.PRINT_POLAROID_TOP = Constants.PRINT_POLAROID_TOP_NIKE;
				Constants.PRINT_POLAROID_WIDTH = Constants.PRINT_POLAROID_WIDTH_NIKE;
				Constants.PRINT_POLAROID_HEIGHT = Constants.PRINT_POLAROID_HEIGHT_NIKE;
			}
			else if(printer != -1)
			{
				Constants.PRINT_WIDTH = Constants.PRINT_WIDTH_BOLLE;
				Constants.PRINT_HEIGHT = Constants.PRINT_HEIGHT_BOLLE;
				Constants.PRINT_POLAROID_LEFT = Constants.PRINT_POLAROID_LEFT_BOLLE;
				Constants.PRINT_POLAROID_TOP = Constants.PRINT_POLAROID_TOP_BOLLE;
				Constants.PRINT_POLAROID_WIDTH = Constants.PRINT_POLAROID_WIDTH_BOLLE;
				Constants.PRINT_POLAROID_HEIGHT = Constants.PRINT_POLAROID_HEIGHT_BOLLE;
			}
		}
		
		// Records the resolved type, not the raw code, so 55 is stored as DOCK.
		currentPrinterModel = printer;
		Common.currentPrinterModel = printer;

		// With no current activity there is no Context, so the type is applied in memory but not
		// persisted.
		if(PickitApplication.currentActivity != null)
		{
			SharedPreferences sharedPreferences = PickitApplication.currentActivity.getSharedPreferences(Constants.PRINTER_TYPE_PREFS, Context.MODE_PRIVATE);
           	Editor editor = sharedPreferences.edit();
           	editor.putInt(Constants.PRINTER_TYPE_PREFS, printer);
           	// commit writes synchronously on the calling thread, so the value is on disk before
           	// this method returns.
           	editor.commit();
		}

	}

	/**
	 * Keeps the gallery's multi-select cap equal to the copy limit so users cannot pick more
	 * photos than can be printed.
	 */
	public static void setMaxCopies(int max)
	{
		MAX_COPIES = max;
		Common.MAX_MULTI_SELECT = max;
	}
	
}
