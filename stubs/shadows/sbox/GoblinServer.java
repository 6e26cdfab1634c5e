/*
 * Stand-in for the backend's goblin.* control server (ShadowSboxNative hands it the goblin functions), the server that
 * tells the boxes which channel to re-stream to their peers and which peer to take a channel from. It keeps the boxes
 * of this process that join and report, and works each reply out from them and the data folder's goblin.json (README):
 * a joining box is given the offered channel that the fewest boxes serve, with the url it re-streams it from
 * (Sec5Server); a box that reports its stream url serves that channel to peers; goblin.getChannels lists the channels
 * served, goblin.getPeerChannel names a box serving the asked one. Each command of goblin.json goes once to each
 * client (by business unit) or box (by name), in order. Error reports and exits are kept. All this lasts as long as
 * the app's process does: a test's application.
 */
package sbox;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;

public final class GoblinServer {
    /** A box that joined: the channel (hash) it was given, and what it last reported. */
    public static final class Box {
        public String name, peerId = "", peerKey = "", hash = "", streamUrl = "";
        public int joins, reports;
    }

    public static final Map<String, Box> boxes = new ConcurrentHashMap<>();
    public static final List<JSONObject> errorLogs = new CopyOnWriteArrayList<>();
    public static final List<String> exits = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> commandsSent = new ConcurrentHashMap<>();
    private static Object process;

    static synchronized String call(String function, JSONObject q) throws Exception {
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            boxes.clear();
            errorLogs.clear();
            exits.clear();
            commandsSent.clear();
        }
        String text = ShadowSboxNative.text(new java.io.File(ShadowSboxNative.folder(), "goblin.json"));
        JSONObject data = text == null ? new JSONObject() : new JSONObject(new JSONTokener(text));
        JSONArray channels = data.optJSONArray("channels") == null ? new JSONArray() : data.getJSONArray("channels");
        JSONObject peer = new JSONObject(data.optJSONObject("peer") == null ? "{}" : data.getJSONObject("peer").toString());
        switch (function) {
            case "goblin.getChannels": {
                JSONObject r = new JSONObject(data.optJSONObject("client") == null ? "{}" : data.getJSONObject("client").toString());
                JSONArray list = new JSONArray();
                for (int i = 0; i < channels.length(); i++) {
                    String hash = hash(channels.getJSONObject(i).getString("url"));
                    if (server(hash) != null) list.put(new JSONObject().put("ch_id", channels.getJSONObject(i).getString("ch_id")).put("hash", hash));
                }
                return command(r.put("ch_list", list), "client", q.optString("bu"), data).toString();
            }
            case "goblin.peerJoin": {
                JSONObject channel = null;
                int fewest = Integer.MAX_VALUE;
                for (int i = 0; i < channels.length(); i++) {
                    String hash = hash(channels.getJSONObject(i).getString("url"));
                    int serving = (int) boxes.values().stream().filter(b -> b.hash.equals(hash) && !b.name.equals(q.optString("pn"))).count();
                    if (serving < fewest) {
                        fewest = serving;
                        channel = channels.getJSONObject(i);
                    }
                }
                if (channel == null) return peer.put("result", 1).toString();
                Box box = boxes.computeIfAbsent(q.getString("pn"), name -> new Box());
                box.name = q.getString("pn");
                box.hash = hash(channel.getString("url"));
                box.streamUrl = "";
                box.joins++;
                return peer.put("result", 0).put("ch_id", channel.getString("ch_id")).put("ch_name", channel.getString("ch_name"))
                        .put("hash", box.hash).put("service_url", Sec5Server.serviceUrl(channel.getString("url")))
                        .put("peer_key", UUID.randomUUID().toString()).toString();
            }
            case "goblin.peerReport": {
                Box box = boxes.get(q.optString("pn"));
                if (box == null) return peer.put("result", 1).toString();
                box.peerId = q.optString("pi");
                box.peerKey = q.optString("pk");
                box.streamUrl = q.optString("scu");
                box.reports++;
                return command(peer.put("result", 0), "server", box.name, data).toString();
            }
            case "goblin.getPeerChannel": {
                Box box = server(q.getString("hash"));
                if (box == null) return peer.put("result", 1).toString();
                return new JSONObject().put("result", 0).put("peer_url", "peer://" + box.name + "/" + box.hash + "/" + box.peerId)
                        .put("peer_key", box.peerKey).putOpt("wait_after_hp", peer.opt("wait_after_hp")).toString();
            }
            case "goblin.errorReport": {
                JSONArray logs = q.getJSONArray("logs");
                for (int i = 0; i < logs.length(); i++) errorLogs.add(logs.getJSONObject(i));
                return new JSONObject().put("result", 0).toString();
            }
            default:
                // goblin.exit
                exits.add(q.optString("bu"));
                return "";
        }
    }

    /** A box serving the channel with this hash to peers (it reported its stream url and its NPT peer id). */
    private static Box server(String hash) {
        for (Box box : boxes.values()) {
            if (box.hash.equals(hash) && !box.streamUrl.isEmpty() && !box.peerId.isEmpty()) return box;
        }
        return null;
    }

    /** Adds the next of goblin.json's commands for this kind of caller that this caller has not had yet. */
    private static JSONObject command(JSONObject reply, String to, String caller, JSONObject data) throws Exception {
        JSONArray commands = data.optJSONArray("commands") == null ? new JSONArray() : data.getJSONArray("commands");
        int sent = commandsSent.getOrDefault(to + ":" + caller, 0), seen = 0;
        for (int i = 0; i < commands.length(); i++) {
            if (!commands.getJSONObject(i).getString("to").equals(to)) continue;
            if (seen++ < sent) continue;
            commandsSent.put(to + ":" + caller, sent + 1);
            return reply.put("cmd", commands.getJSONObject(i).getString("cmd"));
        }
        return reply;
    }

    /** The key peers know a channel by: the MD5 of its url, in lowercase hex. */
    static String hash(String url) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes())) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
