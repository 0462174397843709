/*
 * Parses a JSON file of greeting-card templates into GreetingTemplate objects, resolving file
 * names against the JSON file's folder and deriving a tilt angle for each photo layer.
 * readFromJSON reads the top-level "templates" array and appends one object per entry to the
 * caller's list, so anything already in the list is kept. A field that fails to parse ends parsing
 * for that entry, but the entry is still appended with its later fields left at their defaults.
 * The edit screen then reads these objects to place the photo, base image and overlay.
 */
package com.calravio.pickitcommon.preview.templates;

import android.content.Context;
import android.util.Log;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sizes and coordinates are in template units; the edit screen divides view or bitmap size by
 * width and height to scale them.
 */
public class GreetingTemplate {
	String title;
	String icon;
	double width;
	double height;
	String baseImage;
	double overlayWidth;
	double overlayHeight;
	String overlayImage;
	double overlayTopLeftX;
	double overlayTopLeftY;

	/**
	 * Assigned only after the whole layer entry has parsed, so it stays null if any layer key
	 * fails or the layer array is empty.
	 */
	Layer layer;
	
	/**
	 * Geometry of the photo window: four corner points, an axis-aligned size, a border, and
	 * layerAngle, which readFromJSON derives rather than reads.
	 */
	class Layer {
		double layerAngle;
		double layerWidth;
		double layerHeight;
		double layerTopLeftX;
		double layerTopLeftY;
		double layerTopRightX;
		double layerTopRightY;
		double layerBottomLeftX;
		double layerBottomLeftY;
		double layerBottomRightX;
		double layerBottomRightY;
		double borderWidth;
		String borderColor;
	}

	
	
	/**
	 * Returns false for a null path or when reading or top-level parsing fails; templates appended
	 * before such a failure stay in the list.
	 */
	public static boolean readFromJSON(Context context, List<GreetingTemplate> greetingTemplates, String templatefile) {
		if (templatefile == null)
			return false;
		
		try {
			// Relative names in the JSON are resolved against this folder.
			File directory = new File(templatefile).getParentFile();
			String jsonString = Utils.getStringFromStream(new FileInputStream(templatefile));
			Log.d("test", jsonString);
			JSONObject object = new JSONObject(jsonString);
			JSONArray templateArray = object.getJSONArray("templates");
			for (int j=0;j<templateArray.length();j++) {
				JSONObject templateObject = templateArray.getJSONObject(j);
				GreetingTemplate greeting = new GreetingTemplate();
				try {
					greeting.title = templateObject.getString("title");
					// Get icon image
					String icon = templateObject.getString("icon");
					
					greeting.icon = directory + File.separator + icon;
					// Get base image
					String baseImage = templateObject.getString("baseimage");
					// Only the base image gets ".png" appended; icon and overlay names are used
					// exactly as written.
					greeting.baseImage = directory + File.separator + baseImage + ".png";
					
					// Get dimension
					greeting.width = templateObject.getDouble("width");
					greeting.height = templateObject.getDouble("height");
					
					// Get overlay image
					greeting.overlayImage = directory + File.separator + templateObject.getString("overlayimage");
					greeting.overlayWidth = templateObject.getDouble("OverlayWidth");
					greeting.overlayHeight = templateObject.getDouble("OverlayHeight");
					greeting.overlayTopLeftX = templateObject.getDouble("OverlayTopLeftX");
					greeting.overlayTopLeftY = templateObject.getDouble("OverlayTopLeftY");
					
					// Get layer
					JSONArray layerArray = templateObject.getJSONArray("layer");
					Layer layer = greeting.new Layer();
					// Only the first element of the layer array is read.
					layer.layerWidth = layerArray.getJSONObject(0).getDouble("layerwidth");
					layer.layerHeight = layerArray.getJSONObject(0).getDouble("layerheight");
					layer.layerTopLeftX = layerArray.getJSONObject(0).getDouble("layertopleftx");
					layer.layerTopLeftY = layerArray.getJSONObject(0).getDouble("layertoplefty");
					layer.layerTopRightX = layerArray.getJSONObject(0).getDouble("layertoprightx");
					layer.layerTopRightY = layerArray.getJSONObject(0).getDouble("layertoprighty");
					layer.layerBottomLeftX = layerArray.getJSONObject(0).getDouble("layerbottomleftx");
					layer.layerBottomLeftY = layerArray.getJSONObject(0).getDouble("layerbottomlefty");
					layer.layerBottomRightX = layerArray.getJSONObject(0).getDouble("layerbottomrightx");
					layer.layerBottomRightY = layerArray.getJSONObject(0).getDouble("layerbottomrighty");
					layer.borderWidth = layerArray.getJSONObject(0).getDouble("borderwidth");
					layer.borderColor = layerArray.getJSONObject(0).getString("bordercolor");
					// Angle between the bottom edge of the layer and the horizontal axis
					int x1 = (int)(layer.layerBottomRightX - layer.layerBottomLeftX);
					int y1 = (int)(layer.layerBottomRightY -layer.layerBottomLeftY);
					// The second vector is the first projected onto the x axis, so the cosine is
					// |x1| divided by the edge length. For example, bottom-left (0,100) and
					// bottom-right (100,90) give x1=100 and y1=-10, so acos(10000/10049.9) is
					// about 5.71 degrees.
					int x2 = (int)(layer.layerBottomRightX - layer.layerBottomLeftX);
					int y2 = 0;
					int dotProduct = x1*x2 + y1*y2;
					double mag1 = Math.sqrt(x1*x1 + y1*y1);
					double mag2 = Math.sqrt(x2*x2 + y2*y2);
					// Corners are truncated to int first; a zero-width bottom edge makes this 0/0,
					// so the angle becomes NaN.
					double angle = Math.acos(dotProduct / (mag1*mag2));
					angle = angle*180 / Math.PI;
					
					
					// acos only yields 0 to 180, so the sign comes from which end has the larger
					// y: in the example, left y=100 exceeds right y=90, giving -5.71.
					if (layer.layerBottomLeftY > layer.layerBottomRightY)
						angle = -angle;
					layer.layerAngle = angle;
					greeting.layer = layer;
				} catch (JSONException e)  {
				}
				// Runs even after a JSONException above, so a partly filled template with a null
				// layer can be appended.
				greetingTemplates.add(greeting);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
}
