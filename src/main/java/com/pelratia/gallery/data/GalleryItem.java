package com.pelratia.gallery.data;

import android.graphics.Bitmap;

/**
 * One picture or video of the media store, or one day cell of the month view (id -1 when the day
 * has none).
 */
public class GalleryItem {
	/**
	 * -1 for a month-view day without a picture.
	 */
	public long id;
	public String bucketID;
	public String bucketDisplayName;
	/** Day taken as yyyy-MM-dd; the date headers group by it. */
	public String date;
	/** Day taken as yyyy MM dd, shown in headers. */
	public String formattedDate;
	public int year;
	/**
	 * 1 to 12; the loader adds 1 to the Calendar month.
	 */
	public int month;
	public int day;
	public boolean disabled;
	public Bitmap bitmap;
	/**
	 * ORIENTATION from the media store, in degrees, applied as the view's rotation.
	 */
	public int rotation;
	public boolean selected;
	/**
	 * Volatile because it is read and written from different threads.
	 */
	public volatile boolean loading;
	public boolean isSquareImage;
	public String filename;
	public String path;

	@Override
	public String toString() {
		return date;
	}
}
