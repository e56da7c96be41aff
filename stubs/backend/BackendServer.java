package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend server. Listens on 127.0.0.1:18080, the port of
 * the app's backend_base_url resource (kept here as a constant), and answers from the files in
 * stubs/backend/data and the request (shapes in Network/MobileBackend's header):
 * app, categories, shows?category&search&offset&count, show?destId (with its items),
 * POST register (recorded), POST login (always refused), shorten?url and its /s/N redirects,
 * the help, account and comment pages, and the files under /media/ and /rss/.
 */
public class BackendServer {
    public static final String BASE = "http://127.0.0.1:18080/";
    private static final File DATA = new File("stubs/backend/data");
    private static final List<Map<String, String>> sRegistrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<String> sLinks = Collections.synchronizedList(new ArrayList<String>());
    private static boolean sStarted;

    public static synchronized void start() {
        if (sStarted) return;
        try {
            // The server outlives a Robolectric sandbox; this sandbox's copy of the class takes it over.
            HttpServer server = (HttpServer) System.getProperties().get("backend.BackendServer");
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
                server.start();
                System.getProperties().put("backend.BackendServer", server);
            } else {
                server.removeContext("/");
            }
            server.createContext("/", BackendServer::handle);
            sStarted = true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The registration requests received (form fields email, destId), oldest first. */
    public static List<Map<String, String>> registrations() {
        return sRegistrations;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        q.putAll(params(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
        String type = path.startsWith("/show/") || path.startsWith("/password/") || path.startsWith("/auth/")
                || path.startsWith("/comments/") ? "text/html" : "application/json";
        byte[] body = null;
        try {
            if (path.equals("/app")) {
                body = read("app.json");
            } else if (path.equals("/categories")) {
                body = read("categories.json");
            } else if (path.equals("/shows")) {
                body = shows(q).toString().getBytes("UTF-8");
            } else if (path.equals("/show")) {
                JSONObject show = find(Long.parseLong(q.get("destId")));
                if (show != null) body = show.toString().getBytes("UTF-8");
            } else if (path.equals("/register")) {
                sRegistrations.add(q);
                body = "{\"success\":\"1\"}".getBytes("UTF-8");
            } else if (path.equals("/login")) {
                // A subscription check that no account passes here.
                body = "{\"success\":\"0\",\"message\":\"No subscription was found for this account.\"}".getBytes("UTF-8");
            } else if (path.equals("/shorten") && q.containsKey("url")) {
                sLinks.add(q.get("url"));
                body = new JSONObject().put("url", BASE + "s/" + sLinks.size()).toString().getBytes("UTF-8");
            } else if (path.startsWith("/s/")) {
                int n = Integer.parseInt(path.substring(3));
                if (n >= 1 && n <= sLinks.size()) {
                    ex.getResponseHeaders().set("Location", sLinks.get(n - 1));
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                }
            } else if (path.startsWith("/show/help/did/")) {
                JSONObject show = find(Long.parseLong(path.substring(15)));
                if (show != null) body = page("Help: " + show.getString("title"), "Questions about this show go to its publisher.");
            } else if (path.startsWith("/comments/")) {
                JSONObject item = findItem(Long.parseLong(path.substring(10)));
                if (item != null) body = page("Comments: " + item.getString("title"), "No comments on this episode yet.");
            } else if (path.startsWith("/password/reset/") || path.startsWith("/auth/login/")) {
                // The account web pages; their forms post to the login check, which refuses every account.
                body = page(path.startsWith("/password") ? "Reset password" : "Sign in",
                        "<form method=\"post\" action=\"/login\"><input name=\"email\"><input type=\"submit\"></form>");
            } else if ((path.startsWith("/media/") || path.startsWith("/rss/")) && !path.contains("..")) {
                File f = new File(DATA, path);
                if (f.isFile()) {
                    body = Files.readAllBytes(f.toPath());
                    type = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".pdf")
                            ? "application/pdf" : path.endsWith(".png") ? "image/png" : "application/rss+xml";
                }
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    private static byte[] page(String title, String content) throws IOException {
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>")
                .getBytes("UTF-8");
    }

    /** The shows of a category (0: all) whose title contains search, from offset, at most count; without items. */
    private static JSONArray shows(Map<String, String> q) throws Exception {
        long category = Long.parseLong(def(q.get("category"), "0"));
        String search = def(q.get("search"), "").toLowerCase();
        int offset = Integer.parseInt(def(q.get("offset"), "0"));
        int count = Integer.parseInt(def(q.get("count"), "1000"));
        JSONArray all = new JSONArray(new String(read("shows.json"), "UTF-8"));
        JSONArray result = new JSONArray();
        for (int i = 0, matched = 0; i < all.length() && result.length() < count; i++) {
            JSONObject s = all.getJSONObject(i);
            if ((category == 0 || s.getLong("categoryId") == category) && s.getString("title").toLowerCase().contains(search)
                    && matched++ >= offset) {
                s.remove("items");
                result.put(s);
            }
        }
        return result;
    }

    private static JSONObject find(long destId) throws Exception {
        JSONArray all = new JSONArray(new String(read("shows.json"), "UTF-8"));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("destId") == destId) return all.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject findItem(long itemId) throws Exception {
        JSONArray all = new JSONArray(new String(read("shows.json"), "UTF-8"));
        for (int i = 0; i < all.length(); i++) {
            JSONArray items = all.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getLong("itemId") == itemId) return items.getJSONObject(j);
            }
        }
        return null;
    }

    private static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(DATA, name).toPath());
    }

    private static String def(String s, String d) {
        return s == null || s.isEmpty() ? d : s;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
