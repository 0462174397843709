/*
 * Adapts a list of gallery items to a sticky-header grid that has a single empty header, so all
 * items form one group. Each getView reuses or inflates a rounded thumbnail cell and shows a
 * play-button frame when isVideo is set. In multi-select mode it also thickens the frame padding
 * and shows the selection overlay. It then adds a load request for the item's thumbnail to the
 * shared queue.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.SquareRelativeLayout;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.Queue;

public class BucketViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private List<GalleryItem> mItems;
	Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater mInflater;
	boolean scrolling = false;
	boolean multiSelect = false;

	Context con;
	int size;
	SquareRelativeLayout relative;
	LinearLayout.LayoutParams params;
	int temp = 0;
	boolean isVideo;

	public BucketViewAdapter(Context context, List<GalleryItem> items,Queue<BitmapViewHolder> loadQueue, boolean isVideo) {
		mItems = items;

		this.loadQueue = loadQueue;
		mInflater = LayoutInflater.from(context);
		con = context;
		this.isVideo = isVideo;
	}

	/**
	 * Returning false makes the list ask isEnabled for each position, which BaseAdapter answers
	 * with true by default.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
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

		// A recycled view already carries its holder in its tag, so the findViewById lookups run
		// once per inflated cell.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.gallery_image_item_rounded, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.selectView = (ImageView) convertView.findViewById(R.id.imageview_overlay);
			holder.relativelayout=(RelativeLayout) convertView.findViewById(R.id.Rl_square);
			holder.frame = (FrameLayout) convertView
					.findViewById(R.id.frame_playButton);

			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		// Frame visibility is set on every bind, so a recycled cell never keeps a visibility from
		// an earlier bind.
		if (!isVideo) {
			holder.frame.setVisibility(View.GONE);
		} else if (isVideo) {
			holder.frame.setVisibility(View.VISIBLE);
		}

		holder.relativelayout.setPadding(size, size, size, size);
		
		// The thick padding appears only in multi-select mode; otherwise the padding is reset to
		// 0, so a recycled cell loses it.
		int padding = 0;
		if (multiSelect) {
			padding = convertView.getResources().getDimensionPixelSize(R.dimen.image_padding_thick);
		}
		convertView.findViewById(R.id.imageview_frame).setPadding(padding, padding, padding, padding);

		holder.position = position;
		GalleryItem item = getItem(position);
		// The image view's tag points at the holder with the position just bound, so code that has
		// only the view can tell which position it shows.
		holder.imageView.setTag(holder);

		// INVISIBLE hides the overlay but keeps its space in the layout.
		if (multiSelect && item.selected) {
			holder.selectView.setVisibility(View.VISIBLE);
		} else {
			holder.selectView.setVisibility(View.INVISIBLE);
		}

		Common.setViewRotation(holder.imageView, item.rotation);

		Log.e("item id", "::" + item.id);
		loadBitmap(position, item.id, holder.imageView, isVideo);
		return convertView;
	}

	/**
	 * Clears the view first so a recycled cell does not show the previous item's thumbnail, then
	 * adds a fresh request. Nothing is removed from the queue here, so each bind of a position
	 * adds another request.
	 */
	void loadBitmap(int position, long id, ImageView imageView, boolean isVideo) {

		imageView.setImageBitmap(null);
		BitmapViewHolder item = new BitmapViewHolder();
		item.id = id;
		item.imageView = imageView;
		item.position = position;
		item.isVideo = isVideo;
		

		loadQueue.add(item);

	}

	protected class HeaderViewHolder {
		public TextView textView;
	}

	@Override
	public long getHeaderId(int position) {
		return 0;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {

			convertView = mInflater.inflate(
					R.layout.gallery_header_empty_view, parent, false);
			holder = new HeaderViewHolder();

			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		return convertView;
	}

	/**
	 * Takes effect only as cells are next bound, because this method does not notify the grid.
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

}
