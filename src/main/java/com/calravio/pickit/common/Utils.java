/*
 * Static helpers shared by the app: stream and file copying, unpacking bundled zip assets into the
 * cache, EXIF and bitmap-size checks, sizing a preview view for a print, one cached bitmap for the
 * picture being printed, alert dialogs, and network fetches. Loading the class also loads the
 * native ImageProcessing library that preparePrint calls into. getSharedBitmap and
 * recycleSharedBitmap share the static sharedBitmap and sharedBitmapUri fields, so callers see one
 * decoded image at a time. checkUpdateAvailable works with checkAndShowNewVersionDialog through a
 * SharedPreferences float and the updateAlertAlreadyShown flag: the dialog check runs once from
 * stored data, then again after a background fetch refreshes that value.
 */
package com.calravio.pickit.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.BitmapUtils;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.ImageUtils;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.print.ppvp.P2PService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * All members are static; the mutable static fields below are process-wide state read and written
 * without locks.
 */
public class Utils {
    /**
     * Uri of the image currently held in sharedBitmap; getSharedBitmap compares each requested Uri
     * with it to decide whether to reuse the bitmap or decode again.
     */
    public static Uri sharedBitmapUri = null;
    /**
     * Print-size bitmap owned by this class: getSharedBitmap recycles it when the Uri changes and
     * recycleSharedBitmap frees it, so callers must not recycle it themselves or keep it across
     * those calls.
     */
    public static Bitmap sharedBitmap = null;
    /**
     * Set just before the update dialog is shown and cleared when its update button is pressed;
     * while it is true, checkAndShowNewVersionDialog does nothing.
     */
    static boolean updateAlertAlreadyShown = false;

    static {
        // Runs once when the class is first loaded; if the library cannot be loaded the
        // initializer fails and every static member of the class becomes unusable, not only
        // preparePrint.
        System.loadLibrary("ImageProcessing");
    }

    /**
     * Declared native, so its body lives in the ImageProcessing library loaded above; nothing in
     * this class interprets the int it returns.
     */
    public native static int preparePrint(String jfilename, String outfilename, int width, int height, int orientation, int type);

    /**
     * Reads the EXIF orientation tag. Any failure, including an unreadable file or a missing tag
     * (parseInt of null throws), leaves the default 1, the EXIF value for normal upright
     * orientation.
     */
    public static int getOrientation(String imageFileName) {
        int orientation = 1;
        try {
            ExifInterface exif = new ExifInterface(imageFileName);
            orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (Exception ex) {
        }

        return orientation;
    }

    /**
     * Formats as two-digit month and day: month 3, day 5 gives "03-05".
     */
    public static String dateToMonthDayString(Date date) {
        // Locale.UK keeps the digits Western whatever the device locale.
        DateFormat df = new SimpleDateFormat("MM-dd", Locale.UK);
        return df.format(date);
    }

    /**
     * Same pattern as dateToMonthDayString with "-" and a four-digit year appended; Locale.UK
     * again keeps Western digits.
     */
    public static String dateToMonthDayYearString(Date date) {
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.UK);
        return df.format(date);
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels for the current display density;
     * below HONEYCOMB, or when the theme does not define the attribute, it falls back to a fixed
     * 96 pixels.
     */
    public static int getActionBarSize(Context context) {
        int actionBarHeight = 96;
        TypedValue tv = new TypedValue();
        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());

        return actionBarHeight;
    }

    /**
     * Copies in to out through a 1 KB buffer until end of stream; neither stream is flushed or
     * closed here, so the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Only the bytes actually read are written, since the last chunk usually fills the buffer
        // only partly.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the whole input file with one FileChannel.transferTo call starting at position 0,
     * then closes both streams, so the caller cannot use them afterward.
     */
    public static void copyFile(FileInputStream inStream, FileOutputStream outStream) throws IOException {
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Opens src and creates or truncates dst, then hands both to the channel overload, which
     * closes them once the copy succeeds.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        copyFile(inStream, outStream);
    }

    /**
     * Path and File overloads chain into readFile(InputStream) through a buffered file stream;
     * that last overload reads and closes it.
     */
    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    public static byte[] readFile(File file) throws IOException {
        // Open file
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        return readFile(is);
    }

