/*
 * Opens the bucket fragment for one folder or one day, chosen by intent extras; of the listener
 * callbacks only an item click does anything, logging the item id.
 */
package com.pelratia.gallery.testapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.R;
import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

public class GalleryBucketView extends FragmentActivity implements GalleryFragmentInterface {
	public static final String TYPE_NAME = "load_type";
	public static final int LOAD_FOLDER  = 1;
	public static final int LOAD_DAY     = 2;
	public static final String PARAMETER_NAME = "load_parameter";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_bucket_view);
        
        // The fragment comes from the layout, so it must be declared there for startFor to be
        // reached.
        BucketViewFragment fragment = (BucketViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
        
        // Without the type extra, folder mode is used; any type other than LOAD_FOLDER, not just
        // LOAD_DAY, selects startFor(3, ...). The parameter is read as a String and is null when
        // absent.
        int type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
        String parameter = getIntent().getStringExtra(PARAMETER_NAME);
        
        if (type == LOAD_FOLDER) {
        	fragment.startFor(2, parameter);
        } else {
        	fragment.startFor(3, parameter);
        }
    }

	@Override
	public void onItemsLoaded() {
	
	}

	@Override
	public void onItemClick(GalleryItem item) {
		Log.d("test", "Fragment item selected:" + item.id);
	}

	@Override
	public void onFolderClick(GalleryItem item) {
	
	}

	@Override
	public void onDayClick(GalleryItem item) {
		
	}
	@Override
	public void onItemSelectionChanged(List<GalleryItem> items) {
		
	}

	@Override
	public void onVideostart(GalleryItem item) {
		
	}

	}
