/*
 * Lists a user's Picasa albums and then one album's photos from the Picasa web data feed, showing
 * them in a grid, a horizontal strip and a full-size pager that all read one shared item list.
 * startSearch picks the album feed, or a pending album URL, and runs a background task that
 * fetches it with the OAuth token and parses the XML entries. On the UI thread the task swaps the
 * entries into the shared list and notifies all three adapters. Clicking an album queues its photo
 * feed and reloads; clicking a photo swaps the grid for the strip and pager and asks the listener
 * to show the print button.
 */
package com.calravio.pickitcommon.connect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.helpers.SquareImageView;
import com.loopj.android.image.WebImage;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickitcommon.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PicasaGridFragment extends Fragment 
	implements AdapterView.OnItemClickListener{
	
	/**
	 * All three adapters are built over the same items list, so one clear-and-add in onPostExecute
	 * refreshes the grid, the strip and the pager together.
	 */
	GridView gridView;
	PicasaItemAdapter gridAdapter;

	HorizontalListView listView;
	PicasaItemAdapter listAdapter;

	ViewPager pager;
	PicasaItemPreviewAdapter pagerAdapter;
	
	RelativeLayout progressBar = null;
	
	ArrayList<PicasaItem> items = new ArrayList<PicasaItem>();
	
	/**
	 * True while the grid is shown and false once showPager runs; showingAlbumList is true while
	 * the top-level album feed is being loaded.
	 */
	public boolean showingAlbum = true;
	public boolean showingAlbumList = false;
	/**
	 * Album photo feed URL set by onItemClick; startSearch loads it and then clears it, so the
	 * next plain call loads the album list again.
	 */
	String nextPageUrl = null;
	int lastErrorCode = 0;
	String lastErrorMessage = "";
	/**
	 * Pager position to reopen after a load; -1 means none, and onPostExecute ignores values past
	 * the end of the new list.
	 */
	int lastSelectedItem = -1;
	
	String accessToken;
	/**
	 * The user's album feed; an album's photo feed is under it at /albumid/{id}.
	 */
	public static String FEED_URL = "https://picasaweb.google.com/data/feed/api/user/default";
	IPicasaItemSelectedListener picasaItemSelectedListener;
	
	/**
	 * The system re-creates a fragment from saved state through this empty constructor, without
	 * the token and listener; PicasaActivity lists the albums again in a new fragment.
	 */
	public PicasaGridFragment(){
		super();
	}

	/**
	 * Takes the token and listener as constructor arguments instead of a Bundle, so a fragment
	 * recreated by the system through the empty constructor does not have them.
	 */
	public PicasaGridFragment(String accessToken, IPicasaItemSelectedListener listener){
		super();
		this.accessToken = accessToken;
		picasaItemSelectedListener = listener;
	}
	
	public void setLastSelectedItem(int item){
		lastSelectedItem = item;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_picasa, container, false);
		progressBar = (RelativeLayout) v.findViewById(R.id.progress_preview);
		if(items!=null){
			gridAdapter = new PicasaItemAdapter (getActivity(), items, R.layout.item_search_result);
			gridView = (GridView) v.findViewById(R.id.gridview_picasa);
			gridView.setAdapter(gridAdapter); 
			gridView.setOnItemClickListener(this);

			listAdapter = new PicasaItemAdapter (getActivity(), items, R.layout.item_search_result_list);
			listView = (HorizontalListView) v.findViewById(R.id.picasa_scroll_images);
			listView.setAdapter(listAdapter);
			listView.setDrawingCacheEnabled(false);
			listView.setOnItemClickListener(this);

			pagerAdapter = new PicasaItemPreviewAdapter (getActivity(), items);
			pager = (ViewPager) v.findViewById(R.id.pager_picasa_preview);
			pager.setAdapter(pagerAdapter);
		
			// The print-area views, the switch icon, the strip and the pager all start hidden, so
			// only the grid shows until a photo is picked.
			landscapePrintArea = (SquareImageView) v.findViewById(R.id.imageview_area_landscape);
			portraitPrintArea = (SquareImageView) v.findViewById(R.id.imageview_area_portrait);
			squarePrintArea = (SquareImageView) v.findViewById(R.id.imageview_area_square);
			imageViewSwitchArea = (ImageView) v.findViewById(R.id.imageview_picasa_switcharea);
			landscapePrintArea.setVisibility(View.GONE);
			portraitPrintArea.setVisibility(View.GONE);
			squarePrintArea.setVisibility(View.GONE);
			imageViewSwitchArea.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			pager.setVisibility(View.GONE);
		}
		// Runs on every view creation, so a recreated view loads the feed again.
		startSearch();
		return v;
	}
	/**
	 * progressBar is null until onCreateView runs; the NullPointerException that would cause is
	 * caught below and no task starts.
	 */
	void startSearch(){	
		try {
			String url;
			if(nextPageUrl!=null){
				url = nextPageUrl;
				progressBar.setVisibility(View.VISIBLE);
				showingAlbumList = false;
			}else{
				url = FEED_URL;
				progressBar.setVisibility(View.VISIBLE);
				showingAlbumList = true;
			}
			GetRecentPhotosTask task = new GetRecentPhotosTask(getActivity()); 
			task.execute(url);
			nextPageUrl=null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private class GetRecentPhotosTask extends AsyncTask<String, Void, Integer> {
		Context context;
		int startResultSize = 0;
		/**
		 * The feed's entries, filled off the UI thread; they replace items on the UI thread.
		 */
		ArrayList<PicasaItem> loaded = new ArrayList<PicasaItem>();
		public GetRecentPhotosTask(Context context) {
			this.context = context;
		}
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// items is only read here; the adapters' list changes in onPostExecute.
				startResultSize = items.size();
				Log.v("test", "GEtting url: " + params[0]);
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Asks for version 2 of the data feed and sends the access token as an OAuth
				// Authorization header.
				conn.setRequestProperty("GData-Version", "2");
				conn.setRequestProperty("Authorization", "OAuth " + accessToken);
				
				Log.v("test", "Response from picasa: " + conn.getResponseCode() + " (" + conn.getResponseMessage() + ")");
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(conn.getInputStream());
				// Entries go into loaded rather than items, so the list the adapters read does not
				// change on the background thread.
				if(parseResponse(doc, loaded)){
					return 0;
				}
			} catch (Exception ex) {
			}
			return 1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			if(result==0){
				items.clear();
				items.addAll(loaded);
				gridAdapter.notifyDataSetChanged();
				listAdapter.notifyDataSetChanged();
				pagerAdapter.notifyDataSetChanged();
				// For example, lastSelectedItem 3 with five loaded items reopens page 3; with only
				// two items the pager stays hidden.
				if(lastSelectedItem>-1 && lastSelectedItem < items.size()){
					showPager(lastSelectedItem);
				}
				// A pending album URL, if any, starts the next load right away.
				if(nextPageUrl!=null) 
					startSearch();
			}else{
				// On failure the shared list is left as it was, so the previous items stay on
				// screen.
				if(lastErrorCode != 200){
					Log.d("test", "Picasa error: "+lastErrorMessage);
					if(picasaItemSelectedListener != null){
						picasaItemSelectedListener.accessTokenError();
					}
				}
			}
			
			// The progress overlay is hidden on both the success and the failure path.
			progressBar.setVisibility(View.GONE);
				
		}
	}
	ImageView imageViewSwitchArea;
	SquareImageView landscapePrintArea;
	SquareImageView portraitPrintArea;
	SquareImageView squarePrintArea;		
	/**
	 * Cycles 0, 1, 2: a call at 2 increments to 3, which resets to 0.
	 */
	public int printAreaMode = 0;
	public void switchPrintArea(View v){
		printAreaMode++;
		if(printAreaMode>2) printAreaMode = 0;
		showPrintArea();
	}
	void showPrintArea(){
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An album's id is the last segment of its entry id as cut by parseResponse, so the URL
		// becomes FEED_URL/albumid/{id}?imgmax=1600.
		if(items.get(position).isAlbum){
			nextPageUrl = FEED_URL + "/albumid/"+
					items.get(position).id + "?imgmax=1600";
			startSearch();
		}else{
			showPager(position);
		}
	}
	/**
	 * The grid is disabled as well as hidden so it takes no clicks while the pager shows.
	 */
	void showPager(int position){
		showingAlbum = false;
		pager.setCurrentItem(position);
		gridView.setEnabled(false);
		gridView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		pager.setVisibility(View.VISIBLE);
		showPrintArea();
		if(picasaItemSelectedListener!=null) picasaItemSelectedListener.showPrintButton(true);
	}
	void showGrid(){
		showingAlbum = true;
		gridView.setEnabled(true);
		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		pager.setVisibility(View.GONE);
		landscapePrintArea.setVisibility(View.GONE);
		portraitPrintArea.setVisibility(View.GONE);
		imageViewSwitchArea.setVisibility(View.GONE);
		if(picasaItemSelectedListener!=null) picasaItemSelectedListener.showPrintButton(false);
	}
	
	/**
	 * The selection is the pager's current page, which indexes the shared items list.
	 */
	public int getSelectedItem(){
		return pager.getCurrentItem();
	}
	
	/**
	 * Any Exception or Error thrown while fetching the bitmap is printed, and null is returned.
	 */
	public Bitmap getSelectedBitmap(){
		int i = pager.getCurrentItem();
		PicasaItem result=items.get(i);
		WebImage webImage = new WebImage(result.url);
		Bitmap bmp = null;
		try {
			bmp = webImage.getBitmap(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error er){
			er.printStackTrace();
		}
		return bmp;
	}
	/**
	 * Throws IndexOutOfBoundsException when the list is empty, since the pager then reports
	 * position 0.
	 */
	public PicasaItem getSelectedPicasaItem(){
		int i = pager.getCurrentItem();
		return items.get(i);
	}
	
	/**
	 * Callbacks to the host: accessTokenError follows a failed load, and showPrintButton follows
	 * every switch between the grid and the pager.
	 */
	public interface IPicasaItemSelectedListener{
		void picasaItemSelected(int position);
		void accessTokenError();
		void showPrintButton(boolean show);
	}
	
	/**
	 * Replaces the whole of the given list with the feed's entries. It returns false on the first
	 * entry missing a required element, and the list then keeps only the entries before it.
	 */
	boolean parseResponse(Document doc, ArrayList<PicasaItem> items){
		try{
			// getElementsByTagName matches descendants at any depth, so every entry element in the
			// feed is read in document order.
			NodeList nList = doc.getDocumentElement().getElementsByTagName("entry");
			items.clear();
			for(int i=0;i<nList.getLength();i++){
				PicasaItem item = new PicasaItem();
				Element entry = (Element) nList.item(i);
				Element title = (Element)entry.getElementsByTagName("title").item(0);
				Element id = (Element)entry.getElementsByTagName("id").item(0);
				Element timestamp = (Element)entry.getElementsByTagName("published").item(0);
				Element description = (Element)entry.getElementsByTagName("summary").item(0);
				// The factory is left at its default of not being namespace-aware, so media:group
				// and the media tags are matched by their prefixed names as written.
				Element mediaGroup = (Element)entry.getElementsByTagName("media:group").item(0);
				Element mediaThumbnail = (Element)mediaGroup.getElementsByTagName("media:thumbnail").item(0);
				Element mediaContent = (Element)mediaGroup.getElementsByTagName("media:content").item(0);
				item.id = id.getChildNodes().item(0).getNodeValue();
				Log.v("test", "Item ID:" + item.id);
				// An id containing "photoid" marks a photo; any other id marks an album.
				if(item.id.contains("photoid")){
					item.isAlbum=false;
				}else{
					item.isAlbum=true;
				}
				// Keeps the text after the last slash, for example ".../albumid/123" becomes
				// "123".
				item.id = item.id.substring(item.id.lastIndexOf("/")+1,item.id.length());
				item.time = timestamp.getChildNodes().item(0).getNodeValue();
				
				// A missing or empty summary gives an empty caption instead of failing the whole
				// entry.
				try{
					item.caption = description.getChildNodes().item(0).getNodeValue();
				}catch(Exception e){
					item.caption = "";
				}
				item.name = title.getChildNodes().item(0).getNodeValue();
				// getAttribute returns an empty string when the attribute is absent, so thumbUrl
				// and url are never null here.
				item.thumbUrl = mediaThumbnail.getAttribute("url");
				item.url = mediaContent.getAttribute("url");
				Log.v("test", "Title: "+item.name+", albumid: " + item.id+   ", thumbnail: "+item.thumbUrl + 
						", time: " + item.time +", caption: " + item.caption + ", url: " + item.url);
				items.add(item);
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
}
