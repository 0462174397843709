/*
 * Renders each FacebookItem into a row layout chosen by the caller, with a square image and the
 * item's name. The same class serves both the grid and the horizontal strip. Recycled views are
 * reused, and a row's content is reset only when its thumbnail URL changes.
 */
package com.calravio.pickitcommon.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView.ScaleType;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.commonui.AutoResizeTextView;

import java.util.ArrayList;

class FacebookItemAdapter extends ArrayAdapter<FacebookAlbums.FacebookItem> {

    private Context context;
    
    /**
     * The layout inflated for each new row. The grid and the strip pass different layouts.
     */
    int itemResourceId = 0;
    ArrayList<FacebookAlbums.FacebookItem> items;
    
    FacebookItemAdapter(Context context, ArrayList<FacebookAlbums.FacebookItem> items, int itemResourceId) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.itemResourceId = itemResourceId;
    }

    @SuppressLint("ViewHolder")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The item is read from the list passed in, which is the same list the ArrayAdapter
    	// superclass holds.
    	FacebookAlbums.FacebookItem result = items.get(position);
        
        if (convertView == null) {
        	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = vi.inflate(itemResourceId, parent, false);
        }
        
        SmartImageView iv = (SmartImageView)convertView.findViewById(R.id.imageview_item_search_result);
        AutoResizeTextView tv = (AutoResizeTextView)convertView.findViewById(R.id.textview_item_search_result);
        
        // A recycled view already showing this URL is left as it is, which avoids reloading and
        // flicker. A newly inflated view has no URL yet (null), which no thumbnail URL equals.
        if (!result.thumbUrl.equals(iv.getImageUrl())) {
        	
	        // Clear the previous image before loading the new one
			iv.setImageBitmap(null);
			
			// Values starting with "http" are loaded as URLs; anything else is passed to
			// setImageBase64.
			if (result.thumbUrl.startsWith("http")) {
				iv.setScaleType(ScaleType.FIT_CENTER);
				iv.setImageUrl(result.thumbUrl);				
			} else {
				iv.setScaleType(ScaleType.CENTER_CROP);
				iv.setImageBase64(result.thumbUrl);
			}
			
			// Both the square shape and the name are set only when the image changes, so a
			// recycled row showing the same URL keeps its earlier text.
			iv.setSquareImageView(true);
			tv.setText(result.name);
		}
        
        return convertView;
    }
}
