package com.pelratia.gallery;

import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

/**
 * Implemented by the activity hosting a gallery fragment, which reports taps and loading to it.
 */
public interface GalleryFragmentInterface {
	void onItemClick(GalleryItem item);

	void onFolderClick(GalleryItem item);

	void onDayClick(GalleryItem item);

	/**
	 * Takes a list of items rather than a single item.
	 */
	void onItemSelectionChanged(List<GalleryItem> items);

	void onVideostart(GalleryItem item);

	void onItemsLoaded();
}
