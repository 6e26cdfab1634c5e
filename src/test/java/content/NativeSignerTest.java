/*
 * Two Robolectric tests: licence requests sent through NativeSigner.callNative must come back
 * refused, and ContentsManager.fetchDirectory must page through a listing by following nextPage
 * until it is absent.
 */
package content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import app.channels.ContentsManager;

import com.synedor.leanback.utils.SboxNative;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeSignerTest {
    /**
     * Fields come in key/value pairs, so ("code1", "1234") puts code1=1234; the native answer
     * string is parsed back as JSON.
     */
    private static JSONObject call(String function, String... fields) throws Exception {
        JSONObject request = new JSONObject().put("function", function);
        for (int i = 0; i < fields.length; i += 2) request.put(fields[i], fields[i + 1]);
        return new JSONObject(NativeSigner.callNative(request, "json.toString()", SboxNative.getInstance()));
    }

    @Test
    public void licenceChecksRefuse() throws Exception {
        JSONObject startup = call("oass.checkAtStartup", "app", "catchontv", "host", "127.0.0.1");
        // A refused startup check reads as opState 3 with no xtreamInfo; the prepay activation
        // counts as refused when result is anything but 0.
        assertEquals(3, startup.getInt("opState"));
        assertFalse(startup.has("xtreamInfo"));
        assertNotEquals(0, call("oass.actiByPrepayCode", "app", "catchontv", "code1", "1234", "code2", "1234").getInt("result"));
    }

    @Test
    public void directoryIsReadFromTheDataFolderPageByPage() throws Exception {
        ContentsManager manager = ContentsManager.Companion.getInstance();
        JSONObject first = manager.fetchDirectory("omniiptv://sbox.patch.omniiptv.omnivista/?function=ReplayList");
        // The first page has two entries and a nextPage URL, which is passed back in to fetch the
        // second and last page.
        assertEquals(2, first.getJSONArray("list").length());
        JSONObject second = manager.fetchDirectory(first.getString("nextPage"));
        assertEquals("Studio talk", second.getJSONArray("list").getJSONObject(0).getString("name"));
        assertFalse(second.has("nextPage"));
        // An unknown function gives an empty object, not an exception.
        assertEquals(0, manager.fetchDirectory("omniiptv://sbox.patch.omniiptv.omnivista/?function=None").length());
    }
}
