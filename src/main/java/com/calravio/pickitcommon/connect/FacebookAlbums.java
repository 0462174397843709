/*
 * Loads the user's album list, and a chosen album's photos, from the Graph API on background
 * threads, turning each JSON entry into a FacebookItem. Each request runs with the blocking
 * executeAndWait inside its own thread. Its callback follows the NEXT paging link by running the
 * next page with the same callback, so every page is parsed before the thread posts message 0
 * (albums) or 1 (photos) to the registered handler. lastError is reset on each page, so after the
 * message it reflects the last page only.
 */
package com.calravio.pickitcommon.connect;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAlbums {

	/**
	 * The Graph API host the album thumbnails are loaded from.
	 */
	public static String GRAPH_URL = "https://graph.facebook.com/";

	/**
	 * Gets the completion messages. While it is null, results are still collected but no one is
	 * told.
	 */
	Handler albumsUpdatedHandler = null;	
	/**
	 * 0 when the last page parsed had a JSON body and 1 when it had none. Worker threads write it
	 * and the activity reads it after the handler message arrives.
	 */
	public int lastError = 0;
	
	/**
	 * Albums from every page, in response order. The activity indexes this list by grid position.
	 */
	ArrayList<FacebookItem> albums = new ArrayList<FacebookItem>();
	
	/**
	 * One model for both albums and photos. Albums have isAlbum set, a name and a thumbUrl built
	 * from their id. Photos have thumbUrl taken from "picture" and url pointing at the full image.
	 * Only albums have a photos list.
	 */
	public class FacebookItem {
		String name, id, thumbUrl;
		ArrayList<FacebookItem> photos;
		String url;
		
		boolean isAlbum = false;
	}
	
	/**
	 * Appends one item per entry in "data". A JSON error ends the loop, and entries parsed before
	 * it stay in the list.
	 */
	void parseAlbums(GraphResponse response, final AccessToken accessToken) {
		try {
			JSONObject rootObject = response.getJSONObject();
			JSONArray dataArray = rootObject.getJSONArray("data");
			
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject albumObject = dataArray.getJSONObject(i);
				Log.d("test", "Album: " + albumObject.getString("name"));
				
				FacebookItem facebookAlbum = new FacebookItem();
				facebookAlbum.id = albumObject.getString("id");
				facebookAlbum.name = albumObject.optString("name", "");
				// For example, id 123 gives GRAPH_URL + "123/picture?type=album&access_token="
				// followed by the token.
				facebookAlbum.thumbUrl = GRAPH_URL + facebookAlbum.id + "/picture?type=album&access_token=" + accessToken.getToken();
				facebookAlbum.isAlbum = true;
				
				albums.add(facebookAlbum);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public void getAlbums(final AccessToken accessToken) {
		// A worker thread is used because executeAndWait blocks until every page has been handled.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				GraphRequest request = new GraphRequest(
		                accessToken, 
		                "/me/albums",
		                null, 
		                HttpMethod.GET,
		                new GraphRequest.Callback() {
		                    public void onCompleted(GraphResponse response) {
		                        Log.d("test", "Got graph response: " + response);
		                        lastError = 0;
		                        
		                        if (response.getJSONObject() != null) {
		                        	parseAlbums(response, accessToken);
		                        } else {
		                        	lastError = 1;
		                        }
		                        
		                        // The callback attaches itself to the next-page request and runs
		                        // it synchronously. Page n+1 is parsed inside page n's callback,
		                        // so the outer executeAndWait returns only after the last page.
		                        GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
			                    if (nextRequest != null) {
			                        nextRequest.setCallback(this);
			                        nextRequest.executeAndWait();
			                    }
		                    }
		                }
		            );
					
				request.executeAndWait();
		        
		        if (albumsUpdatedHandler != null) {
					albumsUpdatedHandler.sendEmptyMessage(0);
				}
			}
		}).start();		
	}
	
	public void setAlbumsUpdatedHandler(Handler albumsUpdatedHandler) {
		this.albumsUpdatedHandler = albumsUpdatedHandler;
	}
	
	/**
	 * Takes the thumbnail from "picture", using "" when it is absent. An entry without "images"
	 * throws, which ends parsing of that page.
	 */
	void parsePhotos(FacebookItem album, GraphResponse response, final AccessToken accessToken) {
		try {
			JSONObject rootObject = response.getJSONObject();
			JSONArray dataArray = rootObject.getJSONArray("data");
			
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject photoObject = dataArray.getJSONObject(i);
				
				FacebookItem facebookPhoto = new FacebookItem();
				facebookPhoto.id = photoObject.getString("id");
				facebookPhoto.name = "";
				facebookPhoto.thumbUrl = photoObject.optString("picture", "");
				facebookPhoto.url = "";
				
				JSONArray imagesArray = photoObject.getJSONArray("images");
				if (imagesArray.length() > 0) {
					// The first entry in "images" is used as the full-size source. An empty array
					// leaves url as "".
					facebookPhoto.url = imagesArray.getJSONObject(0).optString("source", "");
				}
								
				album.photos.add(facebookPhoto);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public void getPhotosForAlbum(final FacebookItem album, final AccessToken accessToken) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A fresh list each time stops photos from piling up when the same album is opened
				// again.
				album.photos = new ArrayList<FacebookItem>();
				
				Bundle queryParameters = new Bundle();
				// Asks only for the fields that parsePhotos reads.
				queryParameters.putString("fields", "id,picture,images");
				
				GraphRequest request = new GraphRequest(
		                accessToken, 
		                "/" + album.id + "/photos",
		                queryParameters, 
		                HttpMethod.GET,
		                new GraphRequest.Callback() {
		                    public void onCompleted(GraphResponse response) {
		                        Log.d("test", "Got graph response: " + response);
		                        lastError = 0;
		                        
		                        if (response.getJSONObject() != null) {
		                        	parsePhotos(album, response, accessToken);
		                        } else {
		                        	lastError = 1;
		                        }
		                        
		                        GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
			                    if (nextRequest != null) {
			                        nextRequest.setCallback(this);
			                        nextRequest.executeAndWait();
			                    }
		                    }
		                }
		            );
					
				request.executeAndWait();
		        
		        if (albumsUpdatedHandler != null) {
					albumsUpdatedHandler.sendEmptyMessage(1);
				}
			}
		}).start();				
	}
}
