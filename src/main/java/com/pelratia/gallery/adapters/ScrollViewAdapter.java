/*
 * Binds gallery items to rounded thumbnail cells. Every bind clears the cell and adds a load
 * request to the shared loadQueue, which other code drains. The multiSelect flag, set from
 * outside, decides whether selected items show their check overlay.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;

import java.util.List;
import java.util.Queue;

/**
 * Thumbnail strip under the scroll view's pages; every cell queues its thumbnail load and shows
 * its check mark when selected in multi-select mode.
 */
public class ScrollViewAdapter extends BaseAdapter {

	private List<GalleryItem> mItems;
	Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater mInflater;
	/**
	 * Changing this affects cells only when getView binds them next.
	 */
	boolean multiSelect = false;

	public ScrollViewAdapter(Context context, List<GalleryItem> items, Queue<BitmapViewHolder> loadQueue) {
		mItems = items;
		this.loadQueue = loadQueue;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public GalleryItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_image_item_rounded, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.selectView = (ImageView) convertView.findViewById(R.id.imageview_overlay);
			holder.frame = (FrameLayout) convertView.findViewById(R.id.frame_playButton);
			// The play-button frame is hidden on every cell this adapter creates.
			holder.frame.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		holder.position = position;
		GalleryItem item = getItem(position);
		holder.imageView.setTag(holder);
		// The check shows only in multi-select mode and only for selected items. INVISIBLE keeps
		// the overlay's space in the layout.
		holder.selectView.setVisibility(multiSelect && item.selected ? View.VISIBLE : View.INVISIBLE);
		// The media store orientation turns the view, not the bitmap.
		Common.setViewRotation(holder.imageView, item.rotation);

		// Clears any stale thumbnail from a recycled cell before the new one loads.
		holder.imageView.setImageBitmap(null);
		// Unlike the month view, every item is queued, with no check for id -1.
		BitmapViewHolder request = new BitmapViewHolder();
		request.id = item.id;
		request.imageView = holder.imageView;
		request.position = position;
		loadQueue.add(request);
		return convertView;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}
}
