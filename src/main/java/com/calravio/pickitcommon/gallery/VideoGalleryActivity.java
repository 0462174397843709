/*
 * Presents gallery items in one of three switchable modes (folder, date, month), each a fragment
 * placed in gallery_placeholder, and routes taps from those fragments to other screens. The
 * current mode is the checked id of an off-screen RadioGroup that the mode buttons and the swipe
 * path both set, and that is saved across recreation. Choosing a mode through a button swaps the
 * fragment, the title, the button images and three marker views, then locks the buttons until
 * onItemsLoaded unlocks them. When the launching intent asks for a result, day and folder taps
 * open a bucket screen for result with request code 100, and a chosen item's URI is handed back as
 * this activity's result before it finishes; otherwise items open in a preview or video screen.
 */
package com.calravio.pickitcommon.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.VideoDateViewFragment;
import com.pelratia.gallery.VideoFolderViewFragment;
import com.pelratia.gallery.VideoMonthViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;
import com.calravio.pickitcommon.video.VideoViewActivity;

import java.util.List;

public class VideoGalleryActivity extends PickitActivity implements GalleryFragmentInterface, RadioGroup.OnCheckedChangeListener,
																View.OnClickListener {
	TextView textview_Videos;
	TextView galleryModeTitle = null;
	RadioGroup modeSelection;
	 View radioView1;
	 View radioView2;
	 View radioView3;
	 LinearLayout folder;
	 LinearLayout date;
	 LinearLayout month;
	 ImageView folderButton = null;
	 ImageView dateButton = null;
	 ImageView monthButton = null;
	 /**
	  * Read from the launching intent in onCreate (false when the extra is absent); it decides
	  * whether close cancels, whether bucket screens are started for result, and whether an item
	  * tap returns or previews.
	  */
	 public boolean returnResult;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);

		ButtonWithText closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		
		// INVISIBLE rather than GONE, so the apply button still keeps its space in the title bar.
		findViewById(R.id.btn_titlebar_apply).setVisibility(View.INVISIBLE);

		galleryModeTitle = (TextView) findViewById(R.id.textview_titlebar_text);
		galleryModeTitle.setText(R.string.gallery_title_folder);
		
		radioView1 = findViewById(R.id.radio_View1);
		radioView2 = findViewById(R.id.radio_View2);
		radioView3 = findViewById(R.id.radio_View3);
		// Exactly one of the three marker views is visible per mode; the first matches the folder
		// mode shown at start.
		radioView1.setVisibility(View.VISIBLE);
		radioView2.setVisibility(View.INVISIBLE);
		radioView3.setVisibility(View.INVISIBLE);
		folder=(LinearLayout)findViewById(R.id.LL_radio_Folder);
		
		date=(LinearLayout)findViewById(R.id.LL_radio_Date);
		
	month=(LinearLayout)findViewById(R.id.LL_radio_Month);
		
		// The folder view is added only on first creation. PickitActivity saves no fragments, so
		// a recreated screen shows its saved mode again through onClick below.
		if(savedInstanceState == null)
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
		
		
		
		folderButton = (ImageView) findViewById(R.id.radio_folders);
		folderButton.setOnClickListener(this);
		 dateButton = (ImageView) findViewById(R.id.radio_date);
		dateButton.setOnClickListener(this);
		 monthButton = (ImageView) findViewById(R.id.radio_month);
		monthButton.setOnClickListener(this);
		
		// The "_pull" image marks the selected mode and "_push" the others, so on start folder is
		// drawn as selected.
		folderButton.setImageResource(R.drawable.by_folder_btn_pull);
		dateButton.setImageResource(R.drawable.by_date_btn_push);
		monthButton.setImageResource(R.drawable.by_month_btn_push);

		// The shown mode is the checked id of modeSelection, a group kept off screen that the
		// mode buttons and the swipe path set, and that onSaveInstanceState saves.
		modeSelection = new RadioGroup(this);
		// Checked before any restore, so getCheckedRadioButtonId and onSaveInstanceState always
		// see a valid mode id.
		modeSelection.check(R.id.radio_folders);
		if (savedInstanceState != null)
			onClick(findViewById(savedInstanceState.getInt("mode", R.id.radio_folders)));
		
		if (getIntent() != null)
		{
			returnResult = getIntent().getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int radioItemId)
	{
		Log.e("in change","true");
	    if (radioItemId == R.id.radio_folders)
	    {
	    	Log.e("in change","1");
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
			galleryModeTitle.setText(R.string.gallery_title_folder);
		}
		else if (radioItemId == R.id.radio_date)
		{
			Log.e("in change","2");
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commit();
			galleryModeTitle.setText(R.string.gallery_title_date);
		}
		else if (radioItemId == R.id.radio_month)
		{
			Log.e("in change","3");
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.gallery_placeholder, new VideoMonthViewFragment()).commit();
			galleryModeTitle.setText(R.string.gallery_title_month);
		}
	}
	
	//called from swipe gesture
	public void SwipeDetected(int swipeDirection)
	{
	// swipe direction: 3 = left, 4 = right
		int currentradioItemId = modeSelection.getCheckedRadioButtonId();
		if(swipeDirection == 4)
		{
			// folders -> month, date -> folders, month -> date
			if (currentradioItemId == R.id.radio_folders)
		    {
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.gallery_placeholder, new VideoMonthViewFragment()).commit();
				galleryModeTitle.setText(R.string.gallery_title_month);
		   		// Keeps the checked id in step with the new fragment so the next swipe and
		   		// onSaveInstanceState start from it. Swipes do not update button images, markers
		   		// or clickability.
		   		modeSelection.check(R.id.radio_month);
			}
			else if (currentradioItemId == R.id.radio_date)
			{
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
				galleryModeTitle.setText(R.string.gallery_title_folder);
				modeSelection.check(R.id.radio_folders);
			}
			else if (currentradioItemId == R.id.radio_month)
			{
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commit();
				galleryModeTitle.setText(R.string.gallery_title_date);
				modeSelection.check(R.id.radio_date);
			}
		}
		else if(swipeDirection == 3)
		{
			// folders -> date, date -> month, month -> folders
			if (currentradioItemId == R.id.radio_folders)
		    {
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commit();
				galleryModeTitle.setText(R.string.gallery_title_date);
		   		modeSelection.check(R.id.radio_date);
			}
			else if (currentradioItemId == R.id.radio_date)
			{
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.gallery_placeholder, new VideoMonthViewFragment()).commit();
				galleryModeTitle.setText(R.string.gallery_title_month);
				modeSelection.check(R.id.radio_month);
			}
			else if (currentradioItemId == R.id.radio_month)
			{
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
				galleryModeTitle.setText(R.string.gallery_title_folder);
				modeSelection.check(R.id.radio_folders);
			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_titlebar_close)
		{
			// In result mode the caller gets RESULT_CANCELED; otherwise the activity just
			// finishes.
			if (returnResult)
				setResult(RESULT_CANCELED);
			finish();
		}
		else if(v.getId() == R.id.LL_radio_Folder)
		{
			Log.e("in change","1");
		}
		else if (v.getId() == R.id.LL_radio_Date)
		{
			Log.e("in change","2");
		}
		else if (v.getId() == R.id.LL_radio_Month)
		{
			Log.e("in change","3");
		}
		else if (v.getId() == R.id.radio_folders)
		{
			Log.e("in radio folder","true");
			// Each mode branch sets the checked id, images, fragment, title and marker in the same
			// way; only the selected mode differs.
			modeSelection.check(R.id.radio_folders);
			folderButton.setImageResource(R.drawable.by_folder_btn_pull);
			dateButton.setImageResource(R.drawable.by_date_btn_push);
			monthButton.setImageResource(R.drawable.by_month_btn_push);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
			galleryModeTitle.setText(R.string.gallery_title_folder);
			
			radioView1.setVisibility(View.VISIBLE);
			radioView1.setBackgroundColor(Color.parseColor("#3085DE"));
			radioView2.setVisibility(View.INVISIBLE);
			radioView3.setVisibility(View.INVISIBLE);
			// All three buttons, the current one included, stay unclickable until onItemsLoaded,
			// so a second switch cannot start while the new fragment is loading.
			folderButton.setClickable(false);
			dateButton.setClickable(false);
			monthButton.setClickable(false);
		}
		else if (v.getId() == R.id.radio_date)
		{
			Log.e("in radio date","true");
			modeSelection.check(R.id.radio_date);

			folderButton.setImageResource(R.drawable.by_folder_btn_push);
			dateButton.setImageResource(R.drawable.by_date_btn_pull);
			monthButton.setImageResource(R.drawable.by_month_btn_push);
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commit();
			galleryModeTitle.setText(R.string.gallery_title_date);
			radioView2.setVisibility(View.VISIBLE);
			radioView2.setBackgroundColor(Color.parseColor("#3085DE"));
			radioView1.setVisibility(View.INVISIBLE);
			radioView3.setVisibility(View.INVISIBLE);
			folderButton.setClickable(false);
			dateButton.setClickable(false);
			monthButton.setClickable(false);
		}
		else if (v.getId() == R.id.radio_month)
		{
			Log.e("in radio month","true");
			modeSelection.check(R.id.radio_month);
			
			folderButton.setImageResource(R.drawable.by_folder_btn_push);
			dateButton.setImageResource(R.drawable.by_date_btn_push);
			monthButton.setImageResource(R.drawable.by_month_btn_pull);
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.gallery_placeholder, new VideoMonthViewFragment()).commit();
			galleryModeTitle.setText(R.string.gallery_title_month);
			
			radioView3.setVisibility(View.VISIBLE);
			radioView3.setBackgroundColor(Color.parseColor("#3085DE"));
			radioView1.setVisibility(View.INVISIBLE);
			radioView2.setVisibility(View.INVISIBLE);
			folderButton.setClickable(false);
			dateButton.setClickable(false);
			monthButton.setClickable(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// 100 is the request code used by onDayClick and onFolderClick in result mode. A null
			// data intent throws inside the try and is only printed, so the activity stays open.
			if (requestCode == 100 && resultCode == RESULT_OK)
			{
				String captureFileUri = data.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
				// Passes the bucket screen's chosen URI straight on to this activity's caller.
				doReturnResult(captureFileUri);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns file under CAMERA_CAPTURE_FILE_URI with RESULT_OK and closes this screen; a null
	 * file is passed through as is.
	 */
	void doReturnResult(String file)
	{
		Intent intent = new Intent();
		intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, file);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onDayClick(GalleryItem day)
	{
		Intent intent = new Intent(this, VideoGalleryBucketActivity.class);
		// Opens the bucket screen filtered by the tapped day: the item's date is the filter and
		// its formatted date the name shown.
		intent.putExtra("load_type", VideoGalleryBucketActivity.LOAD_DAY);
		intent.putExtra("load_parameter", day.date);
		intent.putExtra("bucket_name", day.formattedDate);
		// Set to true for every bucket opened from this screen, in both day and folder taps.
		intent.putExtra("Video_Or_Images", true);
		if (!returnResult)
			startActivity(intent);
		else
		{
			// Passes result mode on, so the bucket screen also returns a selection that
			// onActivityResult forwards.
			intent.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
			startActivityForResult(intent, 100);
		}
	}

	@Override
	public void onFolderClick(GalleryItem folder)
	{
		Intent intent = new Intent(this, VideoGalleryBucketActivity.class);
		intent.putExtra("load_type", VideoGalleryBucketActivity.LOAD_FOLDER);
		// Same as onDayClick, but filtered by the folder's bucket id and named by its display
		// name.
		intent.putExtra("load_parameter", folder.bucketID);
		intent.putExtra("bucket_name", folder.bucketDisplayName);
		intent.putExtra("Video_Or_Images", true);
		if (!returnResult)
			startActivity(intent);
		else
		{
			intent.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
			startActivityForResult(intent, 100);
		}
	}

	// Returns the item's URI as the result, or opens it in the preview
	@Override
	public void onItemClick(GalleryItem image)
	{

		// Turns the item's id into a URI string through Utils; that string is either returned or
		// given to the preview screen.
		String strFileToPreview = Utils.getUriFromImageID(this, image.id);

		if (returnResult)
			doReturnResult(strFileToPreview);
		else
		{
			Intent intent = new Intent();
			intent.setClass(this, PreviewActivity.class);
			intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, strFileToPreview);
			startActivity(intent);
		}
	}

	// To load the selected video into the VideoViewActivity page
	@Override
	public void onVideostart(GalleryItem video)
	{
		// Hands the raw path, not a URI, under the "Path" key; returnResult is not consulted, so
		// the player opens even in result mode.
		String strFileToPreview = video.path;
		Intent intent = new Intent();
		intent.setClass(this, VideoViewActivity.class);
		intent.putExtra("Path", strFileToPreview);
		startActivity(intent);
		Log.e("Sucess", "true");
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> items)
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onItemsLoaded()
	{
		// Unlocks the mode buttons that a mode switch in onClick made unclickable.
		folderButton.setClickable(true);
		dateButton.setClickable(true);
		monthButton.setClickable(true);
		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the checked mode id, which onCreate reads back under the same key and replays
		// through onClick.
		outState.putInt("mode", modeSelection.getCheckedRadioButtonId());
	}

	@Override
	protected void onResume() {
	
		super.onResume();
	}
	
	@Override
	protected void onPause() {
	
		super.onPause();
	}

}
