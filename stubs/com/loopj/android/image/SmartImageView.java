// Stand-in for loopj's android-smart-image-view SmartImageView, here because the app calls members
// the published library lacks (getImageUrl, setImageBase64, setSquareImageView). An ImageView that
// loads an http(s) or file URL, or Base64 image data, on a worker thread and shows it on the main
// thread. Only the members the app calls.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;

import java.util.concurrent.Callable;

public class SmartImageView extends ImageView {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String imageUrl;
    private boolean square;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The URL or Base64 data last asked for; null before any. */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String url) {
        setImageUrl(url, 0, 0);
    }

    /** Shows loadingResource (when not 0) until the image arrives, or fallbackResource if it fails. */
    public void setImageUrl(String url, int fallbackResource, int loadingResource) {
        if (loadingResource != 0) {
            setImageResource(loadingResource);
        }
        load(url, fallbackResource, () -> new WebImage(url).getBitmap(getContext()));
    }

    /** Decodes Base64 image data, with or without a "data:...;base64," prefix. */
    public void setImageBase64(String data) {
        load(data, 0, () -> {
            byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        });
    }

    /** When on, the view is as tall as it is wide. */
    public void setSquareImageView(boolean square) {
        this.square = square;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (square) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    private void load(String key, int fallbackResource, Callable<Bitmap> source) {
        imageUrl = key;
        // A new thread for every load; the library runs loads on a shared fixed thread pool.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = source.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap result = bitmap;
            MAIN.post(() -> {
                // A recycled view may have been given another image since; that one wins.
                if (key != imageUrl) {
                    return;
                }
                if (result != null) {
                    setImageBitmap(result);
                } else if (fallbackResource != 0) {
                    setImageResource(fallbackResource);
                }
            });
        }).start();
    }
}
