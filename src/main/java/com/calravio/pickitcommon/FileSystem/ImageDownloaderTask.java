/*
 * Fetches one file's thumbnail in the background and places it in a list row's ImageView, or a
 * placeholder when it cannot. It checks the static thumbStore first. Otherwise it arms the
 * gallery's static latch, asks the controller for the file, and blocks until the gallery's handler
 * counts the latch down. It then caches the bytes from pc.usbFileData and decodes them onto
 * file.bitmap. stopOthers is checked before and after the wait so that choosing a file or leaving
 * the screen stops further requests.
 */
package com.calravio.pickitcommon.FileSystem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.print.ppvp.PrintController;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

class ImageDownloaderTask extends AsyncTask<PrintController.CalravioFile, Void, Bitmap> {

    FileSystemGallery context;

    /**
     * A weak reference, so a pending task does not keep a scrolled-away or destroyed row view
     * alive.
     */
    private final WeakReference<ImageView> imageViewReference;

    public ImageDownloaderTask(FileSystemGallery context, ImageView imageView) {
        this.context = context;
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(PrintController.CalravioFile... params) {
        return downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task shows the placeholder instead of any bitmap it got.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.image_item);
                    imageView.setImageDrawable(placeholder);
                }
            }
        }
    }

    private Bitmap downloadBitmap(PrintController.CalravioFile file) {
        Bitmap result = null;

        if(context.stopOthers) return result;

        try {
            if(file.bitmap == null) {
                Log.d("test", "Downloading: " + file);
                try {
                    String path = context.currentDirectory + "/" + file.filename;
                    // A cache hit skips the printer round trip entirely, which matters once rows
                    // are recycled and the same file is bound again.
                    if(FileSystemGallery.thumbStore.containsKey(path))
                    {
                        byte[] b = FileSystemGallery.thumbStore.get(path);
                        file.bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                    }else {
                        // The gallery's handler counts the latch down once the printer has answered
                        FileSystemGallery.latch = new CountDownLatch(1);
                        if(context.stopOthers) return result;
                        context.pc.fileSystemGet(context.currentDirectory, file, true);
                        // Waits with no timeout; only a code 2 or 5 reaching the gallery's handler
                        // releases it.
                        FileSystemGallery.latch.await();
                        // Returning here skips caching, so the bytes fetched during this wait are
                        // not stored.
                        if(context.stopOthers) return result;
                        FileSystemGallery.latch = null;
                        // Raw bytes are cached rather than the bitmap, and they are decoded again
                        // on each later cache hit.
                        FileSystemGallery.thumbStore.put(path, context.pc.usbFileData);
                        file.bitmap = BitmapFactory.decodeByteArray(context.pc.usbFileData, 0, context.pc.usbFileData.length);
                    }
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Posts the gallery's failure code, which may also release a deferred file
                    // fetch.
                    context.handler.sendEmptyMessage(2);
                }
            }
            // decodeByteArray returns null for bytes it cannot decode, so the result can be null
            // and the placeholder is shown.
            result = file.bitmap;
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }
}
