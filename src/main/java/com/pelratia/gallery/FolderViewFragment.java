/*
 * Shows image folders in a three-column grid and hands a tapped folder to the host activity
 * through onFolderClick. onCreateView builds a bitmap cache sized to half the memory class, starts
 * an ImageQueueLoader on that cache and loadQueue, and runs a GalleryImagesLoader with loader type
 * 1 that is given images and imageLoaderHandler. The handler scales a cell margin from the grid's
 * column width, installs a FolderViewAdapter over images and loadQueue, hides the progress bar and
 * calls onItemsLoaded on the activity. Pause and destroy empty the cache and pause or stop the
 * queue loader, and resume restarts it.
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

public class FolderViewFragment extends Fragment {

    GalleryImagesLoader galleryFolderLoader;

    private LruCache<Long, GalleryItem> memoryCache;
    StickyGridHeadersGridView gridView;

    List<GalleryItem> images = new ArrayList<GalleryItem>();
    Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();

    ImageQueueLoader imageQueueLoader;
    FolderViewAdapter adapter;
    RelativeLayout progressBar = null;
    /**
     * Passed as it stands to each FolderViewAdapter the handler builds; this class never changes
     * it.
     */
    boolean isVideo = false;


    /**
     * Handler to update the UI once the folders have been loaded
     * asynchronously by a background task.
     */
    Handler imageLoaderHandler = new Handler() {
        // Lint's NewApi check is silenced for this method, which calls GridView.getColumnWidth.
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            try{
                // The margin scales with the column width against a base of 125: a 250-pixel
                // column gives scale 2 and margin 10, while a 90-pixel column gives 0.72, so 3.6,
                // which the int cast cuts to 3.
                float scale = gridView.getColumnWidth()/125f;
                int margin = (int) (5*scale);
                adapter = new FolderViewAdapter(getActivity(), images, loadQueue, margin, isVideo);
                gridView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);

		        if(getActivity() instanceof GalleryFragmentInterface){
                    ((GalleryFragmentInterface)getActivity()).onItemsLoaded();
                }
                else{
                    Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
                }

            }
            catch (Exception e){
                // Errors while updating the UI are ignored
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_layout_normal_grid, container, false);

        /*
         * Determine the size of the Bitmap cache that would be used by the ImageLoader
         */
        int memClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // A memory class of 128 gives 1024*1024*128/2 = 67,108,864 as the cache limit, in the
        // units returned by sizeOf.
        final int cacheSize = 1024 * 1024 * memClass / 2;		// Half the heap amount.

        Log.d("test", "Available thumbnail memory: " + cacheSize);
		/*
		 * Initialize the Bitmap cache
		 */
        memoryCache = new LruCache<Long, GalleryItem>(cacheSize){
            @Override
            protected int sizeOf(Long key, GalleryItem item) {
                // The size of an entry is rowBytes times height, so a bitmap with 200 rows of 800
                // bytes counts 160,000; an item without a bitmap counts 1.
                return item.bitmap!=null? (item.bitmap.getRowBytes() * item.bitmap.getHeight()):1;
            }
        };

        progressBar = (RelativeLayout)view.findViewById(R.id.progress_gallery);
        gridView = (StickyGridHeadersGridView)view.findViewById(R.id.gallery_gridview_layout_grid);
        gridView.setNumColumns(3);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Calls with no visible cells are skipped, so the queue loader only gets a window
                // that holds cells.
                if(visibleItemCount>0){
                    imageQueueLoader.updateQueueCount(firstVisibleItem, visibleItemCount);
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The position indexes images directly, the list the adapter was built from, and
                // the whole item goes to the activity.
                GalleryItem item = images.get(position);
                Log.d("test", "Selected folder " + item.bucketDisplayName + ", id: " + item.bucketID);
                if(getActivity() instanceof GalleryFragmentInterface){
                    ((GalleryFragmentInterface)getActivity()).onFolderClick(item);
                    Log.e("hi","in if");

                }
                else{
                    Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
                }
            }
        });

        // A view made again for the same fragment replaces the loader of the earlier view.
        if (imageQueueLoader != null) {
            imageQueueLoader.stop();
        }
        // The new loader works on this view's new cache and the queue kept from earlier views.
        imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
        imageQueueLoader.start();

        // The task gets the same images list that the handler later gives to the adapter.
        galleryFolderLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, 1, "");
        galleryFolderLoader.execute();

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
        // Evicting on pause empties the cache, so no thumbnails are held while the fragment is
        // paused.
        memoryCache.evictAll();
        super.onPause();
    }
}
