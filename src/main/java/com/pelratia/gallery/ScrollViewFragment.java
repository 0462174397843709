/*
 * Shows a gallery as a horizontal strip of thumbnails over a ViewPager of full pages. startFor
 * starts a GalleryImagesLoader that fills the shared images list and then messages
 * imageLoaderHandler. The handler builds a ScrollViewAdapter for the strip and a
 * ScrollPagerAdapter for the pager, both over that same list, so a position in one is a position
 * in the other. Thumbnails are requested through loadQueue and filled into memoryCache by the
 * ImageQueueLoader thread started in onCreateView. Each page decodes its own bitmap and lays it
 * over a print-area overlay or inside a polaroid frame, chosen by static mode fields that
 * setPolaroidMode changes for all instances. onCreateView must run before startFor's handler fires
 * and before setPolaroidMode, since both use pager.
 */
package com.pelratia.gallery;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.adapters.ScrollViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ScrollViewFragment extends Fragment {

    /**
     * Static and read by every page. Outside polaroid mode it shows the square overlay and forces
     * the print-area layout; in polaroid mode it picks the square frame.
     */
    public static boolean squarePrinterMode=false;
    static boolean polaroidMode=false;
    static int polaroidLeft, polaroidTop;
    /**
     * The pages use only ratios of the polaroid and print sizes, so their unit does not matter as
     * long as all four share it.
     */
    static int polaroidWidth, polaroidHeight;
    static int printWidth,printHeight;
    /**
     * Overwritten with the bitmap of whichever page onCreateView built last.
     */
    static Bitmap lastBitmap=null;
HorizontalListView listView;
    ViewPager pager;
    /**
     * Filled by GalleryImagesLoader and indexed directly by both adapters and by getCurrentItem.
     */
    List<GalleryItem> images = new ArrayList<GalleryItem>();
    GalleryImagesLoader galleryFolderLoader;
    ImageQueueLoader imageQueueLoader;
    /**
     * Carries thumbnail requests from the list adapter to the loader thread; LinkedBlockingQueue
     * is thread-safe, so both sides may touch it at once.
     */
    Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<>();

    RelativeLayout progressBar=null;
    ScrollViewAdapter adapter;
    ScrollPagerAdapter pagerAdapter;
    private LruCache<Long, GalleryItem> memoryCache;

    /**
     * One pager page showing a single GalleryItem, sized from the static mode fields of the outer
     * class.
     */
    public static class ScrollPageFragment extends Fragment {
        /**
         * Null when the system recreated the page with the no-argument constructor; onCreateView
         * then rebuilds it from the arguments.
         */
        GalleryItem item;

        /**
         * The system makes a page it restores with this constructor; onCreateView then builds the
         * item from the id and rotation in the arguments.
         */
        public ScrollPageFragment() {
        }

        /**
         * Keeps the adapter's GalleryItem itself rather than a copy, so fields set in onCreateView
         * (filename, bitmap, isSquareImage) are visible to every other user of that item. A
         * restored page holds a copy made from its arguments instead.
         */
        ScrollPageFragment(ScrollViewAdapter adapter, int position) {
            item=adapter.getItem(position);
            // Only id and rotation are saved, which is all onCreateView needs to rebuild an item
            // after a restore.
            Bundle arguments = new Bundle();
            arguments.putLong("id", item.id);
            arguments.putInt("rotation", item.rotation);
            setArguments(arguments);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The item may be the adapter's own object, so recycling here also clears the bitmap
            // other users see; setting it to null tells them there is none.
            if(item.bitmap!=null){
                if(!item.bitmap.isRecycled())
                item.bitmap.recycle();
                item.bitmap=null;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
           final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_scroll_page, container, false);
            // A restored page has no item yet, so a fresh one is built from the saved arguments.
            if(item==null){
                item=new GalleryItem();
                item.id=getArguments().getLong("id");
                item.rotation=getArguments().getInt("rotation");
            }
            try {
                // The bitmap comes from the media store row of item.id: the content URI is turned
                // into a file path and a thumbnail is decoded from it. Any failure jumps to the
                // catch at the end and the page shows its bare layout.
                Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
                item.filename = Common.getRealPathFromURI(getActivity().getContentResolver(), imageUri);
                item.bitmap = Common.getThumbnail(item.filename);
                lastBitmap=item.bitmap;
                final ImageView imageView = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview);

                if(!polaroidMode) {
                    final ImageView imageViewAreaPortrait = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_portrait);
                    final ImageView imageViewAreaLandscape = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_landscape);
                    final ImageView imageViewAreaSquare = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_square);
                    final ImageView imageViewFitInsidePortrait = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_fitinside_portrait);


                    // Outside square mode the overlay follows orientation; a bitmap with equal
                    // width and height counts as landscape here.
                    if (ScrollViewFragment.squarePrinterMode == false) {


                        //Display Print Portion Portrait or landscape
                        if (item.bitmap.getWidth() < item.bitmap
                                .getHeight()) {
                            imageViewAreaPortrait.setVisibility(View.VISIBLE);
                            imageViewAreaLandscape.setVisibility(View.GONE);
                            imageViewAreaSquare.setVisibility(View.GONE);

                        } else {
                            imageViewAreaPortrait.setVisibility(View.GONE);
                            imageViewAreaLandscape.setVisibility(View.VISIBLE);
                            imageViewAreaSquare.setVisibility(View.GONE);

                        }

                        // A printer model of 2 selects one pair of overlay drawables; any other
                        // value selects the 2inch pair.
                        if(Common.currentPrinterModel==2){
                            imageViewAreaLandscape.setImageResource(R.drawable.print_area_landscape);
                            imageViewAreaPortrait.setImageResource(R.drawable.print_area_portrait);

                        }
                        else{
                            imageViewAreaLandscape.setImageResource(R.drawable.print_area_landscape_2inch);
                            imageViewAreaPortrait.setImageResource(R.drawable.print_area_portrait_2inch);

                        }
                    } else {
                        imageViewAreaPortrait.setVisibility(View.GONE);
                        imageViewAreaLandscape.setVisibility(View.GONE);
                        imageViewAreaSquare.setVisibility(View.VISIBLE);
                    }



                    // Strictly taller than wide, matching the overlay choice above.
                    final boolean isPortrait = item.bitmap.getWidth() < item.bitmap.getHeight();

                    final RelativeLayout nonPolaroidLayout =  (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_nonpolaroid);
                    final RelativeLayout fitInsidePortraitLayout =  (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_fitinside_portrait);

                    float aspectRatio = (float) item.bitmap.getWidth() / item.bitmap.getHeight();
                    // Short side over long side, so it is at most 1. A 3000x2000 bitmap gives 1.5,
                    // inverted to 0.667; a square one gives 1.0.
                    final float bitmapRatio = (aspectRatio > 1 ? 1 / aspectRatio : aspectRatio);

                    // The square printer always uses the print-area layout
                    float ratio = squarePrinterMode ? 0.5f : bitmapRatio;
                    // Narrower bitmaps get the print-area layout and near-square ones the
                    // fit-inside layout. A 4:3 image (0.75) takes this branch, a square one (1.0)
                    // the other; square printer mode uses 0.5, so it always lands here.
                    if (ratio < 0.85f) {
                        item.isSquareImage = false;
                        // Measured sizes exist only after layout, so the overlay is sized in a
                        // global layout callback.
                        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                try {
                                    // Example: a 1000x800 layout and a landscape bitmap with ratio
                                    // 0.667 give 1000x666; a portrait one keeps the height and
                                    // gets a width of 533.
                                    int newWidth = nonPolaroidLayout.getMeasuredWidth();
                                    int newHeight = nonPolaroidLayout.getMeasuredHeight();

                                    // Fit the print area to the bitmap's aspect ratio
                                    if (!isPortrait) {
                                        newHeight = (int) (newWidth * bitmapRatio);

                                    } else {
                                        newWidth = (int) (newHeight * bitmapRatio);
                                    }

                                    // Before API 16 the removal method has the older name;
                                    // removing the listener keeps the resize from running on every
                                    // later layout pass.
                                    if (android.os.Build.VERSION.SDK_INT < 16)
                                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    else
                                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    // All three overlays get the same size, so whichever one is
                                    // visible matches the bitmap. If anything here throws, the
                                    // overlays keep their layout size.
                                    RelativeLayout.LayoutParams portraitParams = (RelativeLayout.LayoutParams) imageViewAreaPortrait.getLayoutParams();
                                    RelativeLayout.LayoutParams landscapeParams = (RelativeLayout.LayoutParams) imageViewAreaLandscape.getLayoutParams();
                                    RelativeLayout.LayoutParams squareParams = (RelativeLayout.LayoutParams) imageViewAreaSquare.getLayoutParams();

                                    portraitParams.width = newWidth;
                                    portraitParams.height = newHeight;

                                    landscapeParams.width = newWidth;
                                    landscapeParams.height = newHeight;

                                    squareParams.width = newWidth;
                                    squareParams.height = newHeight;

                                    imageViewAreaPortrait.setLayoutParams(portraitParams);
                                    imageViewAreaLandscape.setLayoutParams(landscapeParams);
                                    imageViewAreaSquare.setLayoutParams(squareParams);
                                } catch (Exception e) {

                                }


                            }
                        });

                        // Recycles the bitmap of any drawable the image view already holds before
                        // replacing it; a drawable that is not a BitmapDrawable, or none at all,
                        // throws and is ignored.
                        try {
                            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
                        }
                        catch (Exception ex){
                        }
                        imageView.setImageBitmap(item.bitmap);


                        // The image and every overlay share one rotation so they stay aligned.
                        Common.setViewRotation(imageView, item.rotation);
                        Common.setViewRotation(imageViewAreaPortrait, item.rotation);
                        Common.setViewRotation(imageViewAreaLandscape, item.rotation);
                        Common.setViewRotation(imageViewAreaSquare, item.rotation);
                    } else {
                        // The near-square path hides the print-area layout and shows the bitmap
                        // fitted inside a separate layout.
                        item.isSquareImage = true;
                        nonPolaroidLayout.setVisibility(View.GONE);
                        fitInsidePortraitLayout.setVisibility(View.VISIBLE);
                        imageViewFitInsidePortrait.setImageBitmap(item.bitmap);
                        Common.setViewRotation(imageViewFitInsidePortrait, item.rotation);
                    }

                }
                else{
                    // Polaroid mode hides the non-polaroid layout and shows the bitmap inside a
                    // frame.
                    item.isSquareImage=false;
                    rootView.findViewById(R.id.fragment_scroll_page_layout_nonpolaroid).setVisibility(View.GONE);

                    final ImageView imageViewPolaroidPortrait = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_polaroid_portrait);
                    final ImageView imageViewPolaroidLandscape = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_polaroid_landscape);
                    final ImageView imageViewPolaroidSquare = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_polaroid_square);
                    final RelativeLayout layoutPolaroidPortrait =  (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_polaroid_portrait);
                    final RelativeLayout layoutPolaroidLandscape =  (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_polaroid_landscape);
                    final RelativeLayout layoutPolaroidSquare =  (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_polaroid_square);

                    if(squarePrinterMode){

                        // The factors say how much larger the print is than the polaroid area on
                        // each axis, for example printWidth 600 over polaroidWidth 500 gives 1.2.
                        float ratio=(float)printHeight/printWidth;
                        final float polaroidFactorX=((float)printWidth/polaroidWidth);
                        final float polaroidFactorY=((float)printHeight/polaroidHeight);
                        Log.d("test","Polaroid width and height: "+polaroidFactorX+", "+polaroidFactorY+": "+printWidth+", "+printHeight+", "+polaroidWidth+", "+polaroidHeight);

                                    imageViewPolaroidSquare.setImageBitmap(item.bitmap);
                                    layoutPolaroidLandscape.setVisibility(View.GONE);
                                    layoutPolaroidPortrait.setVisibility(View.GONE);
                                    layoutPolaroidSquare.setVisibility(View.VISIBLE);

                                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageViewPolaroidSquare.getLayoutParams();
                                    RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) layoutPolaroidSquare.getLayoutParams();
                                    // The frame keeps its layout width and takes its height from
                                    // the print's aspect ratio: width 400 with a 600x900 print
                                    // gives 600.
                                    frameParams.height = (int) (frameParams.width * ratio);

                                    // The square frame is 320dp on both axes, converted to pixels
                                    // for the screen density.
                                    float printWidthView = TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP,
                                            320,
                                            getResources().getDisplayMetrics()
                                    );

                                    float printHeightView = TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP,
                                            320,
                                            getResources().getDisplayMetrics()
                                    );

                                    // The image is inset so it covers 1/factor of the frame. At
                                    // density 1 with factor 1.2: (320 - 266.67) is cast to 53,
                                    // then integer halved to a margin of 26 on each side.
                                    int newMarginX=(int) (printWidthView-((printWidthView)/polaroidFactorX))/ 2;
                                    int newMarginY=(int) (printHeightView-((printHeightView)/polaroidFactorY))/ 2;

                                    imageParams.setMargins(newMarginX,newMarginY,newMarginX,newMarginY);

                    }
                    else {
                        float ratio=(float)printHeight/printWidth;
                        final float polaroidFactorX=((float)printWidth/polaroidWidth);
                        final float polaroidFactorY=((float)printHeight/polaroidHeight);

                        Log.d("test","Polaroid width and height: "+polaroidFactorX+", "+polaroidFactorY+": "+printWidth+", "+printHeight+", "+polaroidWidth+", "+polaroidHeight);
                        layoutPolaroidSquare.setVisibility(View.GONE);

                        // Here a square bitmap counts as portrait, unlike the overlay choice
                        // outside polaroid mode.
                        if ( item.bitmap.getWidth() <=item.bitmap.getHeight()) {
                            imageViewPolaroidPortrait.
                                    setImageBitmap(item.bitmap);
                            layoutPolaroidLandscape.setVisibility(View.GONE);
                            layoutPolaroidPortrait.setVisibility(View.VISIBLE);

                            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageViewPolaroidPortrait.getLayoutParams();
                            RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) layoutPolaroidPortrait.getLayoutParams();
                            frameParams.height = (int) (frameParams.width * ratio);

                            // The portrait frame is 200dp wide and 320dp tall.
                            float printWidthView = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    200,
                                    getResources().getDisplayMetrics()
                            );

                            float printHeightView = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    320,
                                    getResources().getDisplayMetrics()
                            );

                            int newMarginX=(int) (printWidthView-((printWidthView)/polaroidFactorX))/ 2;
                            int newMarginY=(int) (printHeightView-((printHeightView)/polaroidFactorY))/ 2;

                            imageParams.setMargins(newMarginX,newMarginY,newMarginX,newMarginY);

                        }
                        else{
                            imageViewPolaroidLandscape.
                                    setImageBitmap(item.bitmap);
                            layoutPolaroidLandscape.setVisibility(View.VISIBLE);
                            layoutPolaroidPortrait.setVisibility(View.GONE);

                            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageViewPolaroidLandscape.getLayoutParams();
                            RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) layoutPolaroidLandscape.getLayoutParams();
                            Log.d("test","::::"+ frameParams.width+","+ frameParams.height+", "+ ratio);

                            // The landscape frame is 320dp wide and 200dp tall.
                            float printWidthView = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    320,
                                    getResources().getDisplayMetrics()
                            );

                            float printHeightView = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    200,
                                    getResources().getDisplayMetrics()
                            );


                            // Unlike the portrait branch, the horizontal margin uses
                            // polaroidFactorY and the vertical margin uses polaroidFactorX.
                            int newMarginX=(int) (printWidthView-((printWidthView)/polaroidFactorY))/ 2;
                            int newMarginY=(int) (printHeightView-((printHeightView)/polaroidFactorX))/ 2;
                            Log.d("test","::::"+  printWidthView+","+  printHeightView+", "+ newMarginX+", "+ newMarginY);
                            imageParams.setMargins(newMarginX,newMarginY,newMarginX,newMarginY);
                        }

                    }


                    // Only the portrait and landscape frames are rotated; the square frame is not.
                    Common.setViewRotation(layoutPolaroidPortrait, item.rotation);
                    Common.setViewRotation(layoutPolaroidLandscape, item.rotation);

                }
            }catch (Exception ex){
               ex.printStackTrace();
            }
            catch (Error e){
                e.printStackTrace();
            }

            return rootView;
        }
    }


    /**
     * Pages are fragments that are destroyed when off screen, with only their saved state kept;
     * the count always follows the list adapter, so strip and pager stay the same length.
     */
    private class ScrollPagerAdapter extends FragmentStatePagerAdapter {
        ScrollViewAdapter adapter;

        public ScrollPagerAdapter(FragmentManager fm, ScrollViewAdapter adapter) {
            super(fm);
            this.adapter = adapter;
        }

        @Override
        public Fragment getItem(int position) {
            // Passing the adapter lets the page hold the same GalleryItem object that the strip
            // uses.
            return new ScrollPageFragment(adapter, position);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_layout_scroll, container, false);

        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);


        // Per-app heap limit in megabytes; half of it, in bytes, goes to the thumbnail cache.
        final int memoryClass = am.getMemoryClass();
        // Example: a memory class of 64 gives 32 MiB, that is 33554432 bytes.
        final int cacheSize = 1024 * 1024 * memoryClass / 2;

        Log.d("test", "Available thumbnail memory: "+cacheSize);
        memoryCache = new LruCache<Long, GalleryItem>(cacheSize) {
            /**
             * Measure item size in bytes of its bitmap.
             */
            @Override
            protected int sizeOf(Long key, GalleryItem item) {
                // A 200x200 ARGB_8888 bitmap counts as 800 row bytes times 200 rows, 160000. An
                // item with no bitmap counts as 1, so it still takes space in the cache.
                return item.bitmap != null ? item.bitmap.getRowBytes() * item.bitmap.getHeight() : 1;
            }
        };

        progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
