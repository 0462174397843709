// Stand-in for the phone's MediaStore provider (authority "media"): Robolectric serves none, so this
// one indexes the image and video files under a folder, one bucket per sub-folder. It answers the
// queries the gallery and the app make (the columns below, selections of "column op ?" terms joined
// by AND with their arguments, sorts by columns, item URIs ending in an id) and opens the files, from
// which ContentResolver.loadThumbnail (behind MediaStore's Thumbnails.getThumbnail) makes thumbnails.
// Registered by the start runner and the tests.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderMediaProvider extends ContentProvider {
    static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "webm", "mkv");
    static final String[] COLUMNS = {MediaColumns._ID, MediaColumns.DATA, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE,
            MediaColumns.BUCKET_ID, MediaColumns.BUCKET_DISPLAY_NAME, MediaColumns.DATE_TAKEN, MediaColumns.ORIENTATION};
    static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|==|!=|<>|>=|<=|>|<)\\s*\\?\\s*");

    final File root;
    /** Ids by path, given in path order when first seen, so they stay put as files come and go. */
    final Map<String, Long> ids = new HashMap<>();

    public FolderMediaProvider(File root) {
        this.root = root;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Selections here are limited to "column op ?" terms joined by AND, and any other term
        // throws IllegalArgumentException, while the platform MediaStore provider takes a full
        // SQLite WHERE clause.
        String[] terms = selection == null || selection.trim().isEmpty() ? new String[0] : selection.split("(?i)\\s+AND\\s+");
        for (Map<String, Object> row : scan(uri)) {
            boolean match = true;
            for (int i = 0; i < terms.length && match; i++) {
                Matcher m = TERM.matcher(terms[i]);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Selection term not understood: " + terms[i]);
                }
                match = holds(row.get(m.group(1)), m.group(2), selectionArgs[i]);
            }
            if (match) {
                rows.add(row);
            }
        }
        if (sortOrder != null) {
            for (String key : reversed(sortOrder.split(","))) {
                String[] parts = key.trim().split("\\s+");
                boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
                rows.sort((a, b) -> (descending ? -1 : 1) * compare(a.get(parts[0]), String.valueOf(b.get(parts[0]))));
            }
        }
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(cursor.getColumnName(i));
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        List<Map<String, Object>> rows = scan(uri);
        if (isItem(uri)) {
            return rows.isEmpty() ? null : (String) rows.get(0).get(MediaColumns.MIME_TYPE);
        }
        return uri.getPathSegments().contains("video") ? "vnd.android.cursor.dir/video" : "vnd.android.cursor.dir/image";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Map<String, Object>> rows = isItem(uri) ? scan(uri) : Collections.emptyList();
        if (rows.isEmpty()) {
            throw new FileNotFoundException("No media for " + uri);
        }
        // The file is always opened read-only, whatever mode asks, whereas the platform MediaStore
        // provider also opens media for writing.
        return ParcelFileDescriptor.open(new File((String) rows.get(0).get(MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Read only, like the gallery's use of it. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null and adds no row, unlike the platform MediaStore provider, which inserts the
        // values and returns the new item's URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and always returns 0, where the platform MediaStore provider updates the
        // matching rows and returns their count.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and always returns 0, where the platform MediaStore provider deletes the
        // matching rows and returns their count.
        return 0;
    }

    static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    /** Rows of the images (or videos, for a video URI) under root; only the one row for an item URI. */
    synchronized List<Map<String, Object>> scan(Uri uri) {
        boolean video = uri.getPathSegments().contains("video");
        TreeSet<String> paths = new TreeSet<>();
        collect(root, video ? VIDEOS : IMAGES, paths);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String path : paths) {
            if (!ids.containsKey(path)) {
                ids.put(path, ids.size() + 1L);
            }
            long id = ids.get(path);
            if (isItem(uri) && id != Long.parseLong(uri.getLastPathSegment())) {
                continue;
            }
            File file = new File(path);
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            Map<String, Object> row = new HashMap<>();
            row.put(MediaColumns._ID, id);
            row.put(MediaColumns.DATA, path);
            row.put(MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaColumns.MIME_TYPE, (video ? "video/" : "image/") + (extension.equals("jpg") ? "jpeg" : extension));
            row.put(MediaColumns.BUCKET_ID, file.getParent().toLowerCase().hashCode());
            row.put(MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            row.put(MediaColumns.DATE_TAKEN, file.lastModified());
            row.put(MediaColumns.ORIENTATION, 0);
            if (!video) {
                readExif(file, row);
            }
            rows.add(row);
        }
        return rows;
    }

    static void collect(File folder, List<String> extensions, TreeSet<String> paths) {
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                collect(f, extensions, paths);
            } else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1))) {
                paths.add(f.getAbsolutePath());
            }
        }
    }

    /** Date taken and orientation from the EXIF data, where the file has them. */
    static void readExif(File file, Map<String, Object> row) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (taken != null) {
                row.put(MediaColumns.DATE_TAKEN, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(taken).getTime());
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            row.put(MediaColumns.ORIENTATION, orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        } catch (Exception e) {
            // No readable EXIF data: the file's time and no rotation stand.
        }
    }

    static boolean holds(Object value, String op, String arg) {
        if (value == null || arg == null) {
            return false;
        }
        int c = compare(value, arg);
        switch (op) {
            case "=": case "==": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            default: return c < 0;
        }
    }

    /** Compares as numbers where both sides are numbers, else as text. */
    static int compare(Object value, String other) {
        try {
            return Double.compare(Double.parseDouble(String.valueOf(value)), Double.parseDouble(other));
        } catch (NumberFormatException e) {
            return String.valueOf(value).compareTo(other);
        }
    }

    static List<String> reversed(String[] keys) {
        List<String> list = new ArrayList<>(Arrays.asList(keys));
        Collections.reverse(list);
        return list;
    }
}
