/*
 * Image search tab. Tapping the search button starts a background task. It sends the typed words,
 * URL-encoded, to SEARCH_URL and reads each item's "link" from the JSON answer. The list of links
 * then replaces the grid's list on the main thread. Each grid cell loads its link directly through
 * an ImageLoader. Tapping a cell stores its link in selectedLink before telling the select
 * handler.
 */
package com.calravio.pickitcommon.phonecase;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.lazylist.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Image search tab: the words typed are sent to SEARCH_URL, which answers
 * {"items":[{"link":"http://..."}]}; a tapped result's address goes in selectedLink and the select
 * handler gets MESSAGE_IMAGE_SELECTED_SEARCH.
 */
public class SearchFragment extends Fragment {

    /**
     * Public and static, so one value serves every instance and can be changed before a search.
     */
    public static String SEARCH_URL = "http://203.0.113.86:8080/ImageSearch/search?q=";

    /**
     * Read by the handler's owner once MESSAGE_IMAGE_SELECTED_SEARCH arrives.
     */
    public String selectedLink;
    Handler selectHandler;
    EditText searchText;
    /**
     * The adapter wraps this same list, so changing it and calling notifyDataSetChanged refreshes
     * the grid.
     */
    ArrayList<String> links = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    ImageLoader imageLoader;

    public void setSelectHandler(Handler handler) {
        // Must be set before a cell is tapped, as the click listener sends to it without a check.
        selectHandler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phonecase_search, container, false);
        searchText = (EditText) v.findViewById(R.id.edittext_phonecase_search);
        imageLoader = new ImageLoader(getContext());
        adapter = new ArrayAdapter<String>(getContext(), R.layout.item_phonecase_grid, links) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_phonecase_grid, parent, false);
                }
                // Each cell's root view is an ImageView loaded straight from the result's address.
                imageLoader.DisplayImage(getItem(position), (ImageView) convertView);
                return convertView;
            }
        };
        GridView grid = (GridView) v.findViewById(R.id.gridview_phonecase_search);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedLink = links.get(position);
                selectHandler.sendEmptyMessage(PhonecaseImageSelect.MESSAGE_IMAGE_SELECTED_SEARCH);
            }
        });
        v.findViewById(R.id.btn_phonecase_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new task; every finished task replaces the whole list with its
                // own results.
                new Search().execute(searchText.getText().toString());
            }
        });
        return v;
    }

    private class Search extends AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... words) {
            // On any failure the links read so far are returned, so a bad item ends the list there
            // and a failed request gives an empty grid.
            ArrayList<String> found = new ArrayList<String>();
            try {
                // The words are encoded as UTF-8 so spaces and other characters survive in the
                // query string.
                String jsonStr = new String(Utils.getDataFromUrl(SEARCH_URL + URLEncoder.encode(words[0], "UTF-8")));
                JSONArray items = new JSONObject(jsonStr).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    found.add(items.getJSONObject(i).getString("link"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return found;
        }

        @Override
        protected void onPostExecute(ArrayList<String> found) {
            // Runs on the main thread, the same thread that reads the list while drawing the grid.
            links.clear();
            links.addAll(found);
            adapter.notifyDataSetChanged();
        }
    }
}
