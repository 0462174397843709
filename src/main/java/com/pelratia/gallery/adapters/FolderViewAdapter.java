/*
 * Adapts a list of folder items to a grid with one empty header, so all folders form one group.
 * Each cell shows a thumbnail and the item's bucketDisplayName in Roboto Light. It also adds a
 * thumbnail request for the item's id to the shared queue, flagged with isVideo.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.Queue;

public class FolderViewAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	private List<GalleryItem> mItems;
	Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater mInflater;
	boolean scrolling = false;

	Context context;
	int margin = 0;
	/**
	 * Fixed at construction and copied into every load request.
	 */
	final boolean isVideo;

	public FolderViewAdapter(Context context, List<GalleryItem> items,
			Queue<BitmapViewHolder> loadQueue, int margin, boolean isVideo) {
		mItems = items;

		this.loadQueue = loadQueue;
		mInflater = LayoutInflater.from(context);
		this.margin = margin;
		this.context = context;
		this.isVideo = isVideo;

	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position, which BaseAdapter
		// answers with true by default.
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

		// Only a new cell is inflated and given a holder; a recycled one reuses the holder in its
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_folder_item,
					parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		holder.position = position;
		GalleryItem item = getItem(position);
		holder.imageView.setTag(holder);

		// The title view is looked up and its font loaded from assets on every bind; only the
		// image view is kept in the holder.
		TextView title = (TextView) convertView.findViewById(R.id.text_item);
		Typeface titleFont = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");

		title.setTypeface(titleFont);
		title.setText(item.bucketDisplayName);

		loadBitmap(position, item.id, holder.imageView, isVideo);

		return convertView;
	}

	/**
	 * Clears the recycled image first so no earlier thumbnail shows, then adds a request that
	 * carries the item id, position and isVideo.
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

			convertView = mInflater.inflate(R.layout.gallery_header_empty_view,
					parent, false);
			holder = new HeaderViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		return convertView;
	}

}
