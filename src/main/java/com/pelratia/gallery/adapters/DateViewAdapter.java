/*
 * Adapts gallery items to a sticky-header grid grouped by date. Each item's header id is the index
 * of its string form in the header list. Header text comes from the formattedDate of the item at
 * the position the grid passes, with each space turned into ". ". Cells show a thumbnail, plus a
 * play-button frame when isVideo is set, and add a load request to the shared queue. The header
 * font is loaded once in the constructor and reused for every header.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.Queue;

public class DateViewAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	private List<GalleryItem> mItems;
	private List<String> mHeaders;
	private int mHeaderResId;
	private int mItemResId;
	Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater mInflater;
	Context context;
	boolean scrolling = false;
	Typeface headerFont;
	LinearLayout.LayoutParams params;
	int headerShown = 0;
	boolean isVideo;

	public DateViewAdapter(Context context, List<GalleryItem> items,
			List<String> headers, int headerResId, int itemResId,
			Queue<BitmapViewHolder> loadQueue, boolean isVideo) {
		mItems = items;
		mHeaders = headers;
		mHeaderResId = headerResId;
		mItemResId = itemResId;
		this.loadQueue = loadQueue;
		this.context = context;
		this.isVideo = isVideo;
		mInflater = LayoutInflater.from(context);
		// Loaded once here rather than once per header; a missing asset makes construction fail.
		headerFont = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf");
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
	public long getHeaderId(int position) {
		// Items are grouped under the index of their header in the header list.
		String headerForThisItem = getItem(position).toString();
		
		 
			// indexOf returns -1 when no header matches, so all unmatched items share header id
			// -1.
			return mHeaders.indexOf(headerForThisItem);
		
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {

			convertView = mInflater.inflate(mHeaderResId, parent, false);
			holder = new HeaderViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.headerText);
			// params holds the layout params of the most recently inflated header text, and later
			// margin changes apply to that object only.
			params = (LinearLayout.LayoutParams) holder.textView.getLayoutParams();
			holder.textView.setTypeface(headerFont);
			convertView.setTag(holder);

		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// The first header bound keeps its margins; every later bind sets a 30-pixel top margin on
		// params.
		if (headerShown == 0) {
			headerShown = 1;
		} else {
			params.setMargins(0, 30, 0, 0);
		}

		GalleryItem item = getItem(position);
		String headerForThisItem = item.formattedDate;
		// Every space becomes a period and a space, so "A B" is shown as "A. B".
		String displayDate=headerForThisItem.replace(" ", ". ");
		
		holder.textView.setText(displayDate);
		return convertView;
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
			convertView = mInflater.inflate(mItemResId, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageview_thumbnail);
			holder.frame = (FrameLayout) convertView
					.findViewById(R.id.frame_playButton);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		// Frame visibility is set on every bind, so a recycled cell does not keep its earlier
		// state.
		if (!isVideo) {
			holder.frame.setVisibility(View.GONE);
		} else if (isVideo) {
			holder.frame.setVisibility(View.VISIBLE);
		}

		holder.position = position;
		GalleryItem item = getItem(position);
		// Tagging the image view with its holder lets code that has only the view read the
		// position it currently shows.
		holder.imageView.setTag(holder);

		Log.e("item id", "::" + item.id);
		loadBitmap(position, item.id, holder.imageView, isVideo);
		return convertView;
	}

	/**
	 * Clears the recycled view first, then adds a new request; repeated binds of one position each
	 * add a request.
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
		public FrameLayout frame;
	}

}
