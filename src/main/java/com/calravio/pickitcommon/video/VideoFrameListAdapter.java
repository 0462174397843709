/*
 * Builds thumbnail cells for frames of one video, given as times in whole seconds. Each cell is
 * sized from the screen. getView converts the row's time to microseconds, and loadBitmap queues a
 * separate request with that time, the image view and the path for a background loader. The image
 * is cleared here and set later by whatever consumes the queue.
 */
package com.calravio.pickitcommon.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;

import java.util.ArrayList;
import java.util.Queue;

public class VideoFrameListAdapter extends BaseAdapter {

	Context context;
	int heightContentView;
	int widthContentView;
	int flag;
	Queue<BitmapViewHolder> loadQueue;

	/** The frame list. */
	ArrayList<String> framelist;

	/** The retriever. */
	static MediaMetadataRetriever retriever;

	/** The frame. */
	static Bitmap frame;

	/** The video path. */
	static String videoPath;

	private LayoutInflater mInflater;

	/** The frame shot. */
	Bitmap frameShot;

	/**
	 * Instantiates a new video frame list adapter.
	 *
	 * @param context
	 *            the context
	 * @param frameTimes
	 *            the frame times, in whole seconds
	 * @param path
	 *            the path
	 */
	public VideoFrameListAdapter(Context context, ArrayList<String> frameTimes,
			String path, Queue<BitmapViewHolder> loadQueue, int flag) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);;
		framelist = frameTimes;
		// videoPath is static, so this line replaces the path for every adapter instance in the
		// process.
		videoPath = path;
		this.flag = flag;
		this.loadQueue = loadQueue;

		// The context must be an Activity, because the next line casts it to one to read the
		// display size in pixels.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		widthContentView = displaymetrics.widthPixels;
		heightContentView = displaymetrics.heightPixels;
	}

	@Override
	public int getCount() {
		return framelist.size();
	}

	@Override
	public Object getItem(int position) {
		return framelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_image_item_scroll, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.videoIconImageView = (ImageView) convertView.findViewById(R.id.video_icon);
			holder.selectView = (ImageView) convertView.findViewById(R.id.imageview_overlay);
			holder.videoIconImageView.setVisibility(View.VISIBLE);
			// Sizing happens only when a view is first inflated; recycled views keep that size.
			// For example, on a 1080 by 1920 display a cell is 270 wide and 320 high.
			convertView.getLayoutParams().height =heightContentView/6;
			convertView.getLayoutParams().width = widthContentView/4;
			
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();

		}
		holder.position = position;
		holder.imageView.setTag(holder);
		// frame time in seconds, converted to microseconds
		Long frameTime = Long.parseLong(framelist.get(position));
		// For example, the entry "3" becomes 3,000,000. Text that is not a whole number makes
		// parseLong throw NumberFormatException.
		frameTime = frameTime * 1000000L;
		Log.e("Temp is", "::" + frameTime);
		loadBitmap(position, frameTime, holder.imageView, videoPath, flag);

		return convertView;
	}

	/**
	 * Load bitmap.
	 *
	 * @param position
	 *            the position
	 * @param id
	 *            the frame time
	 * @param imageView
	 *            the image view
	 * @param videoPath
	 *            the video path
	 * @param flag
	 *            the flag
	 */
	void loadBitmap(int position, long id, ImageView imageView, String videoPath,
			int flag) {
		// Clearing the image first stops a recycled view from showing its previous frame until the
		// loader sets the new one.
		imageView.setImageBitmap(null);

			// A new holder is made for each call, so each queued request keeps its own time and
			// position even after the view is reused. The flag argument is not stored.
			BitmapViewHolder item = new BitmapViewHolder();
			item.id = id;
			item.imageView = imageView;
			item.position = position;
			item.videoPath = videoPath;
			loadQueue.add(item);
	}

	class ViewHolder {
		ImageView imageView;
		int position;
		RelativeLayout progressbar_filters;
	}

}
