/*
 * Screen where the user picks a phone model before choosing a case design. onCreate wires the list
 * and starts GetPhoneList, which fetches the iPhone and Android lists and then shows the iPhones
 * with row 0 selected. iphoneSelected and androidSelected switch the list between the two arrays
 * and reset the selection to row 0, and a row tap selects that row; each path calls setSelected,
 * which copies the row's values into static fields, and then setPhonePreview, which loads the case
 * image from those fields. confirm opens PhonecaseImageSelect, and ImageSelectFragment reads
 * phoneCaseTotalImage and the server URLs from these static fields.
 */
package com.calravio.pickitcommon.phonecase;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.lazylist.ImageLoader;
import com.calravio.pickitcommon.commonui.ButtonWithText;
import com.calravio.pickitcommon.commonui.PickitActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Phonecase extends PickitActivity implements View.OnClickListener{

	ListView listView;
	ImageView phonePreview;
	CustomAdapter adapter;

    ArrayList<String> mobileArray;
    ArrayList<Phone> iphoneArray = new ArrayList<Phone>();
    ArrayList<Phone> androidArray = new ArrayList<Phone>();

    ButtonWithText closeButton, applyButton;

    /**
     * 0 while the iPhone list is shown and 1 while the Android list is shown.
     */
    public static int androidMode = 0;
    public static int selectedPhone = 0;
    /**
     * Static selection state, written only by setSelected and the two list switches, and kept
     * after this activity finishes so the image selection screen can read it.
     */
    public static String phoneCaseText = "";
    public static String phoneCaseCropImage = "";
    public static String phoneCaseTotalImage = "";
    public static String phoneCaseImage = "";

    /**
     * Base for every server request in these classes; GET_IMAGE_URL is computed from it once at
     * class initialization, so reassigning SERVER_URL later does not change GET_IMAGE_URL.
     */
    public static String SERVER_URL = "http://203.0.113.86:8080/KodakPrintaCase/";
    public static String GET_IMAGE_URL = SERVER_URL + "getImage?id=";

    ImageLoader imageLoader;

    /**
     * A pos outside the adapter's list, as with an empty list, selects nothing.
     */
    void setSelected(CustomAdapter adapter, int pos){
        if (pos >= adapter.getCount()) return;
        phoneCaseText = adapter.getText(pos);
        phoneCaseCropImage = adapter.getItem(pos).cropImage;
        phoneCaseTotalImage = adapter.getItem(pos).totalImage;
        phoneCaseImage = adapter.getItem(pos).caseImage;
        selectedPhone = pos;
    }

    /**
     * Uses the static phoneCaseImage, so when setSelected selected nothing it shows the previously
     * stored image; any exception from the loader is printed and ignored.
     */
    void setPhonePreview(){
        try {
            String url = GET_IMAGE_URL + phoneCaseImage;
            imageLoader.DisplayImage(url, phonePreview);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows the iPhone list with row 0 selected, refreshes the preview and swaps both tab icons to
     * mark iPhone as active.
     */
    public void iphoneSelected(View v){
        Log.d("test", "iPhone selected");

        androidMode = 0;
        selectedPhone = 0;
        // A new adapter each time means a selection made in the other list is not kept.
        adapter = new CustomAdapter(iphoneArray, getApplicationContext());
        listView.setAdapter(adapter);
        adapter.setSelectedPosition(0);
        setSelected(adapter, 0);
        setPhonePreview();

        ImageView iphoneView = (ImageView)findViewById(R.id.imageview_phonecase_iphone);
        iphoneView.setImageResource(R.drawable.iphone_menu_click);

        ImageView androidView = (ImageView)findViewById(R.id.imageview_phonecase_android);
        androidView.setImageResource(R.drawable.android_menu_unclick);
    }

    /**
     * Mirror of iphoneSelected for the Android list, with the tab icons swapped the other way.
     */
    public void androidSelected(View v){
        Log.d("test", "Android selected");

        androidMode = 1;
        selectedPhone = 0;
        adapter = new CustomAdapter(androidArray, getApplicationContext());
        listView.setAdapter(adapter);
        adapter.setSelectedPosition(0);
        setSelected(adapter, 0);
        setPhonePreview();

        ImageView iphoneView = (ImageView)findViewById(R.id.imageview_phonecase_iphone);
        iphoneView.setImageResource(R.drawable.iphone_menu_unclick);

        ImageView androidView = (ImageView)findViewById(R.id.imageview_phonecase_android);
        androidView.setImageResource(R.drawable.android_menu_click);
    }

    public void confirm(View v){
        Intent imageSelectIntent = new Intent(this, PhonecaseImageSelect.class);
        startActivity(imageSelectIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phonecase_selectphone);
        
        listView = (ListView)findViewById(R.id.mobile_list);
        phonePreview = (ImageView)findViewById(R.id.imageview_phonecase_selectphone);

        closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
        closeButton.setOnClickListener(this);
        applyButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
        // The title bar on this screen keeps only its close button and has no title text.
        applyButton.setVisibility(View.GONE);
        TextView textView = (TextView)findViewById(R.id.textview_titlebar_text);
        textView.setText("");

        imageLoader = new ImageLoader(getApplicationContext());
        imageLoader.doImageResize = false;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Log.v("test", "onItemClick(..., " + pos + ",...) => selected: " + Phonecase.this.listView.getSelectedItemPosition());
                // setSelected must run before setPhonePreview, which reads the phoneCaseImage
                // value that setSelected just stored.
                setSelected(adapter, pos);
                adapter.setSelectedPosition(pos);
                adapter.notifyDataSetChanged();
                setPhonePreview();
            }
        });

        (new GetPhoneList()).execute();
    }

    @Override
    public void onClick(View view){
        // Finishes the activity and plays a slide animation as it closes.
        if (view.getId() == R.id.btn_titlebar_close) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Fetches both phone lists on a background thread, then shows the iPhone list on the UI
     * thread.
     */
    private class GetPhoneList extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The array is cleared only after the response parses and has a result array, so a
         * malformed response leaves the earlier contents; a missing key in an element keeps the
         * phones parsed before it.
         */
        private void parsePhones(String jsonString, ArrayList<Phone> phoneArray){
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONArray phones = jsonObj.getJSONArray("result");
                phoneArray.clear();
                for (int i = 0; i < phones.length(); i++) {
                    JSONObject c = phones.getJSONObject(i);
                    Phone p = new Phone();
                    p.name = c.getString("name");
                    p.id = c.getString("id");
                    p.caseImage = c.getString("case_phone_image");
                    p.totalImage = c.getString("total_image");
                    p.cropImage = c.getString("total_crop_image");
                    p.deviceType = c.getString("device_type");
                    phoneArray.add(p);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // phone_type=1 lists iPhones, phone_type=0 lists Android phones
                String url = SERVER_URL + "PhoneList?phone_type=1";
                // Both requests share one try block, so if the iPhone request throws, the Android
                // request is never made and androidArray keeps its earlier contents.
                String jsonStr = new String(Utils.getDataFromUrl(url));
                Log.d("test", "Response from url: " + jsonStr);

                parsePhones(jsonStr, iphoneArray);

                url = SERVER_URL + "PhoneList?phone_type=0";
                jsonStr = new String(Utils.getDataFromUrl(url));
                Log.d("test", "Response from url: " + jsonStr);

                parsePhones(jsonStr, androidArray);

            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after both arrays have been filled, so the list adapter is
            // built only from completed data.
            super.onPostExecute(result);

            for(Phone p : iphoneArray){
                Log.d("test", "Got iPhone: " + p.name + ":" + p.caseImage);
            }

            for(Phone p : androidArray){
                Log.d("test", "Got Android: " + p.name + ":" + p.caseImage);
            }

            // Selects index 0; after a failed load or with no iPhones, setSelected selects nothing.
            adapter = new CustomAdapter(iphoneArray, getApplicationContext());
            listView.setAdapter(adapter);
            setSelected(adapter, 0);
            setPhonePreview();
            adapter.setSelectedPosition(0);
        }

    }


}
