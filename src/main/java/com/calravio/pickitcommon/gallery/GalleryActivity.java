/*
 * Hosts a gallery screen that shows one of three fragment views (by folder, by date, by month) in
 * a single placeholder and routes the fragments' callbacks to the next screen. The current mode
 * lives only as the checked id of modeSelection. The mode buttons, the swipe handler and state
 * restore each swap the fragment, set the title and update that id. Folder and day clicks open
 * GalleryBucketActivity, and item clicks open PreviewActivity. When the starting intent sets the
 * return-result flag, a chosen image URI goes back to the caller instead, either directly or
 * relayed from GalleryBucketActivity through request code 100.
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

import com.pelratia.gallery.DateViewFragment;
import com.pelratia.gallery.FolderViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.MonthViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.preview.PreviewActivity;

import java.util.List;

public class GalleryActivity extends PickitActivity implements
		GalleryFragmentInterface, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Mode buttons. The selected one shows its pull drawable and the other two show their push
	 * drawables, and all three are made unclickable while a newly chosen view loads.
	 */
	ImageView folderButton, dateButton, monthButton;
	RadioGroup modeSelection;
	TextView galleryModeTitle = null;
	/**
	 * Indicator views for the three modes; each mode branch in onClick leaves exactly one of them
	 * visible.
	 */
	View radioView1, radioView2, radioView3;
	LinearLayout folder, date, month;
	/**
	 * Read once in onCreate from the starting intent. When true, a picked image goes back to the
	 * caller through doReturnResult instead of opening PreviewActivity, and closing reports
	 * RESULT_CANCELED.
	 */
	public boolean returnResult;
	TextView textview_Videos;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		ButtonWithText closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		// INVISIBLE rather than GONE, so the hidden apply button still keeps its space in the
		// title bar.
		findViewById(R.id.btn_titlebar_apply).setVisibility(View.INVISIBLE);

		galleryModeTitle = (TextView) findViewById(R.id.textview_titlebar_text);
		galleryModeTitle.setText(R.string.gallery_title_folder);

		radioView1 = findViewById(R.id.radio_View1);
		radioView2 = findViewById(R.id.radio_View2);
		radioView3 = findViewById(R.id.radio_View3);
		// This starting indicator and drawable state matches the folder view added below for a
		// fresh start.
		radioView1.setVisibility(View.VISIBLE);
		radioView2.setVisibility(View.INVISIBLE);
		radioView3.setVisibility(View.INVISIBLE);
		folder = (LinearLayout) findViewById(R.id.LL_radio_Folder);
		date = (LinearLayout) findViewById(R.id.LL_radio_Date);
		month = (LinearLayout) findViewById(R.id.LL_radio_Month);
		// The folder view is added only on a fresh start. PickitActivity saves no fragments, so
		// a recreated screen shows its saved mode again through onClick below.
		if (savedInstanceState == null) {

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.gallery_placeholder, new FolderViewFragment())
					.commit();
		}

		folderButton = (ImageView) findViewById(R.id.radio_folders);
		folderButton.setOnClickListener(this);

		dateButton = (ImageView) findViewById(R.id.radio_date);
		dateButton.setOnClickListener(this);

		monthButton = (ImageView) findViewById(R.id.radio_month);
		monthButton.setOnClickListener(this);

		folderButton.setImageResource(R.drawable.by_folder_btn_pull);
		dateButton.setImageResource(R.drawable.by_date_btn_push);
		monthButton.setImageResource(R.drawable.by_month_btn_push);

		// The shown mode is the checked id of modeSelection, a group kept off screen that the
		// mode buttons and the swipe path set, and that onSaveInstanceState saves.
		modeSelection = new RadioGroup(this);
		// Checking an id for which this group has no child only records it, so
		// getCheckedRadioButtonId returns it afterwards; this code registers no listener on the
		// group, so no callback fires.
		modeSelection.check(R.id.radio_folders);
		if (savedInstanceState != null) {
			// Replays the saved mode through the same branch a tap would take. It must come after
			// the buttons, indicators and title are assigned above, because onClick uses them.
			// With no saved key, the folder button is used.
			onClick(findViewById(savedInstanceState.getInt("mode", R.id.radio_folders)));
		}

		if (getIntent() != null) {
			// Defaults to false when the extra is absent.
			returnResult = getIntent().getBooleanExtra(
					Constants.RETURN_IMAGE_SELECTION_RESULT, false);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.e("in change", "true");
		if (checkedId == R.id.radio_folders) {
			Log.e("in change", "1");
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.gallery_placeholder, new FolderViewFragment())
					.commit();
			galleryModeTitle.setText(R.string.gallery_title_folder);
		} else if (checkedId == R.id.radio_date) {
			Log.e("in change", "2");
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.gallery_placeholder, new DateViewFragment())
					.commit();
			galleryModeTitle.setText(R.string.gallery_title_date);
		} else if (checkedId == R.id.radio_month) {
			Log.e("in change", "3");
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.gallery_placeholder, new MonthViewFragment())
					.commit();
			galleryModeTitle.setText(R.string.gallery_title_month);
		}

	}

	/**
	 * Steps the current mode around the cycle folders, date, month. The value 3 moves forward
	 * (folders to date, date to month, month to folders) and 4 moves backward, so in date mode a 4
	 * shows the folder view and checks radio_folders. Other values, or a checked id outside the
	 * three, leave the view unchanged.
	 */
	public void SwipeDetected(int swipeDirection) {
		int currentradioItemId = modeSelection.getCheckedRadioButtonId();
		if (swipeDirection == 4) {
			if (currentradioItemId == R.id.radio_folders) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.gallery_placeholder,
								new MonthViewFragment()).commit();
				galleryModeTitle.setText(R.string.gallery_title_month);
				modeSelection.check(R.id.radio_month);
			} else if (currentradioItemId == R.id.radio_date) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.gallery_placeholder,
								new FolderViewFragment()).commit();
				galleryModeTitle.setText(R.string.gallery_title_folder);
				modeSelection.check(R.id.radio_folders);
			} else if (currentradioItemId == R.id.radio_month) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.gallery_placeholder, new DateViewFragment())
						.commit();
				galleryModeTitle.setText(R.string.gallery_title_date);
				modeSelection.check(R.id.radio_date);
			}
		} else if (swipeDirection == 3) {
			if (currentradioItemId == R.id.radio_folders) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.gallery_placeholder, new DateViewFragment())
						.commit();
				galleryModeTitle.setText(R.string.gallery_title_date);
				modeSelection.check(R.id.radio_date);
			} else if (currentradioItemId == R.id.radio_date) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.gallery_placeholder,
								new MonthViewFragment()).commit();
				galleryModeTitle.setText(R.string.gallery_title_month);
				modeSelection.check(R.id.radio_month);
			} else if (currentradioItemId == R.id.radio_month) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.gallery_placeholder,
								new FolderViewFragment()).commit();
				galleryModeTitle.setText(R.string.gallery_title_folder);
				modeSelection.check(R.id.radio_folders);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close) {
			// RESULT_CANCELED is set only when a caller asked for a result; otherwise the screen
			// just finishes.
			if (returnResult) {
				setResult(RESULT_CANCELED);
			}
			finish();
		} else if (v.getId() == R.id.LL_radio_Folder) {
			Log.e("in change", "1");
		} else if (v.getId() == R.id.LL_radio_Date) {
			Log.e("in change", "2");
		} else if (v.getId() == R.id.LL_radio_Month) {
			Log.e("in change", "3");
		} else if (v.getId() == R.id.radio_folders) {
			Log.e("in radio folder", "true");
			modeSelection.check(R.id.radio_folders);

			folderButton.setImageResource(R.drawable.by_folder_btn_pull);
			dateButton.setImageResource(R.drawable.by_date_btn_push);
			monthButton.setImageResource(R.drawable.by_month_btn_push);
			// The replace is not added to the back stack, so Back does not return to the previous
			// mode. Tapping the already selected mode still builds a new fragment and disables the
			// buttons again.
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.gallery_placeholder, new FolderViewFragment())
					.commit();
			galleryModeTitle.setText(R.string.gallery_title_folder);
			radioView1.setVisibility(View.VISIBLE);
			radioView1.setBackgroundColor(Color.parseColor("#3085DE"));
			radioView2.setVisibility(View.INVISIBLE);
			radioView3.setVisibility(View.INVISIBLE);
			// mode buttons stay disabled until onItemsLoaded
			folderButton.setClickable(false);
			dateButton.setClickable(false);
			monthButton.setClickable(false);
		} else if (v.getId() == R.id.radio_date) {
			Log.e("in radio date", "true");
			modeSelection.check(R.id.radio_date);

			folderButton.setImageResource(R.drawable.by_folder_btn_push);
			dateButton.setImageResource(R.drawable.by_date_btn_pull);
			monthButton.setImageResource(R.drawable.by_month_btn_push);

			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.gallery_placeholder, new DateViewFragment())
					.commit();
			galleryModeTitle.setText(R.string.gallery_title_date);

			radioView2.setVisibility(View.VISIBLE);
			radioView2.setBackgroundColor(Color.parseColor("#3085DE"));
			radioView1.setVisibility(View.INVISIBLE);
			radioView3.setVisibility(View.INVISIBLE);
			folderButton.setClickable(false);
			dateButton.setClickable(false);
			monthButton.setClickable(false);
		} else if (v.getId() == R.id.radio_month) {
			Log.e("in radio month", "true");
			modeSelection.check(R.id.radio_month);

			folderButton.setImageResource(R.drawable.by_folder_btn_push);
			dateButton.setImageResource(R.drawable.by_date_btn_push);
			monthButton.setImageResource(R.drawable.by_month_btn_pull);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.gallery_placeholder, new MonthViewFragment())
					.commit();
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
	public void onItemSelectionChanged(List<GalleryItem> images) {

	}

	@Override
	public void onFolderClick(GalleryItem item) {
		Intent bucketActivity = new Intent(this, GalleryBucketActivity.class);
		bucketActivity.putExtra("load_type", GalleryBucketActivity.LOAD_FOLDER);
		bucketActivity.putExtra("load_parameter", item.bucketID);
		bucketActivity.putExtra("bucket_name", item.bucketDisplayName);

		// Without returnResult the bucket screen is started plainly, and nothing comes back here.
		if (!returnResult) {
			startActivity(bucketActivity);
		} else {
			// Forwards the same extra this screen was started with, so the bucket screen is
			// launched in the same return mode.
			bucketActivity.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
			// Request code 100 is shared with onDayClick, so onActivityResult treats a pick from
			// either kind of bucket the same way.
			startActivityForResult(bucketActivity, 100);
		}
	}

	@Override
	public void onDayClick(GalleryItem item) {
		Intent bucketActivity = new Intent(this, GalleryBucketActivity.class);
		// Same launch as onFolderClick, but keyed by the item's date, with its formatted date
		// passed as the bucket name.
		bucketActivity.putExtra("load_type", GalleryBucketActivity.LOAD_DAY);
		bucketActivity.putExtra("load_parameter", item.date);
		bucketActivity.putExtra("bucket_name", item.formattedDate);
		if (!returnResult) {
			startActivity(bucketActivity);
		} else {
			bucketActivity.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
			startActivityForResult(bucketActivity, 100);
		}
	}

	@Override
	public void onItemClick(GalleryItem item) {
		// The URI is built from the item's id in both branches. With returnResult the screen
		// closes with it; otherwise PreviewActivity receives it under the camera capture URI key.
		String imageUri = Utils.getUriFromImageID(this, item.id);
		if (returnResult) {
			doReturnResult(imageUri);
		} else {
			Intent previewIntent = new Intent();
			previewIntent.setClass(this, PreviewActivity.class);
			previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, imageUri);
			startActivity(previewIntent);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a successful result from a bucket screen started with code 100 is relayed; a cancel
		// or any other code leaves this gallery open.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			String imageUri;
			// A null result intent makes getStringExtra throw a NullPointerException. It is caught
			// and printed here, so the gallery stays open instead of crashing.
			try {
				imageUri = intent.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
				doReturnResult(imageUri);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Puts the URI, even if null, under CAMERA_CAPTURE_FILE_URI with RESULT_OK, then finishes so
	 * the caller of this screen receives it.
	 */
	void doReturnResult(String imageUri) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, imageUri);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemsLoaded() {

		// Counterpart to the disabling in onClick: a new mode can be picked only after the current
		// view reports that its items are loaded.
		folderButton.setClickable(true);
		dateButton.setClickable(true);
		monthButton.setClickable(true);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the checked mode id, which onCreate passes back to onClick. After a swipe this is
		// the mode swiped to.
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

	@Override
	public void onVideostart(GalleryItem item) {
	}
}
