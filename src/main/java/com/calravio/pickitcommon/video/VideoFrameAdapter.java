/*
 * Supplies list rows for video frames without decoding anything itself. Each getView shows a
 * placeholder and sets the reused holder's id to the item's position value. It then adds the
 * holder to the shared load queue, which a loader such as VideoFrameLoader consumes to put the
 * real bitmap in place.
 */
package com.calravio.pickitcommon.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.calravio.pickitcommon.R;

import java.util.List;
import java.util.Queue;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * The Class VideoFrameAdapter. 
 */
public class VideoFrameAdapter extends BaseAdapter {
	/** the list of Image Items. */
	private List<VideoFrameItem> mItems;

	/** Inflater used to create the views. */
	private LayoutInflater mInflater;

	/** The retriever. */
	FFmpegMediaMetadataRetriever retriever;
	
	/** The load queue. */
	Queue<BitmapViewHolder> loadQueue;

	/**
	 * Instantiates a new VideoFrameAdapter.
	 */
	public VideoFrameAdapter(Context context, List<VideoFrameItem> items,Queue<BitmapViewHolder> loadQueue) {
		mItems = items;
		this.loadQueue = loadQueue;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public VideoFrameItem getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.video_frame_item, parent, false);

			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			convertView.setTag(holder);
		}
		else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		// The image view's tag points back to its holder, so a loader can tell which request the
		// view belongs to now.
		holder.imageView.setTag(holder);
		holder.imageView.setImageResource(R.drawable.image_item_unavailable);
		// A recycled holder is the same object as any earlier queued entry for this view, so those
		// entries now carry this new id as well.
		holder.id = (mItems.get(position)).position;

		loadQueue.add(holder);

		return convertView;
	}
}
