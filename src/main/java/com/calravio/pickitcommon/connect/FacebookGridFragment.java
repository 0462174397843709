/*
 * Shows a list of FacebookItems as a grid or, for photos, as a full-size pager with a horizontal
 * thumbnail strip, and reports choices to its host through IFacebookItemSelectedListener. Tapping
 * an album passes its position to the host, which loads the photos. Tapping a photo in the grid or
 * the strip switches to pager mode at that position and asks the host to show apply. showingAlbum
 * records which mode is visible and showGrid switches back. The grid, strip and pager adapters all
 * share one items list, so a position means the same photo in each.
 */
package com.calravio.pickitcommon.connect;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.loopj.android.image.WebImage;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickitcommon.R;

import java.util.ArrayList;

public class FacebookGridFragment extends Fragment implements OnItemClickListener {

	FacebookItemAdapter gridAdapter;
	GridView gridView;
	
	FacebookItemAdapter listAdapter;
	HorizontalListView listView;
	
	ViewPager pager;
	FacebookItemPreviewAdapter pagerAdapter;
		
	/**
	 * True while the grid is showing. The host reads it on back press to decide whether to call
	 * showGrid or pop the fragment.
	 */
	public boolean showingAlbum = true;

	ArrayList<FacebookAlbums.FacebookItem> items;
	IFacebookItemSelectedListener facebookItemSelectedListener;
	
	/**
	 * Leaves items null, so onCreateView inflates the layout without wiring any adapter.
	 */
	public FacebookGridFragment() {
		
	}
	
	public FacebookGridFragment(ArrayList<FacebookAlbums.FacebookItem> items, IFacebookItemSelectedListener facebookItemSelectedListener) {
		this.items = items;
		this.facebookItemSelectedListener = facebookItemSelectedListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_facebook, container, false);
		
		// Without items, none of the views gets an adapter or a click listener.
		if (items != null) {
			gridAdapter = new FacebookItemAdapter(getActivity(), items, R.layout.item_search_result);
			gridView = (GridView) v.findViewById(R.id.gridview_facebook);
		    gridView.setAdapter(gridAdapter);
		    gridView.setOnItemClickListener(this);
		    
		    listAdapter = new FacebookItemAdapter(getActivity(), items, R.layout.item_search_result_list);
		    listView = (HorizontalListView)v.findViewById(R.id.facebook_scroll_images);
		    listView.setAdapter(listAdapter);
		    listView.setDrawingCacheEnabled(false);
		    listView.setOnItemClickListener(this);
		    
		    pagerAdapter = new FacebookItemPreviewAdapter(getActivity(), items);
			pager = (ViewPager)v.findViewById(R.id.pager_facebook_preview);
			pager.setAdapter(pagerAdapter);
				    
		    listView.setVisibility(View.GONE);
		    pager.setVisibility(View.GONE);
		}
	    
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Both the grid and the strip send clicks here. Album items go to the host; photo items
		// open the pager.
		if (items.get(position).isAlbum) {
			if (facebookItemSelectedListener != null) {
				facebookItemSelectedListener.facebookItemSelected(position);
			}
		} else {
			showingAlbum = false;
			// The pager uses the same list, so the tapped position opens the same photo at full
			// size.
			pager.setCurrentItem(position);
			
			gridView.setEnabled(false);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
			
			if (facebookItemSelectedListener != null) {
				facebookItemSelectedListener.showPrintButton(true);
			}
		}
	}
	
	void showGrid() {
		showingAlbum = true;
		gridView.setEnabled(true);
		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		pager.setVisibility(View.GONE);
	}
	
	/**
	 * Loads the full image for the pager's current page synchronously, so it must run off the main
	 * thread, as the activity's apply action does. Any Exception or Error during the load, such as
	 * running out of memory, makes it return null.
	 */
	public Bitmap getSelectedBitmap() {
		int position = pager.getCurrentItem();
		FacebookAlbums.FacebookItem result = items.get(position);
		
		WebImage webImage = new WebImage(result.url);
		Bitmap bmp = null; 
		try {
			bmp = webImage.getBitmap(getActivity());
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * Implemented by the hosting activity. It receives album choices and switches the apply button
	 * on or off.
	 */
	public interface IFacebookItemSelectedListener {
		void facebookItemSelected(int position);
		void showPrintButton(boolean show);
	}
}
