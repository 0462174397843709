package com.calravio.pickitcommon.connect;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickitcommon.R;

import java.util.ArrayList;

/**
 * Pager of full-size images, sharing the fragment's items list.
 */
class PicasaItemPreviewAdapter extends PagerAdapter {
	
	private Context context;
	ArrayList<PicasaItem> items;
	
	public PicasaItemPreviewAdapter(Context context, ArrayList<PicasaItem> items) {
		this.context = context;
		this.items = items;
		if(items!=null){
			lastSize = items.size();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object == view;
	}

	/**
	 * The count is cached and refreshed only in notifyDataSetChanged, which the fragment calls on
	 * the UI thread right after it replaces the shared list there.
	 */
	int lastSize = 0;
	@Override
	public void notifyDataSetChanged(){
		lastSize = items.size();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return lastSize;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = vi.inflate(R.layout.item_search_preview_result, container, false);
		// Lookup view for data population
		SmartImageView iv = (SmartImageView) itemView.findViewById(R.id.imageview_search_preview);
		
		PicasaItem result = items.get(position);

		// This compares references, not string contents, so it is usually true and the image is
		// cleared. The view is newly inflated anyway.
		if (result.url != iv.getImageUrl()) iv.setImageBitmap(null); 
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The two drawables stand in for a failed load and a load still in progress.
		iv.setImageUrl(result.url, R.drawable.image_item_unavailable_filled,R.drawable.empty);

	    // Add the page view to the ViewPager
		container.addView(itemView);
	    return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    container.removeView((View) object);
	}
}