    /**
     * Collects bytes one read() at a time for as long as available() reports pending data, then
     * closes the stream; the loop ends as soon as available() returns 0.
     */
    public static byte[] readFile(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Read the available data byte by byte
        while (is.available() > 0) {
            bos.write(is.read());
        }

        is.close();

        return bos.toByteArray();
    }

    /**
     * Both temp paths sit directly in the cache directory, which the system may clear when storage
     * runs low; the file names come from Constants.
     */
    public static String getTempPreviewFilePath(Context c) {
        return c.getCacheDir() + "/" + Constants.PREVIEW_FILE_NAME;
    }

    public static String getTempCollageFilePath(Context c) {
        return c.getCacheDir() + "/" + Constants.COLLAGE_FILE_NAME;
    }

    /**
     * Deletes children depth-first so each directory is already empty when its own delete runs,
     * because File.delete refuses non-empty directories. Individual failures are ignored. A plain
     * file passed in is simply deleted.
     */
    public static void deleteDirectoryRecursive(File dir) {
        // Loop over all files/directories in directory
        if (dir.isDirectory()) for (File f : dir.listFiles()) {
            // If directory then delete recursively
            if (f.isDirectory()) {
                deleteDirectoryRecursive(f);
            }
            // If file then delete
            else {
                f.delete();
            }
        }
        // Delete directory itself
        dir.delete();
    }

    /**
     * Unpacks without forcing, so an existing cache folder already stamped for the installed
     * version is kept.
     */
    public static void unpackZipToCache(final Context context, String zipName) {
        unpackZipToCache(context, zipName, false);
    }

    /**
     * Writes every file entry of the zip stream under path, mirroring the entry names as
     * subfolders. The zip stream is not closed here; the caller's stream stays in its hands.
     */
    public static void unpackZipToCache(final Context context, InputStream assetFile, String path) throws Exception {
        ZipInputStream zis = new ZipInputStream(assetFile);
        ZipEntry ze;

        while ((ze = zis.getNextEntry()) != null) {
            if (!ze.isDirectory()) {
                byte[] buffer = new byte[1024];
                File f = new File(path + File.separator + ze.getName());
                // Directory entries are skipped, so each file's parent folders have to be created
                // from its own path.
                f.getParentFile().mkdirs();
                Log.d("test", "ZIP ENTRY: " + f.getAbsolutePath());
                FileOutputStream fos = new FileOutputStream(f);

                int bufferLength;
                // read on the zip stream returns -1 at the end of the current entry, not of the
                // whole archive, so this loop copies one file.
                while ((bufferLength = zis.read(buffer, 0, buffer.length)) != -1) {
                    fos.write(buffer, 0, bufferLength);
                }
                fos.close();
            }
            zis.closeEntry();
        }
    }

