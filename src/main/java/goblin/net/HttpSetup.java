package goblin.net;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Fills generated builders from JSON; the request form may throw JSONException.
 */
public interface HttpSetup {
  /**
   * This form declares no JSONException, so implementations must handle JSON errors themselves.
   */
  OkHttpClient.Builder fillClientBuilder(OkHttpClient.Builder builder, JSONObject request);
  Request.Builder fillRequestBuilder(Request.Builder builder, JSONObject request, boolean isDoc) throws JSONException;
}
