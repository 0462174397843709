/*
 * Runs one media store query in doInBackground, narrowed by type and parameter, and builds a
 * GalleryItem per row. onPostExecute then swaps the results into the caller's list on the main
 * thread and signals the handler. The static videoPath list is rewritten on every completed load,
 * so it reflects whichever loader finished last.
 */
package com.pelratia.gallery.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;

import com.pelratia.gallery.data.GalleryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the pictures (or videos) of the media store, newest first, off the main thread; then
 * replaces the caller's list with them and sends an empty message to the caller's handler.
 * Load types: 0 all, 1 the newest item of each folder, 2 one folder (bucket id), 3 one day
 * (yyyy-MM-dd).
 */
public class GalleryImagesLoader extends AsyncTask<Void, Void, List<GalleryItem>> {
	/** File paths of the items of the last load, in list order. */
	public static List<String> videoPath = new ArrayList<String>();

	final Context context;
	/**
	 * The caller's list. It is filled in place, so adapters already holding it see the new items.
	 */
	final List<GalleryItem> images;
	final Handler handler;
	final int type;
	/**
	 * Bucket id for type 2, a yyyy-MM-dd day for type 3, and unused otherwise.
	 */
	final String parameter;
	final boolean isVideo;

	/**
	 * Loads pictures.
	 */
	public GalleryImagesLoader(Context context, List<GalleryItem> images, Handler handler, int type, String parameter) {
		this(context, images, handler, type, parameter, false);
	}

	public GalleryImagesLoader(Context context, List<GalleryItem> images, Handler handler, int type, String parameter, boolean isVideo) {
		this.context = context;
		this.images = images;
		this.handler = handler;
		this.type = type;
		this.parameter = parameter;
		this.isVideo = isVideo;
	}

	@Override
	protected List<GalleryItem> doInBackground(Void... params) {
		List<GalleryItem> items = new ArrayList<GalleryItem>();
		Uri uri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_ID,
				MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.ORIENTATION};
		String selection = null;
		String[] args = null;
		// This one format both parses the type 3 day and writes item.date, so queries and items
		// agree on format and time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			if (type == 2) {
				selection = MediaStore.MediaColumns.BUCKET_ID + " = ?";
				args = new String[]{parameter};
			} else if (type == 3) {
				// The range runs from local midnight of the day to the next local midnight,
				// exclusive. Adding a calendar day also handles month ends.
				Calendar day = Calendar.getInstance();
				day.setTime(df.parse(parameter));
				long start = day.getTimeInMillis();
				day.add(Calendar.DAY_OF_MONTH, 1);
				selection = MediaStore.MediaColumns.DATE_TAKEN + " >= ? AND " + MediaStore.MediaColumns.DATE_TAKEN + " < ?";
				args = new String[]{String.valueOf(start), String.valueOf(day.getTimeInMillis())};
			}
			// Newest first. This order is why type 1 keeps the newest item of each folder.
			Cursor cursor = context.getContentResolver().query(uri, columns, selection, args, MediaStore.MediaColumns.DATE_TAKEN + " DESC");
			SimpleDateFormat formatted = new SimpleDateFormat("yyyy MM dd");
			Set<String> folders = new HashSet<String>();
			Calendar taken = Calendar.getInstance();
			// Any exception, such as an unparsable day, is printed, and the items collected so far
			// are returned.
			while (cursor.moveToNext()) {
				GalleryItem item = new GalleryItem();
				item.id = cursor.getLong(0);
				item.path = cursor.getString(1);
				item.bucketID = cursor.getString(2);
				item.bucketDisplayName = cursor.getString(3);
				taken.setTimeInMillis(cursor.getLong(4));
				item.rotation = cursor.getInt(5);
				item.date = df.format(taken.getTime());
				item.formattedDate = formatted.format(taken.getTime());
				item.year = taken.get(Calendar.YEAR);
				// Calendar months start at 0, so 1 is added to get 1 to 12, as the month view's
				// header ids need.
				item.month = taken.get(Calendar.MONTH) + 1;
				item.day = taken.get(Calendar.DAY_OF_MONTH);
				// Set.add returns false for a folder already seen, so type 1 keeps only each
				// folder's first row, which is its newest.
				if (type != 1 || folders.add(item.bucketID)) {
					items.add(item);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<GalleryItem> items) {
		// Runs on the main thread, so the list changes before the handler is told.
		images.clear();
		images.addAll(items);
		// Filled for pictures as well as videos, with indexes matching the item list.
		videoPath.clear();
		for (GalleryItem item : items) {
			videoPath.add(item.path);
		}
		// Sends message what 0. The handler gets no data; it reads the refilled list.
		handler.sendEmptyMessage(0);
	}
}