listView = (HorizontalListView) view.findViewById(R.id.gallery_scroll_images);
        // Both adapters index the same list, so a tapped thumbnail's position is also its page.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                pager.setCurrentItem(position);
            }

        });
        pager = (ViewPager) view.findViewById(R.id.viewpager_gallery_scroll);

        // ViewPager raises any limit below 1 to 1, so one page on each side is still kept alive.
        pager.setOffscreenPageLimit(0);


        // The loader thread shares the cache and the queue with the list adapter; the adapter adds
        // requests to loadQueue and the loader fills the cache.
        // A view made again for the same fragment replaces the loader of the earlier view.
        if (imageQueueLoader != null) {
            imageQueueLoader.stop();
        }
        imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);

        imageQueueLoader.start();



        return view;
    }

    /**
     * Stores the id the handler will open on, then starts the loader, which fills images and
     * reports through imageLoaderHandler. The fragment must be attached, since getActivity is
     * passed to the loader.
     */
    public void startFor(int loaderType, String parameter, long selectedItemID) {
        this.selectedItemID = selectedItemID;
        galleryFolderLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, loaderType, parameter);
        galleryFolderLoader.execute();

    }

    boolean multiSelect=false;
    int selectedCount=0;

    /**
     * Turning multi-select on or off always clears every selection and resets the count.
     */
    public void setMultiSelect(boolean multiSelect){
        this.multiSelect=multiSelect;
        selectedCount=0;

        for(GalleryItem item: images){
           item.selected=false;
        }

        // Before the images have loaded there is no adapter yet; the loader's handler gives the
        // mode to the adapter it makes.
        if (adapter != null) {
            adapter.setMultiSelect(multiSelect);
            adapter.notifyDataSetChanged();
        }
    }



    @Override
    public void onDestroy() {
        // The loader is made in onCreateView, so this relies on a view having been created first.
        imageQueueLoader.stop();
        memoryCache.evictAll();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Pairs with pause in onPause.
        imageQueueLoader.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        imageQueueLoader.pause();
        // The thumbnail cache is emptied whenever the fragment leaves the foreground, which frees
        // bitmap memory; entries must be loaded again after resume.
        memoryCache.evictAll();
        super.onPause();
    }

    /**
     * 0 means no item to open, and the pager stays on its first page.
     */
    long selectedItemID = 0;

    /**
     * Created with the looper of the thread that constructs the fragment; each message rebuilds
     * both adapters from the current list.
     */
    Handler imageLoaderHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {

                adapter = new ScrollViewAdapter(getActivity(), images, loadQueue);
                adapter.setMultiSelect(multiSelect);
                // The pages are this fragment's children, so they live and are restored with it.
                pagerAdapter= new ScrollPagerAdapter(getChildFragmentManager(), adapter);
                pager.setAdapter(pagerAdapter);

                listView.setAdapter(adapter);

              // If no item has the id, position stays 0 and the first page is shown.
              if (selectedItemID != 0) {
                    int position = 0;

                    for (int i = 0; i < images.size(); i++) {
                        GalleryItem item = images.get(i);

                        if (item.id == selectedItemID) {
                            position = i;
                            break;
                        }
                    }

                    pager.setCurrentItem(position);
                }
            } catch (Exception e) {

            }

            // Runs even when setup above threw, so the spinner never stays up.
            progressBar.setVisibility(View.GONE);

        }
    };

    /**
     * The pager position indexes images directly; with an empty list, position 0 makes get throw
     * IndexOutOfBoundsException.
     */
    public GalleryItem getCurrentItem(){
        int position = pager.getCurrentItem();

        return images.get(position);
    }


    /**
     * The mode values are static, so they affect every page in every instance. Setting the adapter
     * again makes the pager rebuild its pages with the new values; setAdapter also moves back to
     * the first page, so the saved position is restored after it.
     */
    public void setPolaroidMode(boolean polaroidMode, int polaroidLeft, int polaroidTop, int polaroidWidth, int polaroidHeight, int printWidth, int printHeight) {
        ScrollViewFragment.polaroidMode = polaroidMode;
        ScrollViewFragment.polaroidLeft=polaroidLeft;
        ScrollViewFragment.polaroidTop=polaroidTop;
        ScrollViewFragment.polaroidWidth=polaroidWidth;
        ScrollViewFragment.polaroidHeight=polaroidHeight;
        ScrollViewFragment.printWidth=printWidth;
        ScrollViewFragment.printHeight=printHeight;
        int position=pager.getCurrentItem();

        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);
    }
}
