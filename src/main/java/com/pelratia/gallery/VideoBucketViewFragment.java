/*
 * Shows a three-column grid of the items in one bucket, which startFor loads, and sends each click
 * to the activity as an item click or a video start, or toggles the item's selection in
 * multi-select mode. onCreateView sizes a thumbnail LruCache from the app's memory class and
 * starts an ImageQueueLoader that reads the shared loadQueue. startFor runs a GalleryImagesLoader
 * that fills the shared images list and is given imageLoaderHandler. That handler then builds a
 * BucketViewAdapter over the same list and queue and hides the progress view. The handler uses
 * gridView and progressBar, which exist only after onCreateView has run.
 */
package com.pelratia.gallery;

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

import com.pelratia.gallery.adapters.BucketViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoBucketViewFragment extends Fragment {
	BucketViewAdapter adapter;
	StickyGridHeadersGridView gridView;
	List<GalleryItem> images = new ArrayList<GalleryItem>();
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	private LruCache<Long, GalleryItem> memoryCache;
	RelativeLayout progressBar = null;
	int video_column_index;
	
	boolean multiSelect = false;
	int selectedCount = 0;
	GalleryImagesLoader galleryFolderLoader;
	boolean isVideo;
	ImageQueueLoader imageQueueLoader;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_layout_bucket_grid,
											container, false);
		ActivityManager manager = (ActivityManager) getActivity()
											.getSystemService(
												getActivity().ACTIVITY_SERVICE);
		int memClass = manager.getMemoryClass();
		// The cache limit is half the memory class, in bytes: a memory class of 64 gives 1024 *
		// 1024 * 64 / 2 = 33,554,432 bytes.
		int memorySize = 1024 * 1024 * memClass / 2;
		Log.d("test", "Available thumbnail memory: " + memorySize);
		memoryCache = new LruCache<Long, GalleryItem>(memorySize) {
			// Counts each bitmap's bytes as row bytes times height, so the limit above is a byte
			// budget: 800 row bytes by 200 rows counts 160,000. An item with no bitmap counts 1,
			// so it still takes up space in the cache.
			protected int sizeOf(Long key, GalleryItem value) {
				return value.bitmap != null ? value.bitmap.getRowBytes()
												* value.bitmap.getHeight() : 1;
			}
		};
		progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
		gridView = (StickyGridHeadersGridView) view
											.findViewById(R.id.gallery_gridview_layout_bucket_grid);
		gridView.setNumColumns(3);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem,
												final int visibleItemCount,final int totalItemCount) {
				  // A grid with nothing on screen reports zero visible items, so the queue loader
				  // hears only about a real visible window.
				  if( visibleItemCount > 0 ) {
				    imageQueueLoader.updateQueueCount( firstVisibleItem, visibleItemCount );
				  }
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
															long id) {
				// The position indexes images directly, because the adapter is built over this
				// same list.
				GalleryItem selected = images.get(position);
				if(isVideo){
				    // For videos the path is taken from the static videoPath list at the same
				    // position, so that list must line up with images by index.
				    selected.path= GalleryImagesLoader.videoPath.get(position);
					Log.d("test", "Selected image: " + selected.id);
					Log.e("VideoPath:",":"+GalleryImagesLoader.videoPath.get(position));
				}
				if (getActivity() instanceof GalleryFragmentInterface) {
					if (!multiSelect) {
						if (!isVideo) {
							((GalleryFragmentInterface) getActivity())
											.onItemClick(selected);
						}else if (isVideo) {
							((GalleryFragmentInterface) getActivity())
											.onVideostart(selected);
						}

					} else {
						// Selection is capped at 10. The eleventh pick raises the count to 11,
						// sets it back to 10 and returns before toggling, so the item stays
						// unselected and no change is reported.
						if (selected.selected) {
							selectedCount--;
						} else {
							selectedCount++;
							if (selectedCount > 10) {
								selectedCount = 10;
								return;
							}
						}
						selected.selected = !selected.selected;
						// The clicked cell's tag is read as its BitmapViewHolder, whose selectView
						// shows the mark.
						BitmapViewHolder holder = (BitmapViewHolder) v.getTag();
						if (selected.selected) {
							holder.selectView.setVisibility(View.VISIBLE);
						} else {
							holder.selectView.setVisibility(View.INVISIBLE);
						}
						((GalleryFragmentInterface) getActivity())
								.onItemSelectionChanged(images);
					}
				} else {
					Log.d("test",
							"Activity doesn't extend GalleryFragmentActivity");
				}
			}
		});
		// Built here because the scroll listener above uses it on the first onScroll.
		// A view made again for the same fragment replaces the loader of the earlier view.
		if (imageQueueLoader != null) {
			imageQueueLoader.stop();
		}
		imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
	    imageQueueLoader.start(); // start queue thread
		return view;
	}
	Handler imageLoaderHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A load that ends after the fragment has left its activity has no screen to fill.
			if (getActivity() == null) {
				return;
			}
			// Each finished load gets a new adapter, which takes the current multi-select mode.
			adapter = new BucketViewAdapter(getActivity(), images, loadQueue,isVideo);
			adapter.setMultiSelect(multiSelect);
			gridView.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);
		}
	};

	public void startFor(int loaderType, String path,boolean isVideo) {	
		// Set first, because the loader gets it here and the click listener and handler read it
		// later.
		this.isVideo = isVideo;
		galleryFolderLoader = new GalleryImagesLoader(
				getActivity(), images, imageLoaderHandler, loaderType, path,isVideo);
		
		Log.e("Loadertype:",":"+loaderType);
		galleryFolderLoader.execute();
	}

	/**
	 * Turning the mode on or off clears every selection and resets the count. The adapter only
	 * exists once loading has finished, and takes the mode then.
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
		selectedCount = 0;
		for (GalleryItem i : images) {
			i.selected = false;
		}
		// Before the images have loaded there is no adapter yet; the loader's handler gives the
		// mode to the adapter it makes.
		if (adapter != null) {
			adapter.setMultiSelect(multiSelect);
			adapter.notifyDataSetChanged();
		}
	}
	public void onDestroy(){ 
		// Stops the queue thread and drops the cached thumbnails.
		imageQueueLoader.stop();
		memoryCache.evictAll();
		super.onDestroy();
	}
	
	public void onResume(){
		imageQueueLoader.resume();
		super.onResume();
	}
	
	public void onPause(){
	  // The cache is emptied on pause, so thumbnails are fetched again through the queue after
	  // resume.
	  imageQueueLoader.pause();
	  memoryCache.evictAll();
	  super.onPause();
	}
}
