/*
 * Feeds the design grid. Each cell is the inflated row view itself used as an ImageView, filled
 * with the design's preview image from the server through the shared loader.
 */
package com.calravio.pickitcommon.phonecase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.lazylist.ImageLoader;

import java.util.ArrayList;

/**
 * Grid of the case designs in one category, each shown by its preview image from the case server.
 */
public class PhonecaseGridAdapter extends ArrayAdapter<PhonecaseImage> {

    ImageLoader imageLoader;

    public PhonecaseGridAdapter(Context context, ArrayList<PhonecaseImage> images, ImageLoader imageLoader) {
        super(context, R.layout.item_phonecase_grid, images);
        this.imageLoader = imageLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_phonecase_grid, parent, false);
        }
        // The grid item layout's root must be an ImageView for this cast to work.
        imageLoader.DisplayImage(Phonecase.GET_IMAGE_URL + getItem(position).previewImage, (ImageView) convertView);
        return convertView;
    }
}
