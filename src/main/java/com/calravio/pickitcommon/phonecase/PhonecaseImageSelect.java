/*
 * Hosts the phone-case image picker: a row of three tab views (sticker images, device albums,
 * search) swaps fragments into one frame, and picking an image from any of them opens a preview
 * fragment that can be sent to print. Navigation is tracked by currentState plus two static flags,
 * fromFolderImageSelect and fromSearch, and doBackAction reads all three to decide where Back
 * goes. Fragments report back through the gallery interface callbacks and through messages on
 * handler, which switches to preview, reacts to print preparation and finally launches
 * PhonecasePrintStatus.
 */
package com.calravio.pickitcommon.phonecase;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.FolderViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.data.GalleryItem;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;
import com.calravio.pickitcommon.print.PrintDialog;

import java.util.List;

public class PhonecaseImageSelect extends PickitActivity implements OnClickListener, GalleryFragmentInterface {

	/**
	 * Values for currentState, read by doBackAction; PHONECASE_LANDING and any unknown value are
	 * the only cases where Back closes the activity.
	 */
	static final int PHONECASE_LANDING = 0;
	static final int PHONECASE_SERVERIMAGES = 1;
	static final int PHONECASE_ALBUMFOLDERS = 2;
	static final int PHONECASE_ALBUMFOLDERIMAGES = 3;
	static final int PHONECASE_PREVIEW = 4;
	static final int PHONECASE_SEARCH = 5;

	/**
	 * Message codes dispatched in handler.handleMessage; onItemClick sends MESSAGE_IMAGE_SELECTED
	 * from this class itself.
	 */
	static final int MESSAGE_PREPARE_DONE = 1;
	static final int MESSAGE_PRINT = 5;
	static final int MESSAGE_START_PRINT = 4;
	static final int MESSAGE_IMAGE_SELECTED = 10;
	static final int MESSAGE_IMAGE_SELECTED_SEARCH = 11;
	
	View stickerView;
	View albumView;
	View googleView;

	ButtonWithText closeButton;
	ButtonWithText printButton;
	ButtonWithText printButtonInvisible;
	ButtonWithText applyButton;

	/**
	 * Tab background colours: the active tab gets selectedColor and the other two get
	 * unselectColor, while a preview shows all three unselected.
	 */
	int selectedColor = 0xfffdb800;
	int unselectColor = 0xffe1dfdf;

	/**
	 * Created in onCreate and reused by each loadFragment call, so fields such as casePath and
	 * startLoadingImagesForAlbumID carry over between visits; only imageSelectFragment is rebuilt,
	 * on Back from a non-landing state.
	 */
	ImageSelectFragment imageSelectFragment;
	FolderViewFragment folderViewFragment;
	BucketViewFragment folderImagesFragment;
	PreviewFragment previewFragment;
	SearchFragment searchFragment;

	/**
	 * Print requests are ignored unless this is true; it is set together with previewFragment in
	 * handler, so previewFragment is non-null whenever this flag is true.
	 */
	boolean inPreviewMode = false;

	PrintDialog printDialog;
	
	/**
	 * Static, so they are shared by every instance and outlive a finished activity; while set, the
	 * next Back returns to the album's image grid or to the search results instead of following
	 * currentState.
	 */
	static boolean fromFolderImageSelect = false;
	static boolean fromSearch = false;

