package tv.wizzard.podcastapp.Network;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Synchronous client of the app's backend (R.string.backend_base_url), JSON over HTTP:
 * GET app: {bgUrl, titleImageUrl, alerts (bool), loginTimeout (days)}
 * GET categories: [{catId, name}]
 * GET shows?category=C&search=S&offset=O&count=N (category 0: all): [show]
 * GET show?destId=N: show plus items: [item]
 * show: {destId, showId, title, url (image), bgUrl, bonusUrl, bonusFileClass, description, alerts,
 *        contactEmail, contactWeb, shareUrl, archivesState ("premium" for premium shows)}
 * item: {itemId, title, fileClass, mediaUrl, thumb, duration (s), released (epoch ms), bodyDirty
 *        (HTML), commentUrl, link, premium (bool), bonusUrl, bonusTitle, bonusFileClass, pdf, wallpaper}
 * POST login (form email, password, token): {success ("1"/"0"), auth_token, dest_ids {destId: ..}, debug}
 * POST register (form email, destId): {success}; GET shorten?url=U: {url (the short link)}
 */
public class MobileBackend {
    private static final String TAG = "MobileBackend";
    private JSONObject mResult = new JSONObject();
    private Object mUserObject;

    public void doLogin(String email, String password, String token) {
        Object result = parse(fetch(baseUrl() + "login", form("email", email, "password", password, "token", token)));
        // A failed request or a non-object response leaves an empty result, so the getters give ""
        // or null.
        mResult = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
    }

    /** "" when the key is absent or the request failed. */
    public String getStringForKey(String key) {
        return mResult.optString(key, "");
    }

    /** JSON objects as Map, arrays as List, booleans as Boolean. */
    public Object getObjectForKey(String key) {
        // Null for an absent key or a JSON null.
        return convert(mResult.opt(key));
    }

    public void setUserObject(Object userObject) {
        mUserObject = userObject;
    }

    public Object getUserObject() {
        return mUserObject;
    }

    /** Asks for the registration mail of the show; runs in the background. */
    public void sendRegistration(final String email, final String destId) {
        // The response is ignored; there is no retry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(baseUrl() + "register", form("email", email, "destId", destId));
            }
        }).start();
    }

    /** GET of base URL + path: a JSONObject or JSONArray, null on failure. */
    public Object getJson(String path) {
        return parse(fetch(baseUrl() + path, null));
    }

    /** A show as the backend gives it; stored, only these fields are written. */
    public static Show toShow(JSONObject j) {
        Show s = new Show();
        // Missing fields come out as 0, "" or false.
        s.setDestId(j.optLong("destId"));
        s.setShowId(j.optLong("showId"));
        s.setTitle(j.optString("title"));
        s.setUrl(j.optString("url"));
        s.setBgUrl(j.optString("bgUrl"));
        s.setBonusUrl(j.optString("bonusUrl"));
        s.setBonusFileClass(j.optString("bonusFileClass"));
        s.setDescription(j.optString("description"));
        s.setHasAlerts(j.optBoolean("alerts"));
        s.setContactEmail(j.optString("contactEmail"));
        s.setContactWeb(j.optString("contactWeb"));
        s.setShareUrl(j.optString("shareUrl"));
        s.setArchivesState(j.optString("archivesState"));
        return s;
    }

    public static String baseUrl() {
        return LibsynApp.getContext().getString(R.string.backend_base_url);
    }

    public static String encode(String s) {
        try {
            // Null encodes as "".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The body of a GET (POST when form is given), null on any failure. */
    public static String fetch(String url, String form) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are 15 s to connect and 30 s to read.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            if (form != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = con.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200 gives null without reading the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // The \A delimiter reads the whole stream as one token. An empty body throws and is
            // caught, giving null.
            return new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            Log.i(TAG, "Request failed: " + url + " " + e);
            return null;
        } finally {
            // The connection is closed on every path, including failures.
            if (con != null) con.disconnect();
        }
    }

    private static String form(String... keysAndValues) {
        StringBuilder sb = new StringBuilder();
        // Arguments are key, value pairs. A null value drops its pair and keys are not encoded:
        // ("email", "a b", "token", null) gives "email=a+b".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(keysAndValues[i]).append('=').append(encode(keysAndValues[i + 1]));
            }
        }
        return sb.toString();
    }

    private static Object parse(String body) {
        try {
            // A bare scalar body yields a String, Number or Boolean, which callers turn away with
            // their instanceof checks.
            return body == null ? null : new JSONTokener(body).nextValue();
        } catch (Exception e) {
            return null;
        }
    }

    private static Object convert(Object o) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = j.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, convert(j.opt(k)));
            }
            return map;
        }
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(convert(a.opt(i)));
            return list;
        }
        // JSONObject.NULL becomes null; other scalars pass through as they are.
        return o == JSONObject.NULL ? null : o;
    }
}
