/*
 * Shows one cell per folder in a three-column grid and passes each click to the activity's
 * onFolderClick. The video flag stays true. onCreateView sizes a thumbnail LruCache from the app's
 * memory class, starts an ImageQueueLoader on the shared loadQueue and runs a GalleryImagesLoader
 * of type 1. That loader fills the shared images list and is given imageLoaderHandler. The handler
 * builds a FolderViewAdapter with padding scaled to the column width, hides the progress view and
 * tells the activity that the items are loaded.
 */
package com.pelratia.gallery;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.adapters.FolderViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoFolderViewFragment extends Fragment {
	StickyGridHeadersGridView gridView;
	List<GalleryItem> images = new ArrayList<GalleryItem>();
	private LruCache<Long, GalleryItem> memoryCache;
	FolderViewAdapter adapter;
	ImageQueueLoader imageQueueLoader;
	GalleryImagesLoader galleryFolderLoader;
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	RelativeLayout progressBar = null;
	boolean isVideo = true;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_layout_normal_grid,
				container, false);
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(getActivity().ACTIVITY_SERVICE);
		int memClass = manager.getMemoryClass();
		// Half the memory class, in bytes: a class of 48 gives 25,165,824.
		int memorySize = 1024 * 1024 * memClass / 2;
		Log.d("test", "Available thumbnail memory: " + memorySize);
		memoryCache = new LruCache<Long, GalleryItem>(memorySize) {
			protected int sizeOf(Long key, GalleryItem value) {
				// Each thumbnail costs row bytes times height, and an item without a bitmap costs
				// 1.
				return value.bitmap != null ? value.bitmap.getRowBytes()* value.bitmap.getHeight() :1;
			}
		};
		progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
		gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gallery_gridview_layout_grid);
		gridView.setNumColumns(3);
		final float scale = getResources().getDisplayMetrics().density;
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view,final int firstVisibleItem,
										final int visibleItemCount,final int totalItemCount) {
				  // Skips scroll reports with nothing visible.
				  if( visibleItemCount > 0 ) {
				    imageQueueLoader.updateQueueCount( firstVisibleItem, visibleItemCount );
				  }
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				// The position indexes images, the list the adapter shows, and each entry stands
				// for a folder by its bucket ID and name.
				GalleryItem selected = images.get(position);
				Log.d("test", "Selected folder " + selected.bucketDisplayName+ ", id: " + selected.bucketID);
				if (getActivity() instanceof GalleryFragmentInterface) {
					((GalleryFragmentInterface) getActivity())
											.onFolderClick(selected);
				} else {
					Log.d("test",
							"Activity doesn't extend GalleryFragmentActivity");
				}
			}
		});

		// A view made again for the same fragment replaces the loader of the earlier view.
		if (imageQueueLoader != null) {
			imageQueueLoader.stop();
		}
		imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache,
												loadQueue);
	    imageQueueLoader.start(); // Start queue thread
		galleryFolderLoader = new GalleryImagesLoader(getActivity(), images,
				imageLoaderHandler, 1, "",isVideo);
		galleryFolderLoader.execute();
		return view;
	}

	@SuppressLint("NewApi")
	Handler imageLoaderHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A load that ends after the fragment has left its activity has no screen to fill.
			if (getActivity() == null) {
				return;
			}
			// The padding scales with the column width against a base of 125: a width of 250 gives
			// 2.0 and padding (int)(5 * 2.0) = 10, and a width of 100 gives 0.8 and padding 4.
			// getColumnWidth needs API 16, which the NewApi suppression covers.
			float scale = gridView.getColumnWidth() / 125.0F;
			int padding = (int) (5 * scale);
			adapter = new FolderViewAdapter(getActivity(), images, loadQueue,padding, isVideo);
			gridView.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);

			if (getActivity() instanceof GalleryFragmentInterface) {
				((GalleryFragmentInterface) getActivity()).onItemsLoaded();
			} else {
				Log.d("test","Activity doesn't extend GalleryFragmentActivity");
			}
		}
	};
	public void onDestroy(){ 
		// Stops the queue thread and clears the thumbnail cache when the fragment ends.
		imageQueueLoader.stop();
		memoryCache.evictAll();
		super.onDestroy();
	}
	
	public void onResume(){
		imageQueueLoader.resume();
		super.onResume();
	}
	
	public void onPause(){
	  // Pausing the queue and emptying the cache frees the memory while the fragment is off
	  // screen.
	  imageQueueLoader.pause();
	  memoryCache.evictAll();
	  super.onPause();
	}
}
