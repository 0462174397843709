/*
 * Holds gallery rows, each flagged as a header with text or carrying a list of ImageEntry values;
 * populateListItems replaces the held rows with the given ones.
 */
package com.calravio.pickitcommon.gallery.data;

import java.util.ArrayList;
import java.util.List;

public class GalleryItemsData {

	List<RowItem> rowItems = new ArrayList<RowItem>();
	
	public void populateListItems(List<RowItem> itemList)
	{
		rowItems.clear();
		rowItems.addAll(itemList);
	}
	
	public static class RowItem {
		public boolean isHeader;
		public String headerText;
		public List<ImageEntry> imagesArray = new ArrayList<ImageEntry>();
	}

}
