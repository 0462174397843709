// Stand-in for loopj's android-smart-image-view WebImage, here because the app's SmartImageView
// calls members the published library lacks (see SmartImageView). Loads the bitmap at an http(s) or
// file URL. Only the members the app calls.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebImage {

    private final String url;

    public WebImage(String url) {
        this.url = url;
    }

    /** Fetches and decodes the image on the calling thread; null when it cannot be read or decoded. */
    public Bitmap getBitmap(Context context) {
        try {
            // No cache here; the library's WebImage checks and fills a memory and disk cache.
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
