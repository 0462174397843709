/*
 * Lets the user pick a case design for the phone chosen in Phonecase. On view creation it shows
 * that phone's clear case image and starts GetCategoryList, which fills the horizontal category
 * list from a static cache or the server. Tapping a category marks it selected and starts
 * GetImageList, which loads that category's designs into the grid and hides the phone name and
 * clear case view. Tapping a design stores its image value in the static casePath and, if
 * setHandler was called first, sends MESSAGE_IMAGE_SELECTED to that handler.
 */
package com.calravio.pickitcommon.phonecase;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.lazylist.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageSelectFragment extends Fragment implements View.OnClickListener{

    View flowersView, patternsView, kidsView, travelView, paintingView, petView, leatherView, textureView, illustrateView, foodView;
    GridView itemGrid;
    ImageLoader imageLoader;
    TextView phoneName;
    ImageView phonecaseClearView;
    /**
     * Both lists are static and shared by every instance; categories stays filled after the first
     * successful load, so later instances skip the server request.
     */
    static ArrayList<PhonecaseImage> images = new ArrayList<PhonecaseImage>();
    static ArrayList<Category> categories = new ArrayList<Category>();
    PhonecaseGridAdapter phonecaseGridAdapter;
    HorizontalListView categoryListView;
    CategoryListAdapter categoryListAdapter;
    /**
     * Static so that the handler's receiver can read the last tapped design without a reference to
     * this fragment.
     */
    public static String casePath;
    /**
     * May stay null; a design tap then only updates casePath.
     */
    Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phonecase_imageselect, container, false);
        flowersView = v.findViewById(R.id.phonecase_flower);
        patternsView = v.findViewById(R.id.phonecase_patterns);
        kidsView = v.findViewById(R.id.phonecase_kids);
        travelView = v.findViewById(R.id.phonecase_travel);
        paintingView = v.findViewById(R.id.phonecase_painting);
        petView = v.findViewById(R.id.phonecase_pet);
        leatherView = v.findViewById(R.id.phonecase_leather);
        textureView = v.findViewById(R.id.phonecase_texture);
        illustrateView = v.findViewById(R.id.phonecase_illustrate);
        foodView = v.findViewById(R.id.phonecase_food);

        flowersView.setOnClickListener(this);
        patternsView.setOnClickListener(this);
        kidsView.setOnClickListener(this);
        travelView.setOnClickListener(this);
        paintingView.setOnClickListener(this);
        petView.setOnClickListener(this);
        leatherView.setOnClickListener(this);
        textureView.setOnClickListener(this);
        illustrateView.setOnClickListener(this);
        foodView.setOnClickListener(this);

        imageLoader = new ImageLoader(getContext());
        imageLoader.doImageResize = false;

        phoneName = (TextView)v.findViewById(R.id.textview_phoncase_name);
        phonecaseClearView = (ImageView)v.findViewById(R.id.imageview_phonecase_clearcase);

        // Builds the image request from the total image value that Phonecase.setSelected stored
        // for the chosen phone.
        String clearCaseImage = Phonecase.GET_IMAGE_URL + Phonecase.phoneCaseTotalImage;
        imageLoader.DisplayImage(clearCaseImage, phonecaseClearView);

        itemGrid = (GridView)v.findViewById(R.id.gridview_phonecase);
        // Stays hidden until GetImageList's onPostExecute gives it an adapter and shows it.
        itemGrid.setVisibility(View.INVISIBLE);
        itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Records the chosen image before messaging the handler, so the receiver of
                // MESSAGE_IMAGE_SELECTED can read casePath.
                casePath = phonecaseGridAdapter.getItem(position).image;
                Log.d("test", "Selected case: " + casePath);
                if(handler != null){
                    handler.sendEmptyMessage(PhonecaseImageSelect.MESSAGE_IMAGE_SELECTED);
                }
            }
        });

        categoryListView = (HorizontalListView)v.findViewById(R.id.phonecase_category_list);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                Log.d("test", "Selected item: " + position);
                // The category adapter exists only after GetCategoryList finishes; the selected
                // position must be set before GetImageList starts, because its background step
                // reads that position to choose the category.
                if (categoryListAdapter != null) {
                    categoryListAdapter.setSelectedPosition(position);
                    categoryListAdapter.notifyDataSetChanged();
                    (new GetImageList()).execute();
                }
            }
        });

        (new GetCategoryList()).execute();

        return v;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Fetches the category list on a background thread and then builds the category adapter on the
     * UI thread.
     */
    private class GetCategoryList extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Categories are cached across fragment instances
                if(categories.size() == 0) {
                    categories.clear();
                    String url = Phonecase.SERVER_URL + "CategoryList";
                    String jsonStr = new String(Utils.getDataFromUrl(url));

                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Each element must have id, name, uncheck_icon_image and check_icon_image; if
                    // one is missing, the exception ends the loop, the categories already added
                    // stay, and because the list is then non-empty no later instance fetches
                    // again.
                    JSONArray categoryArray = jsonObj.getJSONArray("result");
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject c = categoryArray.getJSONObject(i);
                        String id = c.getString("id");
                        String name = c.getString("name");
                        String uncheckIcon = c.getString("uncheck_icon_image");
                        String checkIcon = c.getString("check_icon_image");
                        Category category = new Category();
                        category.id = id;
                        category.name = name;
                        category.uncheckIcon = uncheckIcon;
                        category.checkIcon = checkIcon;
                        categories.add(category);
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Another tab may have replaced the fragment meanwhile; it then has no context.
            if (!isAdded()) return;

            for(Category category : categories){
            }

            // The adapter wraps the shared static list itself, so all instances show the same
            // category objects.
            categoryListAdapter = new CategoryListAdapter(getContext(), categories, imageLoader);
            categoryListView.setAdapter(categoryListAdapter);

            // No category is marked until a tap sets a real position, and only that tap starts
            // GetImageList.
            categoryListAdapter.setSelectedPosition(-1);
            categoryListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the designs for the selected category on a background thread, then rebuilds the grid
     * on the UI thread.
     */
    private class GetImageList extends AsyncTask<Void, Void, Void> {
        /**
         * The category's images, filled off the UI thread; the shared list, which the grid may be
         * showing, takes them on the UI thread.
         */
        ArrayList<PhonecaseImage> loaded = new ArrayList<PhonecaseImage>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads the position the tap listener stored just before this task started, for
                // example 2 for the third category.
                Category category = categoryListAdapter.getItem(categoryListAdapter.selectedPosition);

                // The category id goes into the categoryid query parameter of the image list
                // request.
                String url = Phonecase.SERVER_URL + "ImageInCategoryList?categoryid=" + category.id;
                String jsonStr = new String(Utils.getDataFromUrl(url));

                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONArray imageArray = jsonObj.getJSONArray("result");
                for (int i = 0; i < imageArray.length(); i++) {
                    // Each element must have id, image and preview_image; a missing key ends the
                    // loop and keeps only the designs parsed before it.
                    JSONObject c = imageArray.getJSONObject(i);
                    PhonecaseImage p = new PhonecaseImage();
                    p.id = c.getString("id");
                    p.image = c.getString("image");
                    p.previewImage = c.getString("preview_image");
                    loaded.add(p);
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Another tab may have replaced the fragment meanwhile; it then has no context.
            if (!isAdded()) return;

            // Cleared even when the fetch failed, so that leaves an empty grid rather than the
            // previous category's images.
            images.clear();
            images.addAll(loaded);
            for(PhonecaseImage image : images){
            }

            // A new adapter is built for each load, over the shared static images list.
            phonecaseGridAdapter = new PhonecaseGridAdapter(getContext(), images, imageLoader);
            itemGrid.setAdapter(phonecaseGridAdapter);
            itemGrid.setVisibility(View.VISIBLE);
            // The phone name and clear case view are hidden once the first category loads, and
            // nothing here shows them again.
            phoneName.setVisibility(View.GONE);
            phonecaseClearView.setVisibility(View.GONE);
        }
    }


}
