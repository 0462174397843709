/*
 * Builds one full-size image page for each FacebookItem, loading the item's url into a
 * fit-to-centre image view. The page count is stored in lastSize and refreshed only in
 * notifyDataSetChanged, so the pager sees items added to the list only after that call.
 */
package com.calravio.pickitcommon.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickitcommon.R;

import java.util.ArrayList;

class FacebookItemPreviewAdapter extends PagerAdapter {

    private Context context;
    
    ArrayList<FacebookAlbums.FacebookItem> items;
    /**
     * Cached page count. It is fixed at construction and updated only by notifyDataSetChanged.
     */
    int lastSize = 0;
    
    public FacebookItemPreviewAdapter(Context context, ArrayList<FacebookAlbums.FacebookItem> items) {
        this.context = context;
        this.items = items;

        if (items != null) {
        	lastSize = items.size();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself, so the view is its own key.
        return o == view;
    }

    @Override
    public void notifyDataSetChanged() {
    	lastSize = items.size();
    	
    	super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lastSize;
    }

    @SuppressLint("InflateParams")
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each page gets a newly inflated view. Views are not recycled across positions.
        View convertView = vi.inflate(R.layout.item_search_preview_result, container, false);
        
    	SmartImageView iv = (SmartImageView)convertView.findViewById(R.id.imageview_search_preview);
    	
    	FacebookAlbums.FacebookItem result = items.get(position);
    	if (result.url != iv.getImageUrl()) {
	        // Clear the previous image before loading the new one
			iv.setImageBitmap(null);
    	}
    	
    	iv.setScaleType(ScaleType.FIT_CENTER);
    	// Loads the full-size url, with two placeholder drawables supplied from the app's
    	// resources.
    	iv.setImageUrl(result.url, R.drawable.image_item_unavailable_filled, R.drawable.empty);
    	
        container.addView(convertView);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added and returned as its key.
        container.removeView((View) object);
    }
}
