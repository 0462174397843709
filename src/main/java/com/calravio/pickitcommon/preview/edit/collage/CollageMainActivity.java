/*
 * Reads the layouts once in onCreate, shows them in a grid and redraws the preview whenever one is
 * picked. createResult builds a page the size of the print, white behind the cells, with each cell
 * filled by a centre crop of the photo. The same method makes both the preview and the applied
 * result.
 */
package com.calravio.pickitcommon.preview.edit.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.preview.edit.ImageEditActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collage: the user picks a layout from the collage assets (collage.json in the unpacked
 * collage folder, collage_3inch for the square printer) and the photo fills each of its cells, as
 * ID photos; apply writes the composed page.
 */
public class CollageMainActivity extends ImageEditActivity implements AdapterView.OnItemClickListener {
	ImageView imageView;
	List<Collage> collages = new ArrayList<Collage>();
	Collage selectedCollage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.activity_collage_main, R.string.collage);
		imageView = (ImageView) findViewById(R.id.imageview_collage);
		// The layout folder is chosen once, from the printer model at creation time, under the
		// cache directory.
		readCollages(new File(getCacheDir(), Constants.currentPrinterModel == Constants.PRINTER_TYPE_SQUARE3
				? "collage_3inch" : "collage"));
		GridView grid = (GridView) findViewById(R.id.gridview_collage);
		// The grid adapter gets this same list, so grid positions index collages directly in
		// onItemClick.
		grid.setAdapter(new IDPhotoAdapter(this, collages, 0));
		grid.setOnItemClickListener(this);
		// Defaults to the first layout, so the loaded photo is first shown already composed. With
		// no layouts, the plain photo is shown.
		if (!collages.isEmpty()) {
			selectedCollage = collages.get(0);
		}
	}

	/**
	 * Expects an object with a "collages" array. Each entry has a title, an icon path relative to
	 * the folder, and cells given as [left, top, right, bottom] page fractions. Any error stops
	 * reading, and the layouts parsed so far are kept.
	 */
	void readCollages(File folder) {
		try {
			JSONArray list = new JSONObject(Utils.getStringFromFile(new File(folder, "collage.json").getPath()))
					.getJSONArray("collages");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Collage c = new Collage();
				c.title = o.getString("title");
				c.iconPush = new File(folder, o.getString("icon")).getAbsolutePath();
				JSONArray cells = o.getJSONArray("cells");
				for (int j = 0; j < cells.length(); j++) {
					JSONArray r = cells.getJSONArray(j);
					c.cells.add(new RectF((float) r.getDouble(0), (float) r.getDouble(1),
							(float) r.getDouble(2), (float) r.getDouble(3)));
				}
				collages.add(c);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedCollage = collages.get(position);
		if (originalBitmap != null) {
			onImageLoaded();
		}
	}

	@Override
	protected void onImageLoaded() {
		// A null selection happens only when no layout was read.
		imageView.setImageBitmap(selectedCollage == null ? originalBitmap : createResult());
	}

	@Override
	protected Bitmap createResult() {
		int w = Constants.PRINT_WIDTH, h = Constants.PRINT_HEIGHT;
		// A landscape photo swaps the print sides, giving a landscape page.
		if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
			w = Constants.PRINT_HEIGHT;
			h = Constants.PRINT_WIDTH;
		}
		Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (RectF cell : selectedCollage.cells) {
			// Fractions are scaled to the page. Example: cell (0, 0, 0.5, 0.5) on a 1200x1800 page
			// gives (0, 0, 600, 900).
			RectF dst = new RectF(cell.left * w, cell.top * h, cell.right * w, cell.bottom * h);
			// Centre crop of the photo to the cell's aspect.
			float scale = Math.max(dst.width() / originalBitmap.getWidth(), dst.height() / originalBitmap.getHeight());
			// The larger scale makes the photo cover the cell, and the overflow is cut evenly from
			// both sides. Example: a 4000x3000 photo and a 600x900 cell give scale max(0.15, 0.3)
			// = 0.3, a 2000x3000 source, sx 1000 and sy 0.
			int sw = Math.round(dst.width() / scale), sh = Math.round(dst.height() / scale);
			int sx = (originalBitmap.getWidth() - sw) / 2, sy = (originalBitmap.getHeight() - sh) / 2;
			canvas.drawBitmap(originalBitmap, new Rect(sx, sy, sx + sw, sy + sh), dst, paint);
		}
		return page;
	}
}
