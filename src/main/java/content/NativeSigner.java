/*
 * Serializes a JSON request to text and hands it to the native call, returning that call's string.
 * The expression argument only labels the null-check failure.
 */
package content;

import com.synedor.leanback.utils.SboxNative;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class NativeSigner {
    public static String callNative(JSONObject request, String expression, SboxNative sboxNative) {
        String string = request.toString();
        Intrinsics.checkNotNullExpressionValue(string, expression);
        return sboxNative.sboxJniCall(string);
    }
}
