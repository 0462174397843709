/*
 * Shows each Collage in a list as a grid cell with its title in white Roboto Light text and a
 * picture decoded from the file path in its iconPush field. getView inflates a cell only when no
 * recycled view is offered. It keeps a ViewHolder in the view's tag, so later calls reuse the
 * image and text views already looked up.
 */
package com.calravio.pickitcommon.preview.edit.collage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravio.pickitcommon.R;

import java.util.List;

public class IDPhotoAdapter extends BaseAdapter {

	List<Collage> collages;
	Context context;
	int margin;
	private LayoutInflater mInflater;
	public IDPhotoAdapter(Context context, List<Collage> collages,int margin){
		this.collages = collages;
		this.margin = margin;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return collages.size();
	}

	@Override
	public Object getItem(int position) {
		return collages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;

		// The red background is set only when a cell is inflated; recycled cells keep it from
		// their first use.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.idphoto_grid_item, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.textView = (TextView) convertView.findViewById(R.id.text_item);
			convertView.setTag(holder);
			convertView.setBackgroundColor(Color.RED);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		Collage collage = (Collage) getItem(position);
		
		holder.imageView.setTag(holder);
		// The cast needs the image view's parent in idphoto_grid_item to be a LinearLayout; the
		// margins are changed on the existing params object.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
		lp.setMargins(20, 10, 20, 10);
		// The font is loaded from the assets again on every call, recycled cells included.
		holder.textView.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Light.ttf"));
		holder.textView.setTextColor(Color.WHITE);
		holder.textView.setText(collage.title);
		holder.imageView.setScaleType(ScaleType.FIT_CENTER);
		// createFromPath returns null when the file is missing or cannot be decoded; the cell then
		// shows no picture.
		Drawable d = Drawable.createFromPath(collage.iconPush);
		holder.imageView.setImageDrawable(d);
		if(d != null && d.getIntrinsicWidth() > d.getIntrinsicHeight()){
	
		}
		return convertView;
	}
	
	class ViewHolder{
		ImageView imageView;
		TextView textView;
	}

}
