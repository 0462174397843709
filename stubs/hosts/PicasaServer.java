// Stand-in for the Picasa Web Albums feed service, here because that outside service cannot be
// reached here. It serves on 127.0.0.1, from a folder (a sub-folder per album, its files the
// photos), the album and photo feeds in the Atom XML PicasaGridFragment reads, at feedUrl() and
// feedUrl()/albumid/{album}, the images under /image/, and each album's cover, its first photo, at
// coverUrl() + {album}, a URL of its own as in the service's feed. Feeds asked for without an OAuth
// token are refused (401), as the service refuses them. The Facebook stand-in
// (com.facebook.GraphRequest) serves with it too: its photos, and its covers at
// coverUrl() + {album}/picture, as the Graph API answers them (what follows the album is ignored).
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PicasaServer {

    private static final String FEED_PATH = "/data/feed/api/user/default";

    private final File folder;
    private final HttpServer server;

    /** Serves the folder on 127.0.0.1 at the port given (0: any free port). */
    public PicasaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of the album feed, to set as PicasaGridFragment.FEED_URL. */
    public String feedUrl() {
        return base() + FEED_PATH;
    }

    /** The address an album's cover is at once its name is appended; the Graph host of the Facebook stand-in. */
    public String coverUrl() {
        return base() + "/cover/";
    }

    /** The address of a photo in the folder's album sub-folders. */
    public String imageUrl(File photo) {
        return base() + "/image/" + encode(photo.getParentFile().getName()) + "/" + encode(photo.getName());
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the path is read, so query parameters the service honours, such as kind or
        // thumbsize, change nothing here.
        String path = exchange.getRequestURI().getPath();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] body;
        int code = 200;
        String[] parts = path.split("/");
        File image = path.startsWith("/image/") ? new File(folder, path.substring(7))
                : parts.length > 2 && parts[1].equals("cover") ? first(new File(folder, parts[2])) : null;
        if (image != null && image.isFile()) {
            body = Files.readAllBytes(image.toPath());
        } else if (!path.startsWith(FEED_PATH)) {
            code = 404;
            body = new byte[0];
        } else if (!auth.startsWith("OAuth ") || auth.equals("OAuth null") || auth.trim().equals("OAuth")) {
            code = 401;
            body = "Token invalid".getBytes("UTF-8");
        } else if (path.contains("/albumid/")) {
            String album = path.substring(path.indexOf("/albumid/") + 9);
            body = feed(new File(folder, album), album).getBytes("UTF-8");
        } else {
            body = feed(folder, null).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The album list when album is null, else the photos of that album. */
    private String feed(File dir, String album) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'>\n");
        File[] entries = dir.listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (File entry : entries) {
                if (album == null ? !entry.isDirectory() : !entry.isFile()) {
                    continue;
                }
                String name = entry.getName();
                String id = feedUrl() + "/albumid/" + (album == null ? encode(name) : encode(album) + "/photoid/" + encode(name));
                String image = album == null ? coverUrl() + encode(name) : imageUrl(entry);
                xml.append("<entry><id>").append(escape(id)).append("</id><published>")
                        .append(iso.format(new Date(entry.lastModified()))).append("</published><title>")
                        .append(escape(name)).append("</title><summary></summary><media:group><media:content url='")
                        .append(escape(image)).append("' medium='image'/><media:thumbnail url='")
                        .append(escape(image)).append("'/></media:group></entry>\n");
            }
        }
        return xml.append("</feed>\n").toString();
    }

    /** The album's first photo by name; null when it has none. */
    private static File first(File album) {
        File[] photos = album.listFiles(File::isFile);
        if (photos == null || photos.length == 0) {
            return null;
        }
        Arrays.sort(photos);
        return photos[0];
    }

    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }
}
