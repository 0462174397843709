/*
 * Shows gallery items as calendar months in a sticky-header grid, with each month laid out as
 * whole weeks of day cells. onCreateView sets up a thumbnail cache sized in bytes, the grid and
 * its listeners, and then starts an ImageQueueLoader and a GalleryImagesLoader. When a message
 * reaches imageLoaderHandler, it groups the loaded items by month and builds the cells of each new
 * month through addItemsForMonthAndYear. It then gives each day cell the first item found for that
 * day, attaches a MonthViewAdapter and tells the hosting activity. The queue loader is paused and
 * resumed with the fragment, and the cache is emptied on pause and on destroy.
 */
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

public class VideoMonthViewFragment extends Fragment {

	private StickyGridHeadersGridView gridView;
	private LruCache<Long, GalleryItem> memoryCache;
	List<GalleryItem> images = new ArrayList<GalleryItem>();
	/**
	 * Shared request queue: the adapter adds thumbnail requests to it, and the ImageQueueLoader is
	 * handed the same instance.
	 */
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	ImageQueueLoader imageQueueLoader;
	GalleryImagesLoader galleryImageLoader;
	private MonthViewAdapter adapter;
	/**
	 * Grid cells in display order, including the disabled padding days. A clicked position indexes
	 * this list directly, so it must stay in step with the adapter built from it.
	 */
	List<GalleryItem> monthItems = new ArrayList<GalleryItem>();
	/**
	 * Maps the month key year*100+month to the "yyyy MM" header label; month 7 of year Y has key
	 * Y*100+7. Entries are kept across messages, so a month already present never gets a second
	 * set of cells.
	 */
	HashMap<Integer, String> uniqueMonths = new HashMap<Integer, String>();
	/**
	 * Maps the day key (year*100+month)*100+day to its cell, for in-month cells only. Padding
	 * cells from neighbouring months are never entered here, so they cannot receive an item.
	 */
	HashMap<Integer, GalleryItem> dayToMonthItem = new HashMap<Integer, GalleryItem>();
	int fraflag;
	RelativeLayout progressBar = null;

	/**
	 * Bound to the looper of the thread that constructs the fragment. It reads the images list
	 * that was handed to GalleryImagesLoader, whenever a message arrives.
	 */
	Handler imageLoaderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A load that ends after the fragment has left its activity has no screen to fill.
            if (getActivity() == null) {
                return;
            }

            //find out the distinct months
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // Each item's date is parsed as yyyy-MM-dd and reformatted as a year and month label;
            // this runs only for the first item seen in each month.
            SimpleDateFormat dateRequired = new SimpleDateFormat("yyyy MM");
            for(GalleryItem item: images) {
                
                try {
                    // Any exception in this block, such as a date that fails to parse or a day
                    // with no cell, skips only the current item, and the loop goes on.
                    int monthAndYear = item.year*100 + item.month;
                    if(!uniqueMonths.containsKey(monthAndYear)) {
                        
                        String formatted = dateRequired.format(df.parse(item.date));
                        uniqueMonths.put(monthAndYear, formatted);
                        Log.d("test", "Found unique month: " + item.formattedDate + ", " + formatted);
                                            
                        //add day items
                       
                        addItemsForMonthAndYear(item.month, item.year);
                    }
                    // A cell that still holds id -1 has no item yet. The first item for a day, in
                    // list order, sets the cell's id and dates, and later items for that day leave
                    // it unchanged.
                    GalleryItem monthDayItem = dayToMonthItem.get((monthAndYear * 100) + item.day);
                    if(monthDayItem.id == -1) {
                        monthDayItem.date = item.date;
                        monthDayItem.id = item.id;
                        monthDayItem.formattedDate = item.formattedDate;
                    }
                } catch (Exception e) {
                    
                }
            }
            
            
            //register headers
            adapter = new MonthViewAdapter(getActivity(), monthItems, uniqueMonths, R.layout.gallery_header_month_view, R.layout.gallery_month_item, loadQueue,true);

            // The adapter gets the cell list, the month labels and the queue shared with the
            // ImageQueueLoader, so the requests it adds reach that loader.
            gridView.setAdapter(adapter);


            // The progress view is hidden only after the grid has its adapter.
            progressBar.setVisibility(View.GONE);
            
