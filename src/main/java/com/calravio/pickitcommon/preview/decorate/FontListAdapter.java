/*
 * Turns a list of Font entries into rows that each show the font's name drawn in its own typeface
 * and style.
 */
package com.calravio.pickitcommon.preview.decorate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calravio.pickitcommon.R;

import java.util.ArrayList;

class FontListAdapter extends ArrayAdapter<Font> {
    private final Context context;
    private final ArrayList<Font> fonts;

    public FontListAdapter(Context context, ArrayList<Font> fonts) {
        // The same list goes to the base adapter for counting and is kept here for lookups in
        // getView.
        super(context, R.layout.list_item_fonts, fonts);
        this.context = context;
        this.fonts = fonts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.list_item_fonts, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.textview_list_item_fonts_label);

        // If the lookup or styling throws, the row keeps the layout's default text and typeface.
        try {
            Font f = fonts.get(position);
            textView.setText(f.toString());
            textView.setTypeface(f.typeface, f.style);
        } catch (Exception e) {
            // Ignore and use defaults
        }

        return rowView;
    }
}