    /**
     * Keeps an unpacked copy of assets/<zipName>.zip in cache/<zipName>. A marker file named
     * <versionName>.ver, written only after a complete unpack, shows the folder matches the
     * installed version; when it is missing, or forceUnzip is set, the folder is deleted and
     * rebuilt. Unpacking runs on a new thread and this method returns at once, so callers cannot
     * assume the files exist yet.
     */
    public static void unpackZipToCache(final Context context, final String zipName, boolean forceUnzip) {
        try {
            boolean recreate = true;
            final File assetsDir = new File(context.getCacheDir() + File.separator + zipName);

            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (assetsDir.exists()) {
                if (!forceUnzip) {
                    // For version name V the marker is cache/<zipName>/V.ver; after an update the
                    // name differs, the marker is not found and the old folder is removed.
                    File versionFile = new File(assetsDir.getAbsolutePath() + File.separator + pInfo.versionName + ".ver");
                    if (versionFile.exists()) {
                        recreate = false;
                    } else
                        deleteDirectoryRecursive(assetsDir);
                } else
                    deleteDirectoryRecursive(assetsDir);

            }

            if (recreate) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AssetManager assetManager = null;
                        try {
                            assetManager = context.getAssets();
                            InputStream assetFile = assetManager.open(zipName + ".zip");
                            unpackZipToCache(context, assetFile, assetsDir.getAbsolutePath());
                            // The marker is written last, so an unpack that throws midway leaves
                            // none and the next call deletes the partial folder and starts over;
                            // only the marker's existence is checked later.
                            File versionFile = new File(assetsDir.getAbsolutePath() + File.separator + pInfo.versionName + ".ver");
                            FileOutputStream fos = new FileOutputStream(versionFile);
                            fos.write(0);
                            fos.close();
                        } catch (Exception ex) {
                            // Failures are only printed; the caller is never told the unpack did
                            // not finish.
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the direction from start to end in degrees, in the range -180 to 180, measured in
     * screen coordinates where y grows downward.
     */
    public static double angleBetweenLinesInDegrees(Point start, Point end) {
        // Example: start (0,0) and end (0,10) give atan2(10, 0) = 90 degrees, pointing down the
        // screen.
        double deltaX = end.x - start.x;
        double deltaY = end.y - start.y;

        double angleInRadians = Math.atan2(deltaY, deltaX);

        return Math.toDegrees(angleInRadians);
    }

    /**
     * Reads line by line and appends \n after each line, so \r\n endings become \n and any
     * non-empty result ends with \n. Decodes with the platform default charset and closes the
     * stream through the reader.
     */
    public static String getStringFromStream(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = getStringFromStream(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Signed turn in degrees from direction center-to-targetPt1 to direction center-to-targetPt2:
     * 90 and 100 give 10. Each direction lies in -180..180 and the difference is not wrapped, so
     * 170 and -170 give -340 rather than 20.
     */
    public static double calcRotationAngleInDegrees(Point centerPt, Point targetPt1, Point targetPt2) {
        // calculate angle in degrees
        double angle1 = angleBetweenLinesInDegrees(centerPt, targetPt1);
        double angle2 = angleBetweenLinesInDegrees(centerPt, targetPt2);
        double angle = angle2 - angle1;
        return angle;
    }

    /**
     * Builds a matrix that fits a square of side round(70 / density) pixels into width x height,
     * keeping it square and centered. Example: density 2 gives a 35-pixel square; into 140x100 it
     * scales by min(4, 2.857) = 2.857, becoming 100x100 offset 20 pixels horizontally.
     */
    public static Matrix setMatrixScaling(Context c, int width, int height) {
        Matrix m = new Matrix();

        int stickerSize = 70;
        final DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        int displaySize = Math.round(stickerSize / displayMetrics.density);

        RectF dst = new RectF(0f, 0f, width, height);
        RectF src = new RectF(0f, 0f, displaySize, displaySize);

        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        return m;
    }

    /**
     * Sizes the view from the visible window area left after the bars and padding, keeping ratio.
     * A portrait image starts at the full available height with width = height * ratio and shrinks
     * to the available width if it overflows; a landscape image takes the full available width
     * with height = width * ratio. The overloads below that work from pixel sizes pass ratio as
     * short side over long side.
     */
    public static void resizeViewAccodingToOrientation(Activity a, View imageView, boolean isPortraitImage, float ratio, int topBarSize, int bottomBarSize, int padding) {
        Rect r = new Rect();
        // getWindowVisibleDisplayFrame excludes the system bars, so windowWidth and windowHeight
        // are the area the app can draw in.
        a.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int windowWidth = r.right - r.left;
        int windowHeight = r.bottom - r.top;

        int width;
        int height;
        int possibleWidth;
        int possibleHeight;
        possibleWidth = windowWidth - padding;
        possibleHeight = windowHeight - (topBarSize + bottomBarSize + padding);

        // Portrait example: window 1080x1920, bars 150 + 150, padding 40, ratio 0.75 leave
        // 1040x1580; width ceil(1580 * 0.75) = 1185 exceeds 1040, so width becomes 1040 and height
        // ceil(1040 / 0.75) = 1387.
        height = possibleHeight;
        width = (int) Math.ceil(height * ratio);
        if (!isPortraitImage) {
            // Landscape example: with 1040 available and ratio 0.75, height is ceil(1040 * 0.75) =
            // 780.
            width = possibleWidth;
            height = (int) Math.ceil(width * ratio);
        } else {
            if (width > possibleWidth) {
                width = possibleWidth;
                height = (int) Math.ceil(width / ratio);
            }
        }

        Log.d("test", "resizeImageViewAccodingToImage: " + width + ", " + height + ", " + windowWidth + ", " + windowHeight + ", " + ratio);
        // Only LinearLayout and RelativeLayout params get the new size; under any other parent the
        // size stays as it was, though the padding is still cleared.
        if (imageView != null) {
            if (imageView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                lp.width = width;
                lp.height = height;

                imageView.setLayoutParams(lp);
            } else if (imageView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                lp.width = width;
                lp.height = height;

                imageView.setLayoutParams(lp);
            }

            imageView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * getDimension returns pixels already scaled for density; the int casts drop the fraction.
     */
    public static void resizeViewAccodingToOrientation(Activity a, View imageView, boolean isPortraitImage, float ratio) {
        int topBarSize = (int) (a.getResources().getDimension(R.dimen.top_bar_size));
        int bottomBarSize = (int) (a.getResources().getDimension(R.dimen.bottom_bar_size));
        int padding = (int) (a.getResources().getDimension(R.dimen.preview_image_padding));

        resizeViewAccodingToOrientation(a, imageView, isPortraitImage, ratio, topBarSize, bottomBarSize, padding);
    }

    /**
     * Uses the print's PRINT_WIDTH / PRINT_HEIGHT ratio rather than the image's own.
     */
    public static void resizeViewAccodingToOrientation(Activity a, View imageView, boolean isPortraitImage) {
        float ratio = (float) Constants.PRINT_WIDTH / Constants.PRINT_HEIGHT;
        resizeViewAccodingToOrientation(a, imageView, isPortraitImage, ratio);
    }

    /**
     * The file at uri.getPath() only decides portrait or landscape; the size follows the print
     * ratio.
     */
    public static void resizeViewAccodingToImage(Activity a, View view, Uri uri) {
        boolean isPortraitImage = ImageUtils.isPortraitImage(a, uri.getPath());
        resizeViewAccodingToOrientation(a, view, isPortraitImage);
    }

    /**
     * Turns pixel sizes into a short-over-long ratio: 600x800 is portrait with 0.75, while 800x600
     * is landscape and 800/600 is inverted to 0.75. A square counts as portrait with ratio 1.
     */
    public static void resizeViewAccodingToImage(Activity a, View view, int width, int height) {
        boolean isPortraitImage = false;
        float ratio = (float) width / height;
        if (width <= height) {
            isPortraitImage = true;
        } else {
            ratio = 1 / ratio;
        }

        resizeViewAccodingToOrientation(a, view, isPortraitImage, ratio);
    }

    /**
     * Returns the single cached print-size bitmap. A different non-null uri recycles the old
     * bitmap and decodes the new one; a null uri reuses whatever Uri is already cached. Decode
     * failures return null while sharedBitmapUri keeps the new value, so the next call tries
     * again.
     */
    public static Bitmap getSharedBitmap(Context c, Uri uri) {
        // Dropping a bitmap recycled elsewhere lets the null check below trigger a fresh decode.
        if (sharedBitmap != null && sharedBitmap.isRecycled()) {
            Log.d("test", "getSharedBitmap bitmap was recycled");
            sharedBitmap = null;
        }

        if (uri != null) {
            if (sharedBitmapUri == null || !uri.equals(sharedBitmapUri)) {
                if (sharedBitmap != null) {
                    Log.d("test", "getSharedBitmap recycling current bitmap");
                    // Recycling frees the pixels at once; any caller still holding the old
                    // reference now holds a recycled bitmap.
                    sharedBitmap.recycle();
                    sharedBitmap = null;
                }
                sharedBitmapUri = uri;
            } else
                Log.d("test", "getSharedBitmap reusing same bitmap");
        }
        if (sharedBitmap == null && sharedBitmapUri != null) {
            try {
                // Decoded at PRINT_WIDTH x PRINT_HEIGHT, then passed through
                // BitmapUtils.convertToMutable; that second result is what gets cached.
                sharedBitmap = LargeImageOpener.getScaledAndRotatedBitmap(c, sharedBitmapUri, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, false);
                Log.d("test", "Shared bitmap size: " + sharedBitmap.getWidth() + ", " + sharedBitmap.getHeight() + ", " + Constants.PRINT_WIDTH + ", " + Constants.PRINT_HEIGHT);
                sharedBitmap = BitmapUtils.convertToMutable(c, sharedBitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
                sharedBitmap = null;
            } catch (Error e) {
                e.printStackTrace();
                sharedBitmap = null;
            }
        }

        return sharedBitmap;
    }

    /**
     * Frees the pixels but keeps sharedBitmapUri, so a later getSharedBitmap(c, null) decodes the
     * same image again.
     */
    public static void recycleSharedBitmap() {
        if (sharedBitmap != null && !sharedBitmap.isRecycled()) {
            Log.d("test", "getSharedBitmap bitmap was recycled");
            sharedBitmap.recycle();
            sharedBitmap = null;
        }
    }

    /**
     * Swaps b's background to pushID while a finger is down and back to pullID on release or
     * cancel. Returning false leaves the event unconsumed, so the view's own click handling still
     * runs.
     */
    public static void setPushPullBackgroundResourceForView(View b, final int pullID, final int pushID) {
        b.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        b.setBackgroundResource(pushID);
                        break;
                    case MotionEvent.ACTION_UP:
                        b.setBackgroundResource(pullID);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        b.setBackgroundResource(pullID);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * From API level 11 the view is truly rotated; earlier, a zero-length rotate animation about
     * its center with fillAfter keeps it drawn at angle, which changes drawing only, not where it
     * receives touches.
     */
    public static void setViewRotation(View v, float angle) {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            v.setRotation(angle);
        } else {
            RotateAnimation rotate = new RotateAnimation(angle, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setFillAfter(true);
            v.setAnimation(rotate);
        }
    }

    /**
     * Returns the DATA column (the file path) of the external MediaStore image with this _ID, or
     * null when no row matches or the query throws. The id is passed as a selection argument
     * instead of being joined into the selection text.
     */
    public static String getUriFromImageID(Context context, long id) {
        String imageUri = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] columns = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA};
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, MediaStore.Images.Media._ID + "=?",
                    new String[]{"" + id}, null);
            // On a fresh cursor moveToNext moves to the first row; only that row is read.
            if (cursor.moveToNext()) {
                imageUri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return imageUri;
    }

    /**
     * Shows a cannot-connect alert whose settings button opens the system Wi-Fi picker through the
     * PICK_WIFI_NETWORK action; the OK button only dismisses it.
     */
    public static void showLollipopAlert(final Context c) {
        new AlertDialog.Builder(c).setTitle(c.getResources().getString(R.string.cannot_connect))
                .setMessage(c.getResources().getString(R.string.lollipop_problem))
                .setNegativeButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setPositiveButton(R.string.settings_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        c.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Decodes an asset into a bitmap, returning null when the asset is missing, cannot be decoded,
     * or decoding runs out of memory.
     */
    public static Bitmap getBitmapFromAssets(Context c, String fileName) {
        try {
            AssetManager assetManager = c.getAssets();
            InputStream istr = assetManager.open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(istr);

            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the version stored by checkUpdateAvailable (0 when nothing is stored) and, if it is
     * greater than the installed versionName parsed as a float, posts a non-cancelable dialog to
     * handler's thread. Any failure, such as a versionName that Float.parseFloat rejects, silently
     * skips the dialog.
     */
    static void checkAndShowNewVersionDialog(final Context c, final Handler handler) {
        try {
            if (!updateAlertAlreadyShown) {
                SharedPreferences prefs = c.getSharedPreferences("app_update", Context.MODE_PRIVATE);
                float newVersion = prefs.getFloat("app_latest_version", 0.0f);

                float currentVersion = Float.parseFloat(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
                Log.d("test", "Version found: " + newVersion + ", " + currentVersion);
                if (newVersion > currentVersion) {
                    handler.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(c);

                            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.new_version, null);

                            TextView text = (TextView) layout.findViewById(R.id.text);
                            text.setMovementMethod(LinkMovementMethod.getInstance());

                            alert.setTitle(c.getString(R.string.new_version_available));
                            alert.setView(layout);
                            alert.setCancelable(false);
                            alert.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing the flag lets a later check show the dialog again,
                                    // so the prompt keeps returning until the installed version
                                    // catches up.
                                    updateAlertAlreadyShown = false;
                                    Uri marketUri = Uri.parse("market://details?id=" + c.getApplicationInfo().packageName);
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    c.startActivity(marketIntent);
                                }
                            });
                            // Set as the dialog is built; the dialog is non-cancelable, so it
                            // closes through the update button, which clears the flag again.
                            updateAlertAlreadyShown = true;
                            alert.show();
                        }
                    });
                }
            }
        } catch (Exception ex) {
        } catch (Error e) {
        }
    }

    /** Store page address; the package name and "&hl=en" follow it. */
    public static String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Shows the dialog right away from the last stored version, then on a new thread fetches the
     * store page, takes the text of the sibling elements of any element whose own text contains
     * "Current Version", parses it as a float, stores it and checks again. The loops overwrite
     * newVersionString, so the last sibling of the last match wins; with no match the empty string
     * fails to parse and nothing is stored.
     */
    public static void checkUpdateAvailable(final Context c, final Handler handler) {
        checkAndShowNewVersionDialog(c, handler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("test", "Checking url: " + STORE_URL + c.getApplicationInfo().packageName + "&hl=en");
                    String newVersionString = "";
                    // The fetch waits up to 30 seconds and sends a fixed browser user agent and
                    // referrer.
                    final Document document = Jsoup.connect(STORE_URL + c.getApplicationInfo().packageName + "&hl=en").timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();
                    if (document != null) {
                        final Elements element = document.getElementsContainingOwnText("Current Version");
                        Log.d("test", "New version element: " + element);
                        for (Element ele : element) {
                            if (ele.siblingElements() != null) {
                                Elements sibElemets = ele.siblingElements();
                                for (Element sibElemet : sibElemets) {
                                    newVersionString = sibElemet.text();
                                }
                            }
                        }
                    }
                    Log.d("test", "New version string: " + newVersionString);
                    float newVersion = Float.parseFloat(newVersionString);

                    SharedPreferences sharedPref = c.getSharedPreferences("app_update", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putFloat("app_latest_version", newVersion);
                    // commit returns only after the value is written, before the recheck below
                    // reads it.
                    editor.commit();

                    checkAndShowNewVersionDialog(c, handler);
                } catch (Exception ex) {
                } catch (Error e) {
                }
            }
        }).start();
    }

    /**
     * Returns the body text of a GET to urlString when the response code is 200, and null for any
     * other code or any failure. The connection caches the response, so calling getResponseCode
     * twice sends one request.
     */
    public static String getStringFromUrl(String urlString) {
        try {
            Log.d("test", "Getting string from url: " + urlString);
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            System.out.println("Response Code: " + conn.getResponseCode());

            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                return getStringFromStream(is);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Like getStringFromUrl but returns the raw body bytes, read in 1 KB chunks until read returns
     * -1.
     */
    public static byte[] getDataFromUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            System.out.println("Response Code: " + conn.getResponseCode());

            if (conn.getResponseCode() == 200) {
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];

                int numRead;
                // Using >= 0 also accepts zero-length reads, which just repeat the loop.
                while ((numRead = in.read(bytes)) >= 0) {
                    bos.write(bytes, 0, numRead);
                }

                return bos.toByteArray();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the asset's text with every line ending in \n, or null if the asset cannot be opened
     * or read.
     */
    public static String getStringFromAssetFile(Context context, String assetFileName) {
        try {
            AssetManager amgr = context.getAssets();
            InputStream is = amgr.open(assetFileName);
            return getStringFromStream(is);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Opens url with ACTION_VIEW; startActivity throws ActivityNotFoundException when nothing on
     * the device can handle it.
     */
    public static void goToUrl(Activity activity, String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        activity.startActivity(launchBrowser);
    }

    /**
     * Returns the SHA-1 digest of input's UTF-8 bytes as 40 lowercase hex characters; if the
     * algorithm or encoding is unavailable it falls back to String.hashCode in decimal, which may
     * be negative and is not hex.
     */
    public static String makeSHA1Hash(String input) {
        String hash;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            byte[] buffer = input.getBytes("UTF-8");
            md.update(buffer);
            byte[] digest = md.digest();

            hash = "";
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // leading zeros survive: byte 0x0a gives "10a", then "0a".
                hash += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            }

            return hash;
        } catch (Exception ex) {

        }

        return (input.hashCode() + "");
    }

    /**
     * Resolves url as a host name on a new thread and blocks the caller until that thread ends. An
     * InetAddress never equals a String, so any lookup that returns without throwing yields true,
     * and any exception leaves false.
     */
    public static boolean isInternetAvailable(final String url) {
        // A one-element array lets the worker thread set a result that this method reads after
        // join.
        final boolean[] b = new boolean[]{false};
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!InetAddress.getByName(url).equals(""))
                            b[0] = true;

                    } catch (Exception e) {

                    }
                }
            });
            t.start();
            // join waits for the worker and makes its write to b[0] visible here.
            t.join();

        } catch (Exception ex) {

        }

