/*
 * Shows all gallery images in a four-column grid under non-sticky date headers and passes a tapped
 * image to the host activity. onCreateView sizes a bitmap cache from the device memory class,
 * starts an ImageQueueLoader on that cache and loadQueue, and runs a GalleryImagesLoader that is
 * given the images list and imageLoaderHandler. When the handler runs, it derives the date headers
 * from images, builds a DateViewAdapter over the same list and queue, hides the progress bar and
 * calls onItemsLoaded on the activity. Pause, resume and destroy pause, resume or stop the queue
 * loader, and pause and destroy also empty the cache.
 */
package com.pelratia.gallery;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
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

public class DateViewFragment extends Fragment {
    private LruCache<Long, GalleryItem> memoryCache;
    private StickyGridHeadersGridView gridView;

    List<GalleryItem> images = new ArrayList<GalleryItem>();	// This will contain the list of images that are loaded
    HashMap<String, GalleryItem> headers = new HashMap<String, GalleryItem>();		// Maps each date header to the first image found under it
    /**
     * The adapter and the queue loader share this queue, and it is kept across views, while the
     * cache is made anew in each onCreateView.
     */
    Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
    GalleryImagesLoader galleryImageLoader;
    ImageQueueLoader imageQueueLoader;
    private DateViewAdapter adapter;
    RelativeLayout progressBar = null;

    /**
     * Handler to update the UI once the images have been loaded
     * asynchronously by a background task.
     */
    @SuppressLint("HandlerLeak")
    Handler imageLoaderHandler = new Handler() {
        // The message contents are never read; the handler works from images, the list the loader
        // was given. The no-argument Handler binds to the looper of the thread that creates the
        // fragment, so this runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            // A load that ends after the fragment has left its activity has no screen to fill.
            if (getActivity() == null) {
                return;
            }

            // Determine the headers
            for(GalleryItem item: images){
                // Only the first image found for each date is kept, so dates A, A, B end as {A:
                // first A image, B: the B image}. The map is never cleared, so a later call adds
                // only dates not seen yet.
                if(!headers.containsKey(item.date))
                    headers.put(item.date, item);
            }
            // The adapter receives only the distinct date strings, taken from the map's keys.
            List<String> items = new ArrayList<String>(headers.keySet());

            adapter = new DateViewAdapter(getActivity(), images, items, R.layout.gallery_header_date_view, R.layout.gallery_image_item_rounded, loadQueue, false);
            gridView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);

            if(getActivity() instanceof GalleryFragmentInterface){
                ((GalleryFragmentInterface)getActivity()).onItemsLoaded();
                Log.e("hi","in if");

            }
            else{
                Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_layout_date_grid, container, false);

        /*
         * Determine the size of the Bitmap cache that would be used by the ImageLoader
         */
        int memClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // A memory class of 64 gives 1024*1024*64/2 = 33,554,432, measured in the units that
        // sizeOf returns.
        final int cacheSize = 1024 * 1024 * memClass / 2;		// Half the heap amount.
        Log.d("test", "Available thumbnail memory: " + cacheSize);
		/*
		 * Initialize the Bitmap cache
		 */
        memoryCache = new LruCache<Long, GalleryItem>(cacheSize){
            @Override
            protected int sizeOf(Long key, GalleryItem item) {
                // An entry weighs its bitmap's bytes, so 100 rows of 400 bytes count 40,000; an
                // item with no bitmap counts 1, so it still counts toward the limit.
                return item.bitmap!=null? (item.bitmap.getRowBytes() * item.bitmap.getHeight()):1;
            }
        };

        progressBar = (RelativeLayout)view.findViewById(R.id.progress_gallery);

        gridView = (StickyGridHeadersGridView)view.findViewById(R.id.gallery_gridview_date);
        // Date headers scroll away with their rows instead of staying pinned at the top.
        gridView.setAreHeadersSticky(false);
        gridView.setNumColumns(4);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Calls that report no visible cells are skipped, so the queue loader only gets a
                // window that holds cells.
                if(visibleItemCount>0){
                    imageQueueLoader.updateQueueCount(firstVisibleItem, visibleItemCount);
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The position is used directly as an index into images, the list the adapter was
                // built from.
                GalleryItem item = images.get(position);
                Log.d("test", "Selected image: " + item.id);
                if(getActivity() instanceof GalleryFragmentInterface){
                    ((GalleryFragmentInterface)getActivity()).onItemClick(item);
                }
                else{
                    Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
                }
            }
        });


        // A view made again for the same fragment replaces the loader of the earlier view.
        if(imageQueueLoader!=null){
            imageQueueLoader.stop();
        }
        // The new loader gets this view's new cache along with the queue kept from before.
        imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
        imageQueueLoader.start();

        // Show all images on load
        galleryImageLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, 0, "");
        galleryImageLoader.execute();

        return view;
    }

    @Override
    public void onDestroy() {
        imageQueueLoader.stop();
        memoryCache.evictAll();
        super.onDestroy();
    }
    @Override
    public void onResume() {
        imageQueueLoader.resume();
        super.onResume();
    }
    @Override
    public void onPause() {
        imageQueueLoader.pause();
        // Emptying the cache on pause drops every cached thumbnail, so the cache stays empty for
        // as long as the fragment is paused.
        memoryCache.evictAll();
        super.onPause();
    }
}
