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

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
