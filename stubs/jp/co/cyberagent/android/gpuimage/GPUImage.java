// Stand-in for GPUImage 1.x's GPUImage: the library renders with OpenGL ES, which cannot run on the
// JVM, so this applies its filter on the CPU (see GPUImageFilter). Only the members the app calls.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE, CENTER_CROP }

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }

    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(image);
    }

    /** A new bitmap: the given one with the current filter applied. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return filter.apply(bitmap);
    }

    public void deleteImage() {
        image = null;
    }

    /**
     * Writes the filtered image as a PNG under the public Pictures folder, as folder/fileName (the
     * library's own place for it), then calls the listener on the main thread with the file's Uri.
     * A failed write throws and the listener is not called.
     */
    public void saveToPictures(String folder, String fileName, OnPictureSavedListener listener) {
        // This writes on the calling thread, where the library saves in a background task, so a
        // slow write blocks the caller here.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folder + "/" + fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            getBitmapWithFilterApplied().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPictureSaved(Uri.fromFile(file)));
    }
}
