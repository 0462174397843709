/*
 * Feeds a row of category items. Each shows the category name and its icon, loaded through the
 * shared ImageLoader. The selected row is drawn activated with the checked icon.
 */
package com.calravio.pickitcommon.phonecase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.lazylist.ImageLoader;

import java.util.ArrayList;

/**
 * Category strip of the design tab: each category's icon from the case server, the checked icon
 * for the selected one.
 */
public class CategoryListAdapter extends ArrayAdapter<Category> {

    /**
     * -1 means no category is selected.
     */
    int selectedPosition = -1;
    ImageLoader imageLoader;

    public CategoryListAdapter(Context context, ArrayList<Category> categories, ImageLoader imageLoader) {
        super(context, R.layout.item_phonecase_category, categories);
        this.imageLoader = imageLoader;
    }

    /**
     * Rows take the new state only when they are drawn again, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_phonecase_category, parent, false);
        }
        Category category = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.textview_phonecase_category);
        name.setText(category.name);
        // The activated state lets the row's drawables mark the selection.
        name.setActivated(position == selectedPosition);
        // Chooses the icon file name, which is appended to the image server's base URL.
        String icon = position == selectedPosition ? category.checkIcon : category.uncheckIcon;
        // The loader keeps the latest URL for this reused view, so a row being recycled shows its
        // own icon.
        imageLoader.DisplayImage(Phonecase.GET_IMAGE_URL + icon, (ImageView) convertView.findViewById(R.id.imageview_phonecase_category));
        return convertView;
    }
}
