/*
 * Adapter for a sticky-header grid. Consecutive cells with the same year and month share one
 * header, whose text comes from the headers map. Cells do no loading themselves. Each cell for a
 * day with a picture adds a request to the shared loadQueue, which other code drains to set the
 * thumbnail.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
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

import java.util.HashMap;
import java.util.List;
import java.util.Queue;

/**
 * Calendar grid of day cells under one header per month (header id yyyyMM); a day with a picture
 * shows its thumbnail, days of the neighbouring months are dimmed.
 */
public class MonthViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private List<GalleryItem> mItems;
	/**
	 * Keyed by the same year*100+month number that getHeaderId returns.
	 */
	private HashMap<Integer, String> mHeaders;
	private int mHeaderResId;
	private int mItemResId;
	Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater mInflater;
	/**
	 * Copied into each queued request, so the loader can tell videos from pictures.
	 */
	boolean isVideo;

	public MonthViewAdapter(Context context, List<GalleryItem> items, HashMap<Integer, String> headers,
			int headerResId, int itemResId, Queue<BitmapViewHolder> loadQueue, boolean isVideo) {
		mItems = items;
		mHeaders = headers;
		mHeaderResId = headerResId;
		mItemResId = itemResId;
		this.loadQueue = loadQueue;
		this.isVideo = isVideo;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Some cells can be disabled, so the grid must ask isEnabled for each position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).disabled;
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
	public long getHeaderId(int position) {
		GalleryItem item = getItem(position);
		// With month 1 to 12, year*100+month is unique for each month and rises with the date.
		return item.year * 100 + item.month;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mHeaderResId, parent, false);
		}
		// The map key is an Integer, hence the cast. A month with no entry shows an empty header.
		// Spaces become ". ", so "Y M" reads "Y. M".
		String header = mHeaders.get((int) getHeaderId(position));
		((TextView) convertView.findViewById(R.id.headerText)).setText(header == null ? "" : header.replace(" ", ". "));
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mItemResId, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		holder.position = position;
		GalleryItem item = getItem(position);
		// The image view's tag is the recycled holder, carrying the current position. The queued
		// request keeps the position it was made for.
		holder.imageView.setTag(holder);
		((TextView) convertView.findViewById(R.id.text_item)).setText(String.valueOf(item.day));
		// Disabled days, from the neighbouring months, are drawn at 30% opacity but still show
		// their number.
		convertView.setAlpha(item.disabled ? 0.3f : 1f);

		// Clears the thumbnail a recycled cell may still hold until its new load arrives.
		holder.imageView.setImageBitmap(null);
		// An id of -1 marks a day with no picture, so nothing is queued for it.
		if (item.id != -1) {
			// A fresh request object is used so that later reuse of the holder does not change
			// requests already queued.
			BitmapViewHolder request = new BitmapViewHolder();
			request.id = item.id;
			request.imageView = holder.imageView;
			request.position = position;
			request.isVideo = isVideo;
			loadQueue.add(request);
		}
		return convertView;
	}
}
