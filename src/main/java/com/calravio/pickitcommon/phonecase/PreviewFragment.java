/*
 * Builds the case preview and the print file on background threads and reports back through the
 * handler given by setHandler. On creation it loads the picture from a path, an http address or a
 * server id, and saves the server's case outline to cacheDir/crop.png. It draws the picture
 * covering the outline's size with the outline on top; only transparent outline pixels let it
 * show. preparePrint later draws the same picture covering a white print-sized bitmap, saves it as
 * a JPEG and queues one copy for the chosen printer.
 */
package com.calravio.pickitcommon.phonecase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calravio.pickit.common.Utils;
import com.calravio.pickitcommon.R;
import com.calravio.pickitcommon.common.Constants;
import com.calravio.pickitcommon.common.LargeImageOpener;
import com.calravio.pickitcommon.print.ppvp.P2PService;
import com.calravio.pickitcommon.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the chosen picture on the selected phone's case. casePath is a file path (album), an http
 * address (search) or a case server image id (design). Loading writes the case outline to
 * cacheDir/crop.png, whose transparent pixels are where the picture shows, and then sends
 * MESSAGE_PREPARE_DONE; preparePrint queues the picture, cut to the print size, and sends
 * MESSAGE_START_PRINT.
 */
public class PreviewFragment extends Fragment {

    /**
     * A leading "/" marks a file path, an "http" start marks a web address, and anything else is
     * an image id on the case server.
     */
    String casePath;
    Handler handler;
    ImageView previewView;
    /**
     * The full picture, kept for preparePrint; preview is the picture with the outline over it.
     */
    Bitmap picture;
    Bitmap preview;
    Context context;

    public PreviewFragment(String casePath) {
        this.casePath = casePath;
    }

    /**
     * Must be set before the view is created, since the loading thread sends its message to it.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phonecase_preview, container, false);
        previewView = (ImageView) v.findViewById(R.id.imageview_phonecase_preview);
        // The threads use the application context, which outlives the fragment's view.
        context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (casePath.startsWith("/")) {
                        // The file is decoded to cover 1024x1024: one side 1024 px, the other at
                        // least that, turned by its EXIF orientation.
                        picture = LargeImageOpener.getScaledAndRotatedBitmap(context, Uri.parse(casePath), 1024, 1024, false);
                    } else {
                        // Search results are full addresses; design ids are appended to the
                        // server's image URL.
                        byte[] data = Utils.getDataFromUrl(casePath.startsWith("http") ? casePath : Phonecase.GET_IMAGE_URL + casePath);
                        picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    byte[] outline = Utils.getDataFromUrl(Phonecase.GET_IMAGE_URL + Phonecase.phoneCaseCropImage);
                    // The outline bytes are saved unchanged under a fixed name, replacing the file
                    // from any earlier preview.
                    FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "crop.png"));
                    out.write(outline);
                    out.close();
                    Bitmap mask = BitmapFactory.decodeByteArray(outline, 0, outline.length);
                    Bitmap b = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(b);
                    // The picture goes under the outline at the outline's own size; the outline
                    // drawn after it hides all but its transparent pixels.
                    drawCovering(canvas, picture, b.getWidth(), b.getHeight());
                    canvas.drawBitmap(mask, 0, 0, null);
                    // Assigned only once the whole image is drawn, so preview stays null if any
                    // step fails.
                    preview = b;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent after success and after failure alike, so the handler may find preview
                // still null.
                handler.sendEmptyMessage(PhonecaseImageSelect.MESSAGE_PREPARE_DONE);
            }
        }).start();
        return v;
    }

    /**
     * Draws the bitmap centred and scaled to cover width x height, cutting off what overhangs.
     */
    static void drawCovering(Canvas canvas, Bitmap b, int width, int height) {
        // Scale is the larger ratio so both sides are covered. For a 1000x500 bitmap on 600x600,
        // scale is 1.2, giving 1200x600 drawn from x=-300, so 300 px are cut off each side.
        float scale = Math.max((float) width / b.getWidth(), (float) height / b.getHeight());
        float w = b.getWidth() * scale, h = b.getHeight() * scale;
        canvas.drawBitmap(b, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2),
                new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    public void updateViews() {
        // Must run on the main thread, after MESSAGE_PREPARE_DONE has reported the preview ready.
        previewView.setImageBitmap(preview);
    }

    public void preparePrint(final P2PService.PrinterDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap print = Bitmap.createBitmap(Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(print);
                    // White shows through wherever the picture has transparent pixels.
                    canvas.drawColor(0xffffffff);
                    drawCovering(canvas, picture, print.getWidth(), print.getHeight());
                    // A new temporary file for each print.
                    File f = File.createTempFile("phonecase", ".jpg", context.getCacheDir());
                    FileOutputStream out = new FileOutputStream(f);
                    print.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    // Given the same file as source and destination, with the file's own EXIF
                    // orientation and the configured sharpening.
                    Utils.preparePrint(f.getAbsolutePath(), f.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT,
                            Utils.getOrientation(f.getAbsolutePath()), Constants.sharpenMethod);
                    // Queues one copy for the device passed in.
                    PrintService.addPrintJob(f.getAbsolutePath(), 1, device);
                    handler.sendEmptyMessage(PhonecaseImageSelect.MESSAGE_START_PRINT);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also reached when picture never loaded, since drawCovering then cannot read
                    // its size; the handler gets MESSAGE_PREPARE_DONE instead of
                    // MESSAGE_START_PRINT.
                    handler.sendEmptyMessage(PhonecaseImageSelect.MESSAGE_PREPARE_DONE);
                }
            }
        }).start();
    }
}
