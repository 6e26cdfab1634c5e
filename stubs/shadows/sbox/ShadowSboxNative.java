/*
 * Stand-in for the native library nativeSbox (SboxNative.sboxJniCall) and the backend servers behind it: a
 * Robolectric shadow, registered in robolectric.properties. Each reply is worked out from the request and the data
 * folder named by the system property sbox.data (layout in README); a missing entry gives an empty reply. The licence
 * functions always refuse. The goblin.* control server is GoblinServer.
 */
package sbox;

import com.synedor.leanback.utils.SboxNative;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SboxNative.class)
public class ShadowSboxNative {

    @Implementation
    protected String sboxJniCall(String input) {
        try {
            return call(new JSONObject(input));
        } catch (Exception e) {
            return "";
        }
    }

    private static String call(JSONObject q) throws Exception {
        String base = DataServer.base();
        String f = q.getString("function");
        switch (f) {
            case "oass.getHosts":
                return new JSONArray().put(URI.create(base).getAuthority()).toString();
            case "oass.checkAtStartup": {
                // Licence server: always a device that still needs activation (opState 3, the prepay-code screen).
                String host = base.substring(0, base.length() - 1);
                JSONObject r = new JSONObject().put("opState", 3).put("data_urlbase", host).put("epg_urlbase", host);
                Object latestApp = file("startup.json") instanceof JSONObject s ? s.opt("latestApp") : null;
                return r.putOpt("latestApp", latestApp).toString();
            }
            case "oass.actiByPrepayCode":
                return new JSONObject().put("result", 1).toString();
            case "http.getBaseUrl":
                return base;
            case "http.getUserAgent":
                return system("userAgent");
            case "system.tmdbApiKey":
                return system("tmdbApiKey");
            case "system.isUseSwitchProfile":
                return system("useSwitchProfile");
            case "omni.getDirectory": {
                String[] url = q.getString("url").split("#", 2);
                int page = url.length > 1 ? Integer.parseInt(url[1]) : 1;
                Object e = entry(url[0]);
                if (e instanceof JSONObject o && page(o, page)) o.put("nextPage", url[0] + "#" + (page + 1));
                return e == null ? "" : e.toString();
            }
            case "cocoa.getDirectory": {
                int page = Math.max(q.getInt("page"), 1);
                if (!(entry("cocoa:" + q.getString("method") + "/" + q.getInt("type")) instanceof JSONObject o)) return "";
                boolean more = page(o, page);
                return o.put("pageInfo", new JSONObject().put("page", page).put("nextPage", more ? page + 1 : 0)).toString();
            }
            case "omni.getUrlList":
            case "omni.getRealUrl": {
                Object e = entry(q.optString("url"));
                return e == null ? "" : e.toString();
            }
            case "omni.getPluginDataUrl": {
                String name = "plugins/" + q.getString("plugin") + ".json";
                return new File(folder(), name).isFile() ? base + name : "";
            }
            case "omni.converThumbUrl":
                return URI.create(base).resolve(q.getString("url")).toString();
            case "omni.getEpg": {
                if (!(file("epg/" + q.getString("epgId") + ".json") instanceof JSONObject epg)) return "";
                // The folder gives one day of programmes as times of day (UTC); they are given for today and tomorrow.
                JSONArray progs = epg.getJSONArray("progs"), out = new JSONArray();
                for (int day = 0; day < 2; day++) {
                    for (int i = 0; i < progs.length(); i++) {
                        JSONObject p = new JSONObject(progs.getJSONObject(i).toString());
                        String start = stamp(day, p.getString("start")), stop = stamp(day, p.getString("stop"));
                        if (stop.compareTo(start) <= 0) stop = stamp(day + 1, p.getString("stop"));
                        out.put(p.put("start", start).put("stop", stop));
                    }
                }
                return epg.put("progs", out).toString();
            }
            case "cocoa.hotEvents": {
                if (!(file("hotEvents.json") instanceof JSONObject hot)) return "";
                JSONArray events = hot.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject ev = events.getJSONObject(i);
                    ev.put("start", stamp(0, ev.getString("start")));
                }
                return hot.toString();
            }
            case "xt.getLives":
            case "xt.getVodCategories":
            case "xt.getSeriesCategories":
            case "xt.getVods":
            case "xt.getSeries":
            case "xt.getVodInfo":
            case "xt.getSeriesInfo": {
                // The account is bu (this server), i (user) and p (password); xt.getVodInfo reads "vodInfo", and so on.
                JSONObject a = account(q.optString("i"), q.optString("p"));
                if (a == null || !base.equals(q.optString("bu"))) return "";
                Object v = a.opt(Character.toLowerCase(f.charAt(6)) + f.substring(7));
                if (q.has("id")) v = v instanceof JSONObject byId ? byId.opt(q.getString("id")) : null;
                String c = q.optString("c", "0");
                if (v instanceof JSONArray all && !c.equals("0")) {
                    JSONArray some = new JSONArray();
                    for (int i = 0; i < all.length(); i++) {
                        if (c.equals(all.getJSONObject(i).optString("category_id"))) some.put(all.get(i));
                    }
                    v = some;
                }
                return v == null ? "" : v.toString();
            }
            case "xt.decrypt":
                // This server sends its stream urls unencrypted.
                return q.getString("str").trim();
            case "goblin.getChannels":
            case "goblin.getPeerChannel":
            case "goblin.peerJoin":
            case "goblin.peerReport":
            case "goblin.errorReport":
            case "goblin.exit":
                return GoblinServer.call(f, q);
            default:
                // omni.setHostData, oass.eventCPC: nothing to answer.
                return "";
        }
    }

    static File folder() {
        return new File(System.getProperty("sbox.data", "stubs/data"));
    }

    /** The folder's file as text, with each "{base}" standing for this machine's server; null when missing. */
    static String text(File file) throws Exception {
        if (!file.isFile()) return null;
        return Files.readString(file.toPath(), StandardCharsets.UTF_8).replace("{base}", DataServer.base());
    }

    private static Object file(String name) throws Exception {
        String text = text(new File(folder(), name));
        return text == null ? null : new JSONTokener(text).nextValue();
    }

    /** The folder's Xtream account (xtream.json, or the "adult" account in it) with this user and password; null if none. */
    static JSONObject account(String user, String pass) throws Exception {
        if (!(file("xtream.json") instanceof JSONObject a)) return null;
        if (a.optJSONObject("adult") != null && a.getJSONObject("adult").optString("user").equals(user)) a = a.getJSONObject("adult");
        return a.optString("user").equals(user) && a.optString("pass").equals(pass) ? a : null;
    }

    private static Object entry(String url) throws Exception {
        return file("directory.json") instanceof JSONObject dir ? dir.opt(url) : null;
    }

    private static String system(String key) throws Exception {
        return file("system.json") instanceof JSONObject s ? s.optString(key) : "";
    }

    /** Cuts the listing's list down to the given page (of "pageSize" cards, if set); true when more pages follow. */
    private static boolean page(JSONObject listing, int page) throws Exception {
        int size = listing.optInt("pageSize");
        JSONArray all = listing.optJSONArray("list");
        listing.remove("pageSize");
        if (size <= 0 || all == null) return false;
        JSONArray part = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, all.length()); i++) part.put(all.get(i));
        listing.put("list", part);
        return page * size < all.length();
    }

    /** "HH:mm" (UTC) on today plus days, as "yyyyMMddHHmmss +0000". */
    static String stamp(int days, String time) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(days).atTime(LocalTime.parse(time))
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + " +0000";
    }
}
