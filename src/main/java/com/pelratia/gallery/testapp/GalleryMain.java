/*
 * Hosts the main gallery fragment and opens GalleryBucketView when a folder or a day is clicked,
 * passing the type and parameter extras that activity reads; the other callbacks do nothing.
 */
package com.pelratia.gallery.testapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.R;
import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

public class GalleryMain extends FragmentActivity implements GalleryFragmentInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_main);
		
		/* Lets start the gallery fragment on the main page */
		if (savedInstanceState == null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();

			ScrollViewFragment scrollViewFragment = new ScrollViewFragment();
			transaction.replace(R.id.gallery_placeholder, scrollViewFragment);
			// commitNow applies the transaction at once, so the fragment is attached before
			// startFor is called on it.
			transaction.commitNow();
			scrollViewFragment.startFor(0, "", 0);
		}
	}

	@Override
	public void onItemsLoaded() {
	
	}

	@Override
	public void onItemClick(GalleryItem item) {
		
	}

	/* Capture when the user clicks on the folder in the grid view */
	@Override
	public void onFolderClick(GalleryItem item) {
		Intent i = new Intent(this, GalleryBucketView.class);
		i.putExtra(GalleryBucketView.TYPE_NAME, GalleryBucketView.LOAD_FOLDER);
		// The folder's bucketID is the parameter; GalleryBucketView reads it with getStringExtra.
		i.putExtra(GalleryBucketView.PARAMETER_NAME, item.bucketID);
		startActivity(i);
	}

	/* Capture when the user clicks on the begin date of the content */
	@Override
	public void onDayClick(GalleryItem item) {
		Intent i = new Intent(this, GalleryBucketView.class);
		i.putExtra(GalleryBucketView.TYPE_NAME, GalleryBucketView.LOAD_DAY);
		// The day's date is the parameter, sent under LOAD_DAY so the bucket view picks its other
		// start mode.
		i.putExtra(GalleryBucketView.PARAMETER_NAME, item.date);
		startActivity(i);
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> items) {
		
	}

	@Override
	public void onVideostart(GalleryItem item) {
		
	}
}
