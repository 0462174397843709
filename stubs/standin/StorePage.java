// A stand-in for the app store's product page, here because the update check
// (Utils.checkUpdateAvailable) reads the newest version from that page, which cannot be reached
// from here. Serves, on 127.0.0.1, a page for one package carrying the version it is given next to
// "Current Version"; Utils.STORE_URL is set to url().
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StorePage {
    final HttpServer server;

    public StorePage(final String packageName, final String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/details", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean known = query != null && query.startsWith("id=" + packageName + "&");
            byte[] body = (known ? "<html><body><div><span>Current Version</span><span>" + version
                    + "</span></div></body></html>" : "<html><body>Not found</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    /** The address for Utils.STORE_URL; the app appends its package name and "&hl=en". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/details?id=";
    }

    public void stop() {
        server.stop(0);
    }
}
