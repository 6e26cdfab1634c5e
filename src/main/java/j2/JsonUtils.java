package j2;

import org.json.JSONObject;

public final class JsonUtils {

    public static JSONObject singleJson(String key, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put(key, value);
            return json;
        } catch (org.json.JSONException e) {
            // The checked JSONException leaves the method unchecked, so callers do not declare it.
            throw rethrow(e);
        }
    }

    /** The key's string, or def when the key is missing, null or unreadable. */
    public static String getString(JSONObject json, String key, String def) {
        try {
            return json.isNull(key) ? def : json.getString(key);
        } catch (Exception e) {
            return def;
        }
    }

    /** The key's int, or def when the key is missing, null or not a number. */
    public static int getInt(JSONObject json, String key, int def) {
        try {
            return json.isNull(key) ? def : json.getInt(key);
        } catch (Exception e) {
            return def;
        }
    }

    /** The key's object, or null when the key is missing or holds no object. */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
