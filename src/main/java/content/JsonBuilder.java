/*
 * Builds a two-entry JSONObject from string key/value pairs. It rethrows the checked JSONException
 * unchecked, so callers need no try block.
 */
package content;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBuilder {
    public static JSONObject of(String key1, String value1, String key2, String value2) {
        try {
            JSONObject json = new JSONObject();
            json.put(key1, value1);
            json.put(key2, value2);
            return json;
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that the
            // catch block ends.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
