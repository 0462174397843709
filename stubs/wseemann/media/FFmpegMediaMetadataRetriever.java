// Stand-in for wseemann's FFmpegMediaMetadataRetriever: the served aar carries only Android-native
// libraries, which cannot load on the JVM, so this hands on to android.media.MediaMetadataRetriever.
// Only the members the app calls are here.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {

    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_ROTATE = "rotate";

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        retriever.setDataSource(path);
    }

    /**
     * Any key but rotate returns duration, unlike the library's per-key lookup.
     */
    public String extractMetadata(String key) {
        return retriever.extractMetadata(METADATA_KEY_ROTATE.equals(key)
                ? MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION : MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    public Bitmap getFrameAtTime() {
        return retriever.getFrameAtTime();
    }

    public Bitmap getFrameAtTime(long timeUs) {
        return retriever.getFrameAtTime(timeUs);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }
}
