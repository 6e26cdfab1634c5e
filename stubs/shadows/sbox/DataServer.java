/*
 * Stand-in for the plain-HTTP servers the app reaches (the data host with app data, plugin data, images, media and the
 * app-update file; the Xtream server's stream paths; TMDB's recommendations), serving the sbox.data folder on
 * 127.0.0.1 with the JDK's HTTP server. It starts with the first native call, on the port of the system property
 * sbox.port (any free port if unset), and then sets the system property sbox.url to its base url.
 */
package sbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DataServer {
    private static final int TMDB_PAGE = 20;

    /** "http://127.0.0.1:port/" of the running server (one a process, whatever the Robolectric sandbox). */
    static synchronized String base() throws Exception {
        if (System.getProperty("sbox.url") == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("sbox.port", 0)), 0);
            server.createContext("/", DataServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(DataServer::daemon));
            // Started from a daemon thread, whose daemon state the server's own thread takes: the server never keeps
            // the process alive.
            Thread starter = daemon(server::start);
            starter.start();
            starter.join();
            System.setProperty("sbox.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return System.getProperty("sbox.url");
    }

    public static Thread daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        return thread;
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String[] path = x.getRequestURI().getPath().substring(1).split("/");
            File folder = ShadowSboxNative.folder();
            if (path.length == 4 && path[0].equals("3") && path[1].equals("movie") && path[3].equals("recommendations")) {
                tmdb(x, path[2]);
            } else if (path.length == 4 && path[0].matches("live|movie|series")) {
                // Xtream stream path: /type/user/password/file, a file of media/ for the folder's accounts.
                send(x, ShadowSboxNative.account(path[1], path[2]) != null ? new File(folder, "media/" + path[3]) : null);
            } else if (path[0].equals("addon")) {
                addon(x);
            } else if (path[0].matches("media|images|plugins") || path[0].equals("appdata.json")) {
                send(x, new File(folder, String.join("/", path)));
            } else {
                send(x, null);
            }
        } catch (Exception e) {
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    /** TMDB's movie recommendations: the ids the folder's tmdb.json lists for the movie, 20 a page. */
    private static void tmdb(HttpExchange x, String movie) throws Exception {
        String query = "&" + x.getRequestURI().getQuery() + "&";
        String key = new JSONObject(read(new File(ShadowSboxNative.folder(), "system.json"))).getString("tmdbApiKey");
        JSONArray ids = new JSONObject(read(new File(ShadowSboxNative.folder(), "tmdb.json"))).optJSONArray(movie);
        // Only the api_key query parameter is checked, while TMDB also accepts a bearer token in
        // the Authorization header.
        if (!query.contains("&api_key=" + key + "&") || ids == null) {
            // An unknown movie gives 404 here even with a wrong key, and the body holds only
            // success. TMDB answers a wrong key with 401 first and adds status_code and
            // status_message.
            reply(x, ids == null ? 404 : 401, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int page = query.matches(".*&page=\\d+&.*") ? Integer.parseInt(query.replaceAll(".*&page=(\\d+)&.*", "$1")) : 1;
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * TMDB_PAGE; i < Math.min(page * TMDB_PAGE, ids.length()); i++) {
            // Each result carries only the id, where TMDB's results also carry the movie's title,
            // overview, dates and other fields.
            results.put(new JSONObject().put("id", ids.get(i)));
        }
        JSONObject body = new JSONObject().put("page", page).put("results", results)
                .put("total_pages", Math.max(1, (ids.length() + TMDB_PAGE - 1) / TMDB_PAGE)).put("total_results", ids.length());
        reply(x, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The addon service of addon.json. Its request is the JSON of the query's "q": {"type":"videos"}, {"type":"playlists"},
     * {"type":"playlist","id":…}, {"type":"search","query":…} or {"type":"resolve","id":…}. A list comes pageSize items a page,
     * with the request and its next "page" as nextPage; resolve answers the video with its url. Listed videos have no url.
     */
    private static void addon(HttpExchange x) throws Exception {
        String q = x.getRequestURI().getRawQuery().replaceAll("(^|.*&)q=([^&]*).*", "$2");
        JSONObject request = new JSONObject(URLDecoder.decode(q, StandardCharsets.UTF_8)), reply = new JSONObject();
        JSONObject data = new JSONObject(read(new File(ShadowSboxNative.folder(), "addon.json")));
        JSONArray videos = data.optJSONArray("videos"), playlists = data.optJSONArray("playlists"), all = new JSONArray();
        String type = request.optString("type"), id = request.optString("id"), query = request.optString("query").toLowerCase();
        String members = "";
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject p = playlists.getJSONObject(i);
            if (p.getString("id").equals(id)) members = p.getJSONArray("videos").toString();
            if (type.equals("playlists")) {
                all.put(new JSONObject(p.toString()).put("type", "folder").put("url", new JSONObject().put("type", "playlist").put("id", p.getString("id")).toString()));
            }
        }
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            if (type.equals("resolve") && v.getString("id").equals(id)) reply = v;
            if (type.equals("videos") || type.equals("search") && v.getString("name").toLowerCase().contains(query)
                    || type.equals("playlist") && members.contains("\"" + v.getString("id") + "\"")) {
                JSONObject card = new JSONObject(v.toString());
                card.remove("url");
                all.put(card);
            }
        }
        if (!type.equals("resolve")) {
            int page = Math.max(request.optInt("page"), 1), size = data.optInt("pageSize", Math.max(all.length(), 1));
            JSONArray part = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(page * size, all.length()); i++) part.put(all.get(i));
            reply.put("list", part);
            if (page * size < all.length()) reply.put("nextPage", request.put("page", page + 1));
        }
        reply(x, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        String text = ShadowSboxNative.text(file);
        return text == null ? "{}" : text;
    }

    private static void send(HttpExchange x, File file) throws Exception {
        String name = file == null ? "" : file.getName();
        if (file == null || !file.isFile()) {
            reply(x, 404, "text/plain", new byte[0]);
        } else if (name.endsWith(".json") || name.endsWith(".m3u8")) {
            String type = name.endsWith(".json") ? "application/json" : "application/vnd.apple.mpegurl";
            reply(x, 200, type, ShadowSboxNative.text(file).getBytes(StandardCharsets.UTF_8));
        } else {
            String type = name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            reply(x, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
