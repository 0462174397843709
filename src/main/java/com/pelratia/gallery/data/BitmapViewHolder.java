package com.pelratia.gallery.data;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Views of one grid cell, and a thumbnail request (id, position, video) for the queue loaders.
 */
public class BitmapViewHolder {
	public long id;
	/**
	 * Position the request was queued for; the holder's own copy changes when the cell is reused.
	 */
	public int position;
	public boolean isVideo;
	public String videoPath;
	public ImageView imageView;
	public ImageView selectView;
	public ImageView videoIconImageView;
	public RelativeLayout relativelayout;
	public FrameLayout frame;
}
