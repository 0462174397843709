package com.pelratia.gallery;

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
import android.widget.Toast;

import com.pelratia.gallery.adapters.BucketViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Grid of one album's images with optional multi-select. The album to show can be stored in
 * startLoadingImagesForAlbumID before the view exists, and it is loaded once onCreateView has
 * built the grid.
 */
public class BucketViewFragment extends Fragment{
    private LruCache<Long, GalleryItem> memoryCache;
    StickyGridHeadersGridView gridView;

    List<GalleryItem> images = new ArrayList<>();
    Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<>();
    GalleryImagesLoader galleryFolderLoader;
    ImageQueueLoader imageQueueLoader;
    BucketViewAdapter adapter;
    RelativeLayout progressBar = null;
    boolean multiSelect = false;
    int selectedCount = 0;

    public String startLoadingImagesForAlbumID = null;

    /**
     * Handler to update the UI once the images have been loaded
     * asynchronously by a background task.
     */
    Handler imageLoaderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A load that ends after the fragment has left its activity has no screen to fill.
            if (getActivity() == null) {
                return;
            }
            // The adapter is built only here, after the loader has filled images, so adapter stays
            // null until the first load completes. The handler runs on the looper of the thread
            // that created the fragment.
            adapter = new BucketViewAdapter(getActivity(), images, loadQueue, false);
            // A mode chosen while the images were loading is applied to the new adapter.
            adapter.setMultiSelect(multiSelect);
            gridView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * When the create view method is called, the size of the Bitmap cache to be used by
     * the LRUCache is determined based on the memory class of the device.
     *
     * For the purpose of this gallery, half of the available heap is
     * allocated for the cache.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_layout_bucket_grid, container, false);

        /*
         * Determine the size of the Bitmap cache that would be used by the ImageLoader
         */
        int memClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Cache budget in bytes, from the memory class in megabytes. For example, a memory class
        // of 64 gives 1024 * 1024 * 64 / 2 = 33554432 bytes (32 MB).
        final int cacheSize = 1024 * 1024 * memClass / 2;		// Half the heap amount.
        Log.d("test", "Available thumbnail memory: " + cacheSize);
		/*
		 * Initialize the Bitmap cache
		 */
        memoryCache = new LruCache<Long, GalleryItem>(cacheSize){
            @Override
            protected int sizeOf(Long key, GalleryItem item) {
                // Entries are weighed by their bitmap's byte size, so the budget above is in
                // bytes. An entry without a bitmap counts as 1, so it still uses a little of the
                // budget and can be evicted.
                return item.bitmap!=null? (item.bitmap.getRowBytes() * item.bitmap.getHeight()):1;
            }
        };

        progressBar = (RelativeLayout)view.findViewById(R.id.progress_gallery);

        gridView = (StickyGridHeadersGridView)view.findViewById(R.id.gallery_gridview_layout_bucket_grid);
        gridView.setNumColumns(3);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll events with nothing visible are skipped, so the loader only reprioritises
                // for a real visible range.
                if(visibleItemCount>0){
                    imageQueueLoader.updateQueueCount(firstVisibleItem, visibleItemCount);
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The position indexes images directly, so the grid positions must match the list
                // order the adapter was given.
                GalleryItem item = images.get(position);
                Log.d("test", "Selected image: " + item.id);
                if(getActivity() instanceof GalleryFragmentInterface){
                    if(!multiSelect){
                        ((GalleryFragmentInterface)getActivity()).onItemClick(item);
                    }
                    else{
                        // Decrease the multiselect count if the image is already selected
                        // Otherwise increase the counter
                        if(item.selected){
                            // selectedCount is kept between 0 and Common.MAX_MULTI_SELECT and
                            // tracks how many items have selected set.
                            selectedCount--;
                        }

                        else{
                            selectedCount++;

                            // Selecting past the limit undoes the increment and returns before the
                            // toggle, so the item stays unselected and no change is reported.
                            if(selectedCount>Common.MAX_MULTI_SELECT){
                                selectedCount = Common.MAX_MULTI_SELECT;
                                String hint = getActivity().getString(R.string.max_multi_select_hint);
                                // The limit is put into the hint by replacing the literal text
                                // "10" in the string resource. If the resource text changes, this
                                // replacement must change with it.
                                hint = hint.replace("10", Common.MAX_MULTI_SELECT+"");
                                Toast.makeText(getActivity(), hint, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // Change the selected status of the object
                        item.selected = item.selected? false: true;

                        // Show a checkbox if the image is selected.
                        BitmapViewHolder holder = (BitmapViewHolder)v.getTag();
                        if(item.selected){
                            holder.selectView.setVisibility(View.VISIBLE);
                        }
                        else{
                            holder.selectView.setVisibility(View.INVISIBLE);
                        }

                        // Notify the activity of the changed selection
                        ((GalleryFragmentInterface)getActivity()).onItemSelectionChanged(images);
                    }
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
        imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
        imageQueueLoader.start();

        if(startLoadingImagesForAlbumID!=null){
            // Loader type 2 takes the stored album id. The field is cleared so a later view
            // recreation does not start the same load again.
            startFor(2, startLoadingImagesForAlbumID);
            startLoadingImagesForAlbumID = null;
        }

        return view;
    }

    // Start loading the images for the given loader type and parameter
    public void startFor(int loaderType, String parameter){
        // Loads run in the background and fill the shared images list. Completion is signalled
        // through imageLoaderHandler, which rebuilds the adapter.
        galleryFolderLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, loaderType, parameter);
        galleryFolderLoader.execute();
    }

    public void setMultiSelect(boolean multiSelect){
        // Changing mode clears every selection and resets the count, so selectedCount and the
        // selected flags start in agreement in both modes.
        this.multiSelect = multiSelect;
        selectedCount = 0;
        for(GalleryItem i: images){
            i.selected = false;
        }
        // Before the images have loaded there is no adapter yet; the loader's handler gives the
        // mode to the adapter it makes.
        if(adapter!=null){
            adapter.setMultiSelect(multiSelect);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // The queue loader is stopped before the cache is cleared, so it cannot put new bitmaps
        // into a cache that is being emptied.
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
        // Loading is paused before eviction, so no bitmaps are refilled while the fragment is not
        // visible. Thumbnails are decoded again after onResume.
        imageQueueLoader.pause();
        memoryCache.evictAll();
        super.onPause();
    }
}
