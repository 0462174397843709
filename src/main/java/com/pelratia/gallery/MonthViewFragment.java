/*
 * Shows gallery items as month calendars in a grid with month headers. When the view is created,
 * it starts a queue loader that fills thumbnails into the cache from loadQueue, and it starts an
 * images loader that is given the images list and imageLoaderHandler. The handler groups images by
 * year and month, builds one calendar of day cells for each new month, and copies each day's first
 * image into that day's cell. It then sets the adapter and hides the progress view. Scrolling
 * passes the visible range to the queue loader, and the lifecycle methods pause, resume or stop
 * that loader.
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

import com.pelratia.gallery.adapters.MonthViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Shows Gallery items in a Month View
 */
@SuppressLint("UseSparseArrays")
public class MonthViewFragment extends Fragment {
    private StickyGridHeadersGridView gridView;
    /**
     * Its size is counted in bitmap bytes, as set by sizeOf in onCreateView.
     */
    private LruCache<Long, GalleryItem> memoryCache;
    private MonthViewAdapter adapter;
    GalleryImagesLoader galleryImageLoader;
    ImageQueueLoader imageQueueLoader;
    List<GalleryItem> images = new ArrayList<GalleryItem>();
    /**
     * The adapter and the ImageQueueLoader share this same queue.
     */
    Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
    List<GalleryItem> monthItems = new ArrayList<GalleryItem>();
    /**
     * Keyed by year * 100 + month, e.g. 201202 for February 2012, with the header text "2012 02"
     * as the value.
     */
    HashMap<Integer, String> uniqueMonths = new HashMap<Integer, String>();
    /**
     * Keyed by (year * 100 + month) * 100 + day, e.g. 20120229. It holds only real days of a
     * month, not the padding cells.
     */
    HashMap<Integer, GalleryItem> dayToMonthItem = new HashMap<Integer, GalleryItem>();
    RelativeLayout progressBar = null;

    /**
     * This handler receives messages
     * when images are loaded
     */
    Handler imageLoaderHandler = new Handler() {

        // A Handler built with no Looper is bound to the looper of the thread that constructs the
        // fragment, so this method runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            // A load that ends after the fragment has left its activity has no screen to fill.
            if (getActivity() == null) {
                return;
            }
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dateRequired = new SimpleDateFormat("yyyy MM");

            for (GalleryItem i : images) {
                try {
                    int monthAndYear = i.year * 100 + i.month;
                    if (!uniqueMonths.containsKey(monthAndYear)) {
                        // Turns a "yyyy-MM-dd" date into "yyyy MM". A parse failure is caught
                        // below, and that image is skipped.
                        String date = dateRequired.format(df.parse(i.date));
                        uniqueMonths.put(monthAndYear, date);
                        Log.d("test", "Found unique month: " + i.formattedDate + ", " + date);
                        // Add all the days for the month and year
                        addItemsForMonthAndYear(i.month, i.year);
                    }
                    // Get the item from the day and select the item with our data
                    GalleryItem item = dayToMonthItem.get(monthAndYear * 100 + i.day);
                    // Only the first image for a day fills its cell, and later images of the same
                    // day are ignored.
                    if (item.id == -1) {
                        item.date = i.date;
                        item.id = i.id;
                        item.formattedDate = i.formattedDate;
                    }
                } catch (Exception e) {
                }
            }

            // The adapter is rebuilt over the whole monthItems list each time a message arrives.
            adapter = new MonthViewAdapter(getActivity(), monthItems, uniqueMonths, R.layout.gallery_header_month_view, R.layout.gallery_month_item, loadQueue, false);
            gridView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);

