// Stand-in for the phone-case server (Phonecase.SERVER_URL) and for the image search behind
// SearchFragment.SEARCH_URL, here because neither service can be reached from this machine. An
// HTTP server on 127.0.0.1 answering from a folder:
//   phones/iphone/<model>/ and phones/android/<model>/, each with case.png (the phone),
//   total.png (the clear case) and crop.png (the case outline, transparent where the picture shows);
//   categories/<category>/ holding the designs, the first of them also the category's icon;
//   search/ holding the images the search finds by name.
// Image ids are URL-encoded paths under the folder, so the app can append them to its addresses.
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhonecaseServer {

    final File root;
    final HttpServer server;

    /** Serves the folder on 127.0.0.1 at the port given (0: any free port). */
    public PhonecaseServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The value for Phonecase.SERVER_URL. */
    public String caseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/case/";
    }

    /** The value for SearchFragment.SEARCH_URL. */
    public String searchUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/search?q=";
    }

    public void stop() {
        server.stop(0);
    }

    void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String arg = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        try {
            if (path.endsWith("/getImage") || path.equals("/image")) {
                File f = new File(root, arg).getCanonicalFile();
                if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
                    send(ex, 404, new byte[0], "text/plain");
                } else {
                    send(ex, 200, Files.readAllBytes(f.toPath()), f.getName().endsWith(".png") ? "image/png" : "image/jpeg");
                }
                return;
            }
            JSONArray result = new JSONArray();
            if (path.equals("/case/PhoneList")) {
                String type = "1".equals(arg) ? "iphone" : "android";
                for (File model : list(new File(root, "phones/" + type))) {
                    String dir = "phones/" + type + "/" + model.getName() + "/";
                    result.put(new JSONObject().put("name", model.getName()).put("id", id(dir))
                            .put("case_phone_image", id(dir + "case.png")).put("total_image", id(dir + "total.png"))
                            .put("total_crop_image", id(dir + "crop.png")).put("device_type", type));
                }
            } else if (path.equals("/case/CategoryList")) {
                for (File category : list(new File(root, "categories"))) {
                    File[] designs = list(category);
                    String icon = designs.length > 0 ? id("categories/" + category.getName() + "/" + designs[0].getName()) : "";
                    result.put(new JSONObject().put("id", id(category.getName())).put("name", category.getName())
                            .put("uncheck_icon_image", icon).put("check_icon_image", icon));
                }
            } else if (path.equals("/case/ImageInCategoryList")) {
                for (File design : list(new File(root, "categories/" + new File(arg).getName()))) {
                    String image = id("categories/" + design.getParentFile().getName() + "/" + design.getName());
                    result.put(new JSONObject().put("id", image).put("image", image).put("preview_image", image));
                }
            } else if (path.equals("/search")) {
                for (File image : list(new File(root, "search"))) {
                    if (matches(image.getName().toLowerCase(), arg.toLowerCase().trim().split("\\s+"))) {
                        result.put(new JSONObject().put("title", image.getName()).put("link",
                                "http://127.0.0.1:" + server.getAddress().getPort() + "/image?name=" + id("search/" + image.getName())));
                    }
                }
                send(ex, 200, new JSONObject().put("items", result).toString().getBytes("UTF-8"), "application/json");
                return;
            } else {
                send(ex, 404, new byte[0], "text/plain");
                return;
            }
            send(ex, 200, new JSONObject().put("result", result).toString().getBytes("UTF-8"), "application/json");
        } catch (org.json.JSONException e) {
            send(ex, 500, new byte[0], "text/plain");
        }
    }

    static boolean matches(String name, String[] words) {
        for (String w : words) {
            if (!name.contains(w)) {
                return false;
            }
        }
        return true;
    }

    static String id(String path) throws IOException {
        return URLEncoder.encode(path, "UTF-8");
    }

    /** The entries of a folder by name; none when it is missing. */
    static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