            // Hosts that implement GalleryFragmentInterface are told that loading ended; other
            // hosts only produce a log line.
            if (getActivity() instanceof GalleryFragmentInterface){
                ((GalleryFragmentInterface)getActivity()).onItemsLoaded();
                Log.e("hi", "in if");
            } else {
                Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
            }
        }
    };
    
    /**
     * Appends one 1-based month to monthItems as whole weeks starting on Sunday: disabled cells
     * for the previous month's last days, one cell per real day, then disabled cells for the next
     * month's first days. All padding cells carry this month and year. Example: a 31-day month
     * whose first day is a Friday (DAY_OF_WEEK 6), after a 29-day month, gets leading days 25 to
     * 29, days 1 to 31 and 6 trailing days, 42 cells in all.
     */
    void addItemsForMonthAndYear(int month, int year) {
        
        
        //get number of days in months
        int lastMonth=month-1;
        int lastMonthYear = year;
        // January wraps to December of the previous year, so its leading padding counts back from
        // December's 31 days.
        if(month <= 1) {
            lastMonth = 12;
            lastMonthYear --;
        }
        // Calendar months count from 0, hence month-1.
        Calendar currMonth = new GregorianCalendar(year, month-1, 1);
        int dayCount = currMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayCountLastMonth = (new GregorianCalendar(lastMonthYear, lastMonth-1, 1)).getActualMaximum(Calendar.DAY_OF_MONTH);
        
        // DAY_OF_WEEK is 1 for Sunday, so this is the number of leading padding cells, from 0 to
        // 6.
        int firstDayOfWeek =currMonth.get(Calendar.DAY_OF_WEEK) -1;
        
        Log.d("test","Month/year:"+month+"-"+year +" Day of week: " + currMonth.get(Calendar.DAY_OF_WEEK) + " Days: "+dayCount+"/"+dayCountLastMonth);
        String days = "";
        for(int i=firstDayOfWeek;i>0;i--) {
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = dayCountLastMonth - i + 1;
            item.id = -1;
            item.disabled=true;
            this.monthItems.add(item);
            days += dayCountLastMonth - i + 1 + ", ";
        }
        
        for(int i=1;i<=dayCount;i++) {
            
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = i;
            item.id = -1;
            this.monthItems.add(item);
            dayToMonthItem.put((item.year*100 + item.month)*100+item.day, item);
            days += i + ", ";
        }
        
        // pad the last week with days of the next month
        int daysLeft = (7 - ((firstDayOfWeek + dayCount) % 7)) % 7;
        // When the real days already fill whole weeks, (7 - 0) % 7 gives 0 and no trailing cells
        // are added.
        for(int i=1;i<=daysLeft;i++) {
            
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = i;
            item.id = -1;
            item.disabled=true;
            this.monthItems.add(item);
            days += i + ", ";
        }
        Log.d("test", "Days: " + days);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_layout_month_grid,container, false);

		// The memory class is in megabytes, so a class of 64 gives 1024*1024*64/2 = 33,554,432
		// bytes of cache.
		int memClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/2th of the available memory for memory cache.
		int cacheSize = 1024 * 1024 * memClass / 2;
		Log.d("test", "Available thumbnail memory: " + cacheSize);
		// Setup memoryCache
        memoryCache = new LruCache<Long, GalleryItem>(cacheSize) {
		    // An entry without a bitmap still weighs 1 unit, so it is counted but barely affects
		    // eviction.
		    @Override
		    protected int sizeOf(Long id, GalleryItem item) {
		        // The cache size will be measured in bytes rather than number of items.
		        return item.bitmap != null ? item.bitmap.getRowBytes() * item.bitmap.getHeight() : 1;
		    }
		};

        progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);

		gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gallery_gridview_layout_grid);
		gridView.setAreHeadersSticky(false);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
                //only change if there are visible items,
                if(visibleItemCount > 0) {
                    imageQueueLoader.updateQueueCount(firstVisibleItem, visibleItemCount);
                }
            }
        });
		
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v,int position, long id) {
				// Padding cells and days without an item keep id -1, so clicks on them do nothing.
				GalleryItem item = monthItems.get(position);
				Log.e("Title", "::" + item);
				Log.d("test", "Selected image: " + item.formattedDate);
				if(item.id != -1) {
					 
				if (getActivity() instanceof GalleryFragmentInterface){
		            	
		                ((GalleryFragmentInterface)getActivity()).onDayClick(item);
		            } else {
		                Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
		            }
				}
			}
		});
		
	    // The loader must exist before the grid scrolls, since the scroll listener calls it.
	    // A view made again for the same fragment replaces the loader of the earlier view.
	    if (imageQueueLoader != null) {
	    	imageQueueLoader.stop();
	    }
	    imageQueueLoader = new ImageQueueLoader(getActivity(),memoryCache, loadQueue);
	    imageQueueLoader.setQuality(0);
        imageQueueLoader.start();
        // Receives the images list and imageLoaderHandler; the month grid is built only when that
        // handler gets a message.
        galleryImageLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler,0, "",true);
        galleryImageLoader.execute();
		return view;
	}

	@Override
	public void onDestroy() {
	    // Stops the queue loader and drops every cached thumbnail before the fragment's own
	    // teardown.
	    imageQueueLoader.stop();
	    memoryCache.evictAll();
	    
	    super.onDestroy();
	}

    @Override
    public void onResume() {
        // imageQueueLoader is first created in onCreateView, which runs before onResume, so it is
        // set by the time this runs.
        imageQueueLoader.resume();
        super.onResume();
    }
    
    @Override
    public void onPause() {
        // Pausing also drops every cached thumbnail, so each one must be loaded again after
        // resume.
        imageQueueLoader.pause();
        memoryCache.evictAll();
        super.onPause();
    }
}