	RelativeLayout progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonecase_imageselect);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		printButton = (ButtonWithText) findViewById(R.id.btn_titlebar_print);
		printButton.setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.textview_titlebar_text);
		tv.setText("");
		printButtonInvisible = (ButtonWithText) findViewById(R.id.btn_titlebar_printInvisible);
		printButtonInvisible.setOnClickListener(this);

		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setVisibility(View.GONE);
		
		View extra = findViewById(R.id.layout_titlebar_printextra);
        extra.setVisibility(View.GONE);
		
		// The dialog gets handler so its print-start message reaches handleMessage; onPause and
		// onResume pass the lifecycle on to it.
		printDialog = new PrintDialog(this, handler, false, true);

		stickerView = findViewById(R.id.phonecase_stikers);
		albumView = findViewById(R.id.phonecase_album);
		googleView = findViewById(R.id.phonecase_google);

		stickerView.setOnClickListener(this);
		albumView.setOnClickListener(this);
		googleView.setOnClickListener(this);

		// The landing and search fragments get handler so they can post image selections; the
		// landing fragment is shown first, with currentState at PHONECASE_LANDING.
		imageSelectFragment = new ImageSelectFragment();
		imageSelectFragment.setHandler(handler);
		folderViewFragment = new FolderViewFragment();
		folderImagesFragment = new BucketViewFragment();
		searchFragment = new SearchFragment();
		searchFragment.setSelectHandler(handler);
		
		inPreviewMode = false;

		loadFragment(imageSelectFragment);
	}
	
	@Override
	protected void onPause() {
		printDialog.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		printDialog.onResume();
	}

	@Override
	public void onBackPressed() {
		doBackAction();
	}

	int currentState = PHONECASE_LANDING;

	void doBackAction() {
		// The flags are checked before currentState: after previewing an album image, Back
		// restores currentBucketID into the bucket fragment so that album reloads.
		if (fromFolderImageSelect) {
			fromFolderImageSelect = false;
			currentState = PHONECASE_ALBUMFOLDERIMAGES;
			folderImagesFragment.startLoadingImagesForAlbumID = currentBucketID;
			loadFragment(folderImagesFragment);
		} else if (fromSearch) {
			fromSearch = false;
			loadFragment(searchFragment);
		} else {

			Log.d("test", "Current state:" + currentState);
			switch (currentState) {
			case PHONECASE_LANDING:
			default:
				currentState = PHONECASE_LANDING;
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

				break;
			case PHONECASE_PREVIEW:
			case PHONECASE_SERVERIMAGES:
			case PHONECASE_SEARCH:
			case PHONECASE_ALBUMFOLDERS:
				// A fresh landing fragment is built and handed the handler again before
				// selectImages shows it; the state becomes landing, so the next Back finishes.
				imageSelectFragment = new ImageSelectFragment();
				imageSelectFragment.setHandler(handler);
				currentState = PHONECASE_LANDING;
				selectImages();

				break;
			// From an album's images, Back goes up one level to the folder list.
			case PHONECASE_ALBUMFOLDERIMAGES:
				loadFragment(folderViewFragment);
				currentState = PHONECASE_ALBUMFOLDERS;
				break;
			}
		}
	}

	/**
	 * Unlike the other two tab methods this does not set currentState; callers set it first
	 * (SERVERIMAGES from the tab click, LANDING from Back).
	 */
	void selectImages() {
		fromFolderImageSelect = false;
		stickerView.setBackgroundColor(selectedColor);
		albumView.setBackgroundColor(unselectColor);
		googleView.setBackgroundColor(unselectColor);
		inPreviewMode = false;
		loadFragment(imageSelectFragment);
	}

	void selectAlbum() {
		fromFolderImageSelect = false;
		stickerView.setBackgroundColor(unselectColor);
		albumView.setBackgroundColor(selectedColor);
		googleView.setBackgroundColor(unselectColor);
		inPreviewMode = false;

		currentState = PHONECASE_ALBUMFOLDERS;
		loadFragment(folderViewFragment);
	}

	void selectSearch() {
		fromFolderImageSelect = false;
		stickerView.setBackgroundColor(unselectColor);
		albumView.setBackgroundColor(unselectColor);
		googleView.setBackgroundColor(selectedColor);
		inPreviewMode = false;

		currentState = PHONECASE_SEARCH;

		loadFragment(searchFragment);
	}

	@Override
	public void onClick(View v) {

		// Views are matched by id; the sticker tab sets PHONECASE_SERVERIMAGES so Back from it
		// rebuilds the landing fragment.
		if (v.getId() == stickerView.getId()) {
			currentState = PHONECASE_SERVERIMAGES;
			selectImages();
		} else if (v.getId() == albumView.getId()) {
			selectAlbum();
		} else if (v.getId() == googleView.getId()) {
			selectSearch();
		} else if (v.getId() == closeButton.getId()) {
			doBackAction();
			inPreviewMode = false;
		} else if (v.getId() == printButton.getId()) {
			Log.d("test", "print...");
			// Only acts in preview: shows the progress overlay and asks the preview to prepare
			// output for the first device in the print dialog's wifi list; handler hides the
			// overlay on MESSAGE_PREPARE_DONE.
			if (inPreviewMode) {
				progressBar.setVisibility(View.VISIBLE);
				previewFragment.preparePrint(printDialog.wifiDeviceList.get(0));
			}

		} else if (v.getId() == printButtonInvisible.getId()) {
			Log.d("test", "INVISIBLE BUTTON PRESSED");
			// Builds a non-cancelable message dialog: OK only dismisses it, while the shop area
			// dismisses it and opens a web page through an ACTION_VIEW intent.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_printacase);

			TextView tv = (TextView) dialog.findViewById(R.id.textview_dialog_message);
			tv.setText("The printer could not be found. Turn on the the power and check the Bluetooth status.\r\n\r\nIf you didn't buy a printer, go to the mall to purchase.");

			TextView iv = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});

			View shopView = dialog.findViewById(R.id.relativelayout_dialog_shop);

			shopView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

					String url = "http://www.printer-shop.example";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);

				}
			});

			dialog.setCancelable(false);
			dialog.show();
		}

	}

	@Override
	public void onDayClick(GalleryItem item) {

	}

	

	@Override
	public void onFolderClick(GalleryItem item) {
		// The bucket id is remembered so doBackAction can reopen this album after an image
		// preview.
		Log.d("test", "FOLDER CLICK" + item.bucketID);
		currentBucketID = item.bucketID;
		folderImagesFragment.startLoadingImagesForAlbumID = item.bucketID;
		loadFragment(folderImagesFragment);
		currentState = PHONECASE_ALBUMFOLDERIMAGES;
	}
	
	String currentBucketID;

	/**
	 * Created on the activity's thread, so messages posted from onItemClick and the fragments are
	 * handled in order after the current callback returns.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_IMAGE_SELECTED || msg.what == MESSAGE_IMAGE_SELECTED_SEARCH) {
				// Both selection messages enter preview: the progress overlay is shown and all
				// tabs are drawn unselected.
				inPreviewMode = true;
				progressBar.setVisibility(View.VISIBLE);
				stickerView.setBackgroundColor(unselectColor);
				albumView.setBackgroundColor(unselectColor);
				googleView.setBackgroundColor(unselectColor);

				// A normal selection previews the landing fragment's casePath. A search selection
				// copies the search selectedLink into casePath and marks fromSearch, so Back returns
				// to search.
				if (MESSAGE_IMAGE_SELECTED_SEARCH != msg.what)
					previewFragment = new PreviewFragment(imageSelectFragment.casePath);
				else {
					fromSearch = true;
					imageSelectFragment.casePath = searchFragment.selectedLink;
					previewFragment = new PreviewFragment(searchFragment.selectedLink);
				}

				// The preview gets the same handler; PHONECASE_PREVIEW makes a plain Back return
				// to landing.
				previewFragment.setHandler(handler);
				currentState = PHONECASE_PREVIEW;
				loadFragment(previewFragment);

			} else if (msg.what == MESSAGE_PREPARE_DONE) {
				Log.d("test", "PREPARE DONE");
				// Preparation finished: the preview refreshes its views and the overlay started by
				// the selection or the print request is hidden.
				previewFragment.updateViews();
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == PrintDialog.MESSAGE_PRINT_START) {
				Log.d("test", "print...");
				if (inPreviewMode) {
					progressBar.setVisibility(View.VISIBLE);
					previewFragment.preparePrint(printDialog.wifiDeviceList.get(0));
					
				}

			} else if (msg.what == MESSAGE_START_PRINT) {
				// Before opening the status screen, the landing fragment is put back and the
				// overlay hidden, so returning shows the picker; any exception is only printed.
				try {
					loadFragment(imageSelectFragment);
					progressBar.setVisibility(View.GONE);

					Intent i = new Intent();
					i.setClass(getApplicationContext(), PhonecasePrintStatus.class);
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	};

	@Override
	public void onItemClick(GalleryItem item) {

		Log.d("test", "ITEM CLICK" + item);
		// The gallery item id is turned into an image uri and stored as casePath, which handler
		// reads when it builds the preview.
		String uri = Utils.getUriFromImageID(this, item.id);

		imageSelectFragment.casePath = uri;
		handler.sendEmptyMessage(MESSAGE_IMAGE_SELECTED);
		// Although set after the post, the message is handled only after this callback returns, so
		// the flag is already true when the preview shows and Back leads to the album grid.
		fromFolderImageSelect = true;

	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> images) {

	}

	@Override
	public void onVideostart(GalleryItem item) {
	}

	/**
	 * Replaces whatever is in frameLayout; commit is asynchronous, so the swap happens on a later
	 * pass of the main thread.
	 */
	private void loadFragment(Fragment fragment) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.frameLayout, fragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onItemsLoaded() {

	}

}
