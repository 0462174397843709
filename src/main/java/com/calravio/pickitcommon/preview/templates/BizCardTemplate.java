/*
 * Holds one business-card template parsed from a JSON file: base image, icon, size and a list of
 * layers. Each layer has optional text styling, an optional icon quad and an optional layer quad.
 * readFromJSON reads the whole file into a string and takes its "templates" array. It appends one
 * BizCardTemplate per entry to the caller's list, resolving every image name against the JSON
 * file's own folder.
 */
package com.calravio.pickitcommon.preview.templates;

import android.content.Context;
import android.util.Log;

import com.calravio.pickit.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizCardTemplate {
	int templateType;
	String title;
	String baseImage;
	String templateIcon;
	double width;
	double height;
	List<Layer> layerList = new ArrayList<BizCardTemplate.Layer>();
	
	/**
	 * Created as bizCardTemplate.new Layer() because it is an inner class. Each quad is four
	 * corner x/y pairs, and keys missing from the JSON leave fields at 0 or null.
	 */
	class Layer{
		String textColor; 
		int textAlignment; 
		int maxLines;
		int type;
		String icon;
		double iconWidth;
		double iconHeight;
		double iconTopLeftX;
		double iconTopLeftY;
		double iconTopRightX;
		double iconTopRightY;
		double iconBottomRightX;
		double iconBottomRightY;
		double iconBottomLeftX;
		double iconBottomLeftY;
		
		double layerWidth;
		double layerHeight;
		double layerTopLeftX;
		double layerTopLeftY;
		double layerTopRightX;
		double layerTopRightY;
		double layerBottomRightX;
		double layerBottomRightY;
		double layerBottomLeftX;
		double layerBottomLeftY;
		String font;
		int	textSize;
		int	maxLength; /** max length of input characters */
	}

	
	/**
	 * Appends to the caller's list rather than replacing it. Returns false for a null path or for
	 * any exception outside the per-template block, such as a missing file, invalid JSON or no
	 * "templates" array; templates appended before that stay in the list.
	 */
	public static boolean readFromJSON(Context context, List<BizCardTemplate> bizCardTemplates,String templatefile) {
    	try {
			if (templatefile == null) {
				return false;
			}
			File file = new File(templatefile);

			// Image names are resolved against the JSON file's folder: for /sdcard/t/cards.json
			// and icon a.png the stored path is /sdcard/t/a.png.
			File jsonFilePath = file.getParentFile();
			InputStream inputStream = new FileInputStream(templatefile);
			String jsonString = Utils.getStringFromStream(inputStream);
			Log.d("test", jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonTemplates = jsonObject.getJSONArray("templates");
				 
			for (int i = 0; i < jsonTemplates.length(); i++) {
				
				JSONObject jsonTemplate = jsonTemplates.getJSONObject(i);
				BizCardTemplate bizCardTemplate = new BizCardTemplate();
				// A JSONException here stops filling this template, yet it is still appended below
				// with whatever fields and layers were read before the failing key.
				try {
					bizCardTemplate.templateType = jsonTemplate.getInt("templatetype");
					bizCardTemplate.title  = jsonTemplate.getString("title");
					String templateIconName = jsonTemplate.getString("icon");
					bizCardTemplate.templateIcon = jsonFilePath + File.separator + templateIconName;
					bizCardTemplate.baseImage = jsonFilePath + File.separator + jsonTemplate.getString("baseimage");
					bizCardTemplate.width = jsonTemplate.getDouble("width");
					bizCardTemplate.height = jsonTemplate.getDouble("height");				
					JSONArray jsonElements = jsonTemplate.getJSONArray("layers");

					for(int j = 0;j<jsonElements.length();j++){
						Layer layer = bizCardTemplate.new Layer();
						JSONObject jsonLayer = jsonElements.getJSONObject(j);
						
						// These three keys are optional; has() guards them, so absent ones keep
						// their default values.
						if(jsonLayer.has("textcolor")){
							layer.textColor = jsonLayer.getString("textcolor");
						}
						if(jsonLayer.has("alignment")){
							layer.textAlignment = jsonLayer.getInt("alignment");
						}
						if(jsonLayer.has("maxlines")){
							layer.maxLines = jsonLayer.getInt("maxlines");
						}
						
						// type is required: without it getInt throws and the remaining layers of
						// this template are skipped.
						layer.type = jsonLayer.getInt("type");
						
						
						// Having layericon makes all ten icon size and corner keys required; one
						// missing throws as above.
						if(jsonLayer.has("layericon")){
							layer.icon = jsonFilePath + File.separator + jsonLayer.getString("layericon");
							layer.iconWidth = jsonLayer.getDouble("iconwidth");
							layer.iconHeight = jsonLayer.getDouble("iconheight");
							layer.iconTopLeftX = jsonLayer.getDouble("icontopleftx");
							layer.iconTopLeftY = jsonLayer.getDouble("icontoplefty");
							layer.iconTopRightX = jsonLayer.getDouble("icontoprightx");
							layer.iconTopRightY = jsonLayer.getDouble("icontoprighty");
							layer.iconBottomLeftX = jsonLayer.getDouble("iconbottomleftx");
							layer.iconBottomLeftY = jsonLayer.getDouble("iconbottomlefty");
							layer.iconBottomRightX  = jsonLayer.getDouble("iconbottomrightx");
							layer.iconBottomRightY = jsonLayer.getDouble("iconbottomrighty");
						}
						
						// Likewise, layerwidth makes layerheight, the eight corner keys, font,
						// textsize and maxlength required.
						if(jsonLayer.has("layerwidth")){
							layer.layerWidth = jsonLayer.getDouble("layerwidth");
							layer.layerHeight = jsonLayer.getDouble("layerheight");
							layer.layerTopLeftX = jsonLayer.getDouble("layertopleftx");
							layer.layerTopLeftY = jsonLayer.getDouble("layertoplefty");
							layer.layerTopRightX = jsonLayer.getDouble("layertoprightx");
							layer.layerTopRightY = jsonLayer.getDouble("layertoprighty");
							layer.layerBottomLeftX = jsonLayer.getDouble("layerbottomleftx");
							layer.layerBottomLeftY = jsonLayer.getDouble("layerbottomlefty");
							layer.layerBottomRightX  = jsonLayer.getDouble("layerbottomrightx");
							layer.layerBottomRightY = jsonLayer.getDouble("layerbottomrighty");
							layer.font = jsonLayer.getString("font");
							layer.textSize = jsonLayer.getInt("textsize");
							layer.maxLength = jsonLayer.getInt("maxlength");
						}
						
						bizCardTemplate.layerList.add(layer);
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				bizCardTemplates.add(bizCardTemplate);
			}
				
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		
    	// Also true when some templates were only partly read.
    	return	true;
	}

}