            if (getActivity() instanceof GalleryFragmentInterface) {
                ((GalleryFragmentInterface) getActivity()).onItemsLoaded();
                Log.e("hi","in if");
            } else {
                Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
            }
        }
    };

    /**
     * Adds items for a month and year
     * Eg: adds all the days for the given month and year
     * @param month
     * @param year
     */
    void addItemsForMonthAndYear(int month, int year) {
        // Month 1 wraps to month 12 of the year before, so January 2012 pads with December 2011.
        int prevMonth = month - 1;
        int prevYear = year;
        if (month <= 1) {
            prevMonth = 12;
            prevYear--;
        }
        // GregorianCalendar months start at 0, hence month - 1.
        GregorianCalendar cal = new GregorianCalendar(year, month - 1, 1);
        // The number of days in the month, e.g. 29 for February 2012.
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int daysInPrevMonth = new GregorianCalendar(prevYear, prevMonth - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        // The first day of week is Sunday
        int firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        Log.d("test", "Month/year:" + month + "-" + year + " Day of week: " + cal.get(Calendar.DAY_OF_WEEK) + " Days: " + daysInMonth + "/" + daysInPrevMonth);
        // Show days for the previous month
        String days = "";
        // For February 2012, which starts on a Wednesday, firstDayOfWeek is 3 and daysInPrevMonth
        // is 31, which gives cells 29, 30 and 31. Padding cells keep the shown month and year and
        // are left out of dayToMonthItem.
        for (int i = firstDayOfWeek; i > 0; i--) {
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = daysInPrevMonth - i + 1;
            item.id = -1;
            item.disabled = true; // This means the date of this item is disabled!
            monthItems.add(item);
            days += ((daysInPrevMonth - i + 1) + ", ");
        }
        // Add items for current month
        for (int i = 1; i <= daysInMonth; i++) {
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = i;
            item.id = -1;
            monthItems.add(item);
            dayToMonthItem.put((item.year * 100 + item.month) * 100 + item.day, item);
            days += (i + ", ");
        }
        // Show days for the next month
        int daysLeft = (7 - (firstDayOfWeek + daysInMonth) % 7) % 7;
        for (int i = 1; i <= daysLeft; i++) {
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = i;
            item.id = -1;
            item.disabled = true;
            monthItems.add(item);
            days += (i + ", ");
        }
        Log.d("test", "Days: " + days);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_layout_month_grid, container, false);
        // Get memory class of this device: determines available free
        int memClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Get 1/2 of memory
        int memCacheSize = 1024 * 1024 * memClass / 2;
        Log.d("test", "Available thumbnail memory: " + memCacheSize);
        memoryCache = new LruCache<Long, GalleryItem>(memCacheSize) {
            @Override
            protected int sizeOf(Long key, GalleryItem value) {
                // An item without a bitmap counts as 1, so it still takes a slot in the cache.
                if (value.bitmap != null) {
                    return value.bitmap.getRowBytes() * value.bitmap.getHeight();
                } else {
                    return 1;
                }
            }
        };
        progressBar = (RelativeLayout) v.findViewById(R.id.progress_gallery);
        gridView = (StickyGridHeadersGridView) v.findViewById(R.id.gallery_gridview_layout_grid);
        gridView.setAreHeadersSticky(false);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) {
                    // Lets the queue loader know which grid positions are on screen.
                    imageQueueLoader.updateQueueCount(firstVisibleItem, visibleItemCount);
                }

            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The click position is used directly as an index into monthItems.
                GalleryItem item = monthItems.get(position);
                Log.e("Title", "::"+item);

                Log.d("test", "Selected image: " + item.formattedDate);
                // An id of -1 marks a cell without an image, including every padding cell, so
                // clicks on such cells do nothing.
                if (item.id != -1) {
                    if (getActivity() instanceof GalleryFragmentInterface) {
                        ((GalleryFragmentInterface) getActivity()).onDayClick(item);
                    } else {
                        Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
                    }
                }
            }
        });
        // A view made again for the same fragment replaces the loader of the earlier view.
        if (imageQueueLoader != null) {
            imageQueueLoader.stop();
        }
        imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
        imageQueueLoader.setQuality(0);
        imageQueueLoader.start();

        galleryImageLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, 0, "");
        // Runs the images load. imageLoaderHandler builds the calendars from the images list.
        galleryImageLoader.execute();
        return v;
    }

    @Override
    public void onDestroy() {
        // Stops the queue loader and drops all cached thumbnails when the fragment is destroyed.
        imageQueueLoader.stop();
        memoryCache.evictAll();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Restarts loading queued thumbnails once the fragment is visible again.
        imageQueueLoader.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        imageQueueLoader.pause();
        // Leaves the cache with no bitmaps while the fragment is paused.
        memoryCache.evictAll();
        super.onPause();
    }
}