        return b[0];
    }

    /**
     * Gets the photo's pixel size from the EXIF width and length tags, falling back to decoding
     * the bounds, then checks the short side against PRINT_WIDTH and the long side against
     * PRINT_HEIGHT whatever the orientation. If either falls short, a non-cancelable dialog lists
     * the minimum and the photo's size; nothing reports back to the caller.
     */
    public static void showLowResolutionWarningIfApplicable(Context c, Uri uri) {
        int width = 0;
        int height = 0;
        String filename = null;
        try {
            try {
                // A Uri that cannot be resolved to a real path falls back to its raw path
                // component.
                filename = LargeImageOpener.getRealPathFromURI(c, uri);
            } catch (Exception ex) {
                filename = uri.getPath();
            }

            ExifInterface exif = new ExifInterface(filename);
            width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // EXIF size is missing or unparsable here; inJustDecodeBounds reads only the header and
        // allocates no pixels, and if decoding fails outWidth and outHeight are set to -1.
        if (width == 0 || height == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);

            width = options.outWidth;
            height = options.outHeight;
        }

        boolean showWarning = false;

        // Example: a 3000x2000 landscape photo is checked as height 2000 against PRINT_WIDTH and
        // width 3000 against PRINT_HEIGHT.
        if (width < height) {
            if (width < Constants.PRINT_WIDTH || height < Constants.PRINT_HEIGHT)
                showWarning = true;
        } else {
            if (height < Constants.PRINT_WIDTH || width < Constants.PRINT_HEIGHT)
                showWarning = true;
        }

        if (showWarning) {
            String lowResolutionWarning = c.getString(R.string.minimum_required_resolution);
            String selectedResoltuion = c.getString(R.string.selected_photo_resolution);
            // Both sizes are written short side first, so a landscape photo appears as height x
            // width.
            if (width < height) {
                lowResolutionWarning = lowResolutionWarning + ": " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT + "\n" + selectedResoltuion + " " + width + "x" + height;
            } else {
                lowResolutionWarning = lowResolutionWarning + ": " + Constants.PRINT_HEIGHT + "x" + Constants.PRINT_WIDTH + "\n" + selectedResoltuion + " " + height + "x" + width;
            }
            lowResolutionWarning = lowResolutionWarning + "\n\n" + c.getString(R.string.print_resolution_warning1);
            lowResolutionWarning = lowResolutionWarning + "\n\n" + c.getString(R.string.print_resolution_warning2);

            // For one particular P2PService.brandName, matched case-insensitively, the composed
            // size text is discarded and replaced by three brand-specific resource strings.
            if (P2PService.brandName.equalsIgnoreCase("eprie")) {
                lowResolutionWarning = c.getString(R.string.eprie_only_resolution_message1);
                lowResolutionWarning = lowResolutionWarning + "\n\n" + c.getString(R.string.eprie_only_resolution_message2);
                lowResolutionWarning = lowResolutionWarning + "\n\n" + c.getString(R.string.eprie_only_resolution_message3);
            }

            final Dialog dialog = new Dialog(c);
            // requestWindowFeature has to come before setContentView, or the platform throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets the layout's own shape show without the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            dialog.setContentView(R.layout.dialog_resolution_warning);
            TextView tv = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
            tv.setText(c.getString(R.string.warning) + "\r\n\r\n" + lowResolutionWarning);
            // A missing or differently typed OK view only prints the exception; the dialog is
            // still shown.
            try {
                TextView buttonView = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
                buttonView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Same size check and message as showLowResolutionWarningIfApplicable, but the dialog also
     * shows a cancel view and reports the choice to handler as message what 0 for OK and 1 for
     * cancel. Returns true when the dialog was shown, so the caller should wait for that message;
     * false means the photo is large enough and no message will come.
     */
    public static boolean showLowResolutionWarningIfApplicableWithCancel(Context c, Uri uri, final Handler handler) {
        int width = 0;
        int height = 0;
        String filename = null;
        try {
            try {
                filename = LargeImageOpener.getRealPathFromURI(c, uri);
            } catch (Exception ex) {
                filename = uri.getPath();
            }

            ExifInterface exif = new ExifInterface(filename);
            width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (width == 0 || height == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);

            width = options.outWidth;
            height = options.outHeight;
        }

        boolean showWarning = false;

        if (width < height) {
            if (width < Constants.PRINT_WIDTH || height < Constants.PRINT_HEIGHT)
                showWarning = true;
        } else {
            if (height < Constants.PRINT_WIDTH || width < Constants.PRINT_HEIGHT)
                showWarning = true;
        }

        if (showWarning) {
            String lowResolutionWarning = c.getString(R.string.minimum_required_resolution);
            String selectedResoltuion = c.getString(R.string.selected_photo_resolution);
            if (width < height) {
                lowResolutionWarning = lowResolutionWarning + ": " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT + "\n" + selectedResoltuion + " " + width + "x" + height;
            } else {
                lowResolutionWarning = lowResolutionWarning + ": " + Constants.PRINT_HEIGHT + "x" + Constants.PRINT_WIDTH + "\n" + selectedResoltuion + " " + height + "x" + width;
            }
            lowResolutionWarning = lowResolutionWarning + "\n\n" + c.getString(R.string.print_resolution_warning1);
            lowResolutionWarning = lowResolutionWarning + "\n\n" + c.getString(R.string.print_resolution_warning2);

            if (P2PService.brandName.equalsIgnoreCase("eprie")) {
                lowResolutionWarning = c.getString(R.string.eprie_only_resolution_message1);
                lowResolutionWarning = lowResolutionWarning + "\n\n" + c.getString(R.string.eprie_only_resolution_message2);
                lowResolutionWarning = lowResolutionWarning + "\n\n" + c.getString(R.string.eprie_only_resolution_message3);
            }

            final Dialog dialog = new Dialog(c);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            dialog.setContentView(R.layout.dialog_resolution_warning);
            TextView tv = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
            tv.setText(c.getString(R.string.warning) + "\r\n\r\n" + lowResolutionWarning);
            try {
                TextView buttonView = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
                buttonView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The message is queued before dismiss; handler processes it later on its
                        // own looper.
                        handler.sendEmptyMessage(0);
                        dialog.dismiss();

                    }
                });

                buttonView = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_cancel);
                // Made visible explicitly so the cancel view appears whatever its visibility in
                // the layout.
                buttonView.setVisibility(View.VISIBLE);
                buttonView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handler.sendEmptyMessage(1);
                        dialog.dismiss();

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            dialog.setCancelable(false);
            dialog.show();

            return true;
        }

        return false;
    }

    /**
     * Re-shows a short toast to keep msg on screen for about nine seconds: once now, on every tick
     * of a 9000 ms countdown spaced duration ms apart (the first tick comes right at start), and
     * once at the end. Example: duration 2000 shows it at about 0, 2, 4, 6 and 8 seconds and at 9.
     * duration is the interval, not the total time.
     */
    public static void showToastForDuration(Context c, String msg, final int duration) {
        Toast toast = Toast.makeText(c, msg, Toast.LENGTH_SHORT);

        toast.show();

        CountDownTimer toastCountDown = new CountDownTimer(9000, duration) {
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            public void onFinish() {
                toast.show();
            }
        };
        toastCountDown.start();
    }

    /**
     * GradientDrawable takes eight values, an x and a y radius per corner in the order top-left,
     * top-right, bottom-right, bottom-left; each corner gets equal x and y, giving circular
     * corners.
     */
    public static void setCornerRadius(GradientDrawable drawable, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        float[] radii = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
        drawable.setCornerRadii(radii);
    }

    /**
     * Applies one radius to all four corners.
     */
    public static void setCornerRadius(GradientDrawable drawable, float radius) {
        drawable.setCornerRadius(radius);
    }
}
