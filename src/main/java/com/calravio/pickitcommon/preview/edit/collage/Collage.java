package com.calravio.pickitcommon.preview.edit.collage;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A collage layout read from the unpacked collage assets: its title, its icon file, and its cells
 * as fractions of the page.
 */
public class Collage {
	public String title;
	public String iconPush;
	/**
	 * Each cell is left, top, right, bottom as fractions (0 to 1) of the page.
	 */
	public List<RectF> cells = new ArrayList<RectF>();
}
