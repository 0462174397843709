/*
 * Feeds the phone model list, showing each phone's name in a reused row. The row at
 * selectedPosition is marked activated.
 */
package com.calravio.pickitcommon.phonecase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calravio.pickitcommon.R;

import java.util.ArrayList;

/**
 * Phone model list of the phone screen; the selected row is highlighted.
 */
public class CustomAdapter extends ArrayAdapter<Phone> {

    /**
     * -1 marks no row.
     */
    int selectedPosition = -1;

    public CustomAdapter(ArrayList<Phone> phones, Context context) {
        super(context, R.layout.item_phonecase_phone, phones);
    }

    public String getText(int position) {
        return getItem(position).name;
    }

    /**
     * Takes effect only when rows are drawn again.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no view is there to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_phonecase_phone, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.textview_phonecase_phone);
        name.setText(getText(position));
        // Resets the state on reused rows as well, so an old selection does not carry over.
        name.setActivated(position == selectedPosition);
        return convertView;
    }
}
