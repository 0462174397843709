/*
 * Holds one parsed feed entry, either an album or a photo.
 */
package com.calravio.pickitcommon.connect;

class PicasaItem{
	
	String id;
	String name = "";
	String caption;
	String thumbUrl;    
	String userProfilePic;
	String url;
	String time;
	String likes;
	boolean isAlbum = false;
}
