/*
 * Shows every item under date headers in a four-column grid whose headers don't stick, and starts
 * loading as soon as its view is made, with loader type 0 and an empty path. The video flag is
 * kept in the fragment arguments, so a fragment the system restores gets it back. When the
 * GalleryImagesLoader has filled the shared images list, imageLoaderHandler picks one item for
 * each distinct date and builds a DateViewAdapter over the items and those dates. It then hides
 * the progress view and tells the activity that the items are loaded. A click sends the item to
 * the activity as an item click or, for videos, a video start, and there is no multi-select.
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

import com.pelratia.gallery.adapters.DateViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoDateViewFragment extends Fragment {
	private StickyGridHeadersGridView gridView;
	private DateViewAdapter adapter;
	List<GalleryItem> images = new ArrayList<GalleryItem>();
	ImageQueueLoader imageQueueLoader;
	GalleryImagesLoader galleryImageLoader;
	boolean isVideo;
	/**
	 * The system makes a fragment it restores with this constructor; isVideo then comes from the
	 * arguments that the other constructor set.
	 */
	public VideoDateViewFragment() {
	}

	/**
	 * Sets the field for immediate use and also stores the flag in the arguments, which outlive a
	 * recreation of the fragment.
	 */
	public VideoDateViewFragment(boolean isVideo) {
	 this.isVideo = isVideo;
	 Bundle arguments = new Bundle();
	 arguments.putBoolean("isVideo", isVideo);
	 setArguments(arguments);
	}
	HashMap<String, GalleryItem> headers = new HashMap<String, GalleryItem>();
	private LruCache<Long, GalleryItem> memoryCache;
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	RelativeLayout progressBar = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_layout_date_grid,container, false);		
		if (getArguments() != null) {
			// The arguments take precedence over the field, so a fragment made through the empty
			// constructor still gets the flag.
			isVideo = getArguments().getBoolean("isVideo");
		}
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(getActivity().ACTIVITY_SERVICE);
		int memClass = manager.getMemoryClass();
		// Half the memory class, in bytes: a class of 64 gives 33,554,432.
		int memorySize = 1024 * 1024 * memClass / 2;
		Log.d("test", "Available thumbnail memory: " + memorySize);
		memoryCache = new LruCache<Long, GalleryItem>(memorySize) {
			protected int sizeOf(Long key, GalleryItem value) {
				// The cost of a thumbnail is its byte size, row bytes times height. An item
				// without a bitmap counts 1.
				return value.bitmap != null ? value.bitmap.getRowBytes() * value.bitmap.getHeight() : 1;
			}
		};
		progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
		gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gallery_gridview_date);
		gridView.setAreHeadersSticky(false);
		gridView.setNumColumns(4);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem,final int visibleItemCount,final int totalItemCount) {
				  // Only a nonempty visible window is passed on to the queue loader.
				  if( visibleItemCount > 0 ) {
				    imageQueueLoader.updateQueueCount( firstVisibleItem, visibleItemCount );
				  }
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				GalleryItem selected = images.get(position);
			
				if(isVideo){	
					// Videos take their path from videoPath at the clicked position, which must
					// line up with images by index.
					selected.path= galleryImageLoader.videoPath.get(position);
				}
				Log.d("test", "Selected image: " + selected.id);
				if (getActivity() instanceof GalleryFragmentInterface) {
					if (!isVideo) {
						((GalleryFragmentInterface) getActivity()).onItemClick(selected);
					}else if(isVideo){
						((GalleryFragmentInterface) getActivity()).onVideostart(selected);
					}
				} else {
					Log.d("test","Activity doesn't extend GalleryFragmentActivity");
				}
			}
		});
		// The queue thread starts before loading, so thumbnails can be fetched as soon as the
		// adapter binds cells. A view made again for the same fragment replaces the loader of the
		// earlier view.
		if (imageQueueLoader != null) {
			imageQueueLoader.stop();
		}
		imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
	    imageQueueLoader.start(); // start queue thread
		// Type 0 with an empty path asks for the date view's full set. The loader fills images and
		// is given imageLoaderHandler.
		galleryImageLoader = new GalleryImagesLoader(getActivity(), images,imageLoaderHandler, 0, "",isVideo);
		galleryImageLoader.execute();
		return view;
	}
	@SuppressLint("HandlerLeak")
	Handler imageLoaderHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A load that ends after the fragment has left its activity has no screen to fill.
			if (getActivity() == null) {
				return;
			}
			// The first item seen for each date becomes that date's entry. Later items with the
			// same date are skipped, so each date appears once.
			for (GalleryItem i : images) {
				if (!headers.containsKey(i.date)) {
					headers.put(i.date, i);
				}
			}
			// The dates follow the map's iteration order, which HashMap doesn't tie to the order
			// of the dates.
			List<String> items = new ArrayList<String>(headers.keySet());
			
			adapter = new DateViewAdapter(getActivity(), images, items,
					R.layout.gallery_header_date_view,
					R.layout.gallery_image_item_rounded,
					loadQueue,isVideo);
			gridView.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);

			// Only after the adapter is set does the activity hear that loading has finished.
			if (getActivity() instanceof GalleryFragmentInterface) {
				((GalleryFragmentInterface) getActivity()).onItemsLoaded();
				Log.e("hi", "in if");
			} else {
				Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
			}
		}
	};
	public void onDestroy(){ 
		imageQueueLoader.stop();
		memoryCache.evictAll();
		super.onDestroy();
	}
	
	public void onResume(){
		imageQueueLoader.resume();
		super.onResume();
	}
	
	public void onPause(){
	  imageQueueLoader.pause();
	  // Thumbnails evicted here are queued again when cells bind after resume.
	  memoryCache.evictAll();
	  super.onPause();
	}
}
