package goblin.net;

import org.json.JSONException;
import org.json.JSONObject;

import p9.b0_2;
import p9.d0_2;

/**
 * Fills generated builders from JSON; the strict form may throw JSONException.
 */
public interface JsonAdapter {
  b0_2.a_2 fillBuilder(b0_2.a_2 builder, JSONObject obj);
  d0_2.a_2 fillBuilderStrict(d0_2.a_2 builder, JSONObject obj, boolean isDoc) throws JSONException;
}
