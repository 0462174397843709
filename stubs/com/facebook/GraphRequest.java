// Stand-in for the Facebook SDK's GraphRequest, here because the Graph API is an outside service
// that cannot be reached here. It answers `/me/albums` and `/{album}/photos` from the folder
// FOLDER: each sub-folder is an album (its name is its id), each file in it a photo. serve(), called
// first, serves FOLDER over http on 127.0.0.1 with hosts.PicasaServer and returns the Graph host:
// the photos, whose http URLs the answers give for `picture` and `images`, and, under the host,
// `{album}/picture`, the album's first photo. PAGE_SIZE items a page; `paging.next` leads to the
// next page. A request whose token is not the current one gets no JSON, as an error.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;

import hosts.PicasaServer;

public class GraphRequest {

    /** The folder the answers come from, set by whoever runs the app before serve(); without one every request fails. */
    public static String FOLDER = null;
    public static int PAGE_SIZE = 25;
    private static PicasaServer server;

    /**
     * Serves FOLDER on 127.0.0.1 at a free port, in place of any server started before, and returns
     * the Graph host to set as FacebookAlbums.GRAPH_URL.
     */
    public static String serve() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new PicasaServer(new File(FOLDER), 0);
        return server.coverUrl();
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    final AccessToken accessToken;
    private final String graphPath;
    private Callback callback;

    /**
     * parameters and httpMethod are ignored here; the SDK sends the parameters, such as fields,
     * with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Answers on the calling thread and calls the callback there before returning. */
    public GraphResponse executeAndWait() {
        JSONObject json = null;
        try {
            json = answer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GraphResponse response = new GraphResponse(this, json);
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private JSONObject answer() throws Exception {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return null;
        }
        String path = graphPath.split("\\?")[0];
        final boolean albums = path.equals("/me/albums");
        String[] parts = path.split("/");
        if (!albums && !(parts.length == 3 && parts[2].equals("photos"))) {
            return null;
        }
        File folder = albums ? new File(FOLDER) : new File(FOLDER, parts[1]);
        File[] entries = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return albums ? f.isDirectory() : f.isFile();
            }
        });
        if (entries == null) {
            return null;
        }
        Arrays.sort(entries);
        // Reads the offset this stub writes into paging.next; the Graph API's next is a full URL
        // with an after cursor.
        int offset = graphPath.contains("?offset=") ? Integer.parseInt(graphPath.substring(graphPath.lastIndexOf('=') + 1)) : 0;
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(entries.length, offset + PAGE_SIZE); i++) {
            JSONObject item = new JSONObject().put("id", entries[i].getName());
            if (albums) {
                item.put("name", entries[i].getName());
            } else {
                String url = server.imageUrl(entries[i]);
                item.put("picture", url);
                item.put("images", new JSONArray().put(new JSONObject().put("source", url)));
            }
            data.put(item);
        }
        JSONObject result = new JSONObject().put("data", data);
        if (offset + PAGE_SIZE < entries.length) {
            result.put("paging", new JSONObject().put("next", path + "?offset=" + (offset + PAGE_SIZE)));
        }
        return result;
    }
}
