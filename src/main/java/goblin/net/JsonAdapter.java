package goblin.net;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Fills generated builders from JSON; the strict form may throw JSONException.
 */
public interface JsonAdapter {
  OkHttpClient.Builder fillBuilder(OkHttpClient.Builder builder, JSONObject obj);
  Request.Builder fillBuilderStrict(Request.Builder builder, JSONObject obj, boolean isDoc) throws JSONException;
}
