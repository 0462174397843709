/*
 * Binds PicasaItems into reusable cells for the fragment's grid and strip, choosing the cell
 * layout by the resource id it is given. Each cell shows the item's thumbnail and name, and a
 * recycled cell is only rebound when its thumbnail URL differs.
 */
package com.calravio.pickitcommon.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.commonui.AutoResizeTextView;

import java.util.ArrayList;

class PicasaItemAdapter extends ArrayAdapter<PicasaItem> {
	
	private Context context;
	ArrayList<PicasaItem> items;
	int itemResourceId = 0;
	
	PicasaItemAdapter(Context context, ArrayList<PicasaItem> items,
						int itemResourceId) {
		// The base adapter gets layout 0 because getView inflates itemResourceId itself.
		super(context, 0, items);
		this.context = context;
		this.items = items;
		this.itemResourceId = itemResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		PicasaItem item = items.get(position);
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(itemResourceId, parent, false);
		}
		// Lookup view for data population
		SmartImageView iv = (SmartImageView) convertView.findViewById(R.id.imageview_item_search_result);
		AutoResizeTextView tv = (AutoResizeTextView) convertView.findViewById(R.id.textview_item_search_result);
		// thumbUrl must not be null. The name is also set only in this branch, so a recycled cell
		// already showing this thumbnail keeps its earlier text.
		if (!item.thumbUrl.equals(iv.getImageUrl())) {
            iv.setImageBitmap(null);
        	// A value starting with "http" is loaded as a URL; anything else is decoded as base64
        	// image data and center-cropped.
        	if(item.thumbUrl.startsWith("http")){
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setImageUrl(item.thumbUrl);
			}else{
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setImageBase64(item.thumbUrl);
			}
			iv.setSquareImageView(true);
			tv.setText(item.name);
		}
		return convertView;
	}
}
