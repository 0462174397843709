/*
 * Binds a list of printer file entries to rows showing the name and, when the layout has an icon
 * view, an image. Directories get a folder icon, and files show their cached bitmap. A file
 * without a bitmap shows a spinner and starts an ImageDownloaderTask that fills in the image.
 */
package com.calravio.pickitcommon.FileSystem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.print.ppvp.PrintController;

import java.util.List;

class CustomListAdapter extends ArrayAdapter<PrintController.CalravioFile> {

    /**
     * Caches the row's child views in the view tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView textView;
    }

    private LayoutInflater layoutInflater;
    private final FileSystemGallery context;
    private final List<PrintController.CalravioFile> items;

    public CustomListAdapter(FileSystemGallery context, List<PrintController.CalravioFile> items) {
        super(context, R.layout.list_item_filesystem, items);
        this.context = context;
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_filesystem, null);
            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(android.R.id.text1);
            holder.imageView = (ImageView)convertView.findViewById(R.id.list_item_file_system_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        PrintController.CalravioFile item = items.get(position);
        holder.textView.setText(item.filename);

        // The icon view may be absent from the inflated layout; in that case only the name is
        // shown.
        if (holder.imageView != null)
        {
            // 0x10 is the directory attribute
            if((item.attributes&0x10)== 0x10)
            {
                holder.imageView.setImageResource(R.drawable.folder);
            }else
            {
                // item.bitmap is set by the download task, so later binds of this row show it
                // directly; until it is set, every bind of the row starts another task.
                if(item.bitmap==null)
                {
                    holder.imageView.setImageResource(R.drawable.progress_circle);

                    ImageDownloaderTask task = new ImageDownloaderTask(context, holder.imageView);
                    task.execute(item);
                }else
                {
                    holder.imageView.setImageBitmap(item.bitmap);
                }
            }
        }

        return convertView;
    }
}
