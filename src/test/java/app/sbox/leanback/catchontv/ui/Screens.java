package app.sbox.leanback.catchontv.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ObjectAdapter;

import app.channels.ContentsManager;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.MainActivity;
import com.synedor.leanback.utils.SboxNative;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import rows.CardListRow;

/** The browse screens as a user reaches them: behind the licence gate, from the main menu, by cards and keys. */
final class Screens {
    /** The main screen behind the licence gate, with the adult account and the TMDB host the check would have set. */
    static MainActivity start() throws Exception {
        // The managers are process singletons: each test starts them anew, on its own files.
        ContentsManager.instance = null;
        app.channels.ChannelList.instance = null;
        // A TV: keys, never touch.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity activity = BehindGate.start(false);
        String base = SboxNative.Companion.getInstance().sboxJniCall("{\"function\":\"http.getBaseUrl\"}");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefs_tmdb_url", base).commit();
        // Wait for the main fragment's view, then advance the main looper half a second so the
        // work posted meanwhile runs.
        runUntil(() -> activity.mainFragment.getView() != null);
        idle(500);
        return activity;
    }

    /** The adult Xtream account a successful check hands out, and its client as the data load makes it. */
    static void adultAccount() throws Exception {
        String base = SboxNative.Companion.getInstance().sboxJniCall("{\"function\":\"http.getBaseUrl\"}");
        JSONObject adult = new JSONObject(Files.readString(Path.of("stubs/data/xtream.json"))).getJSONObject("adult");
        // getAuthority keeps the port with the host, so a server on a non-default port is still
        // reached.
        ContentsManager.Companion.getInstance().getEpgCache().put("adultXtream", new JSONObject().put("protocol", "http")
                .put("host", URI.create(base).getAuthority()).put("user", adult.getString("user")).put("pass", adult.getString("pass")));
        ContentsManager.Companion.getInstance().loadXtreamClients();
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        BehindGate.runUntil(done);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; nothing
        // posted runs between these calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Selects the main menu's item of that title and clicks it: the row browser it opens. */
    static RowBrowseFragment menu(MainActivity activity, String title) throws Exception {
        ListView list = activity.mainFragment.getMainList();
        // The first item whose "title" matches exactly wins; every item must be a JSONObject with
        // a title, or the cast or getString throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((JSONObject) list.getAdapter().getItem(i)).getString("title").equals(title)) {
                list.setSelection(i);
                idle(20);
                // No item view is passed, and the id is the position; a click listener reading the
                // view gets null.
                list.performItemClick(null, i, i);
                idle(500);
                return activity.mainFragment.getRowBrowseFragment();
            }
        throw new AssertionError("no menu item " + title);
    }

    /** "header: card, card" of each row. */
    static List<String> rows(ObjectAdapter rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            CardListRow row = (CardListRow) rows.get(i);
            out.add(row.getHeaderItem().getName() + ": " + names(row.getAdapter()));
        }
        return out;
    }

    /** The names of the cards, as the presenters title them. */
    static String names(ObjectAdapter cards) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            JSONObject card = (JSONObject) cards.get(i);
            // The first key present wins: label, then title, then name, then type, else empty.
            // {"title":"News","type":"x"} gives "News".
            out.add(card.optString("label", card.optString("title", card.optString("name", card.optString("type")))));
        }
        return String.join(", ", out);
    }

    /** The card view that shows the item of that name, on the topmost screen that shows one. */
    static View card(Activity activity, String name) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), name, found);
        if (found.isEmpty()) throw new AssertionError("no card " + name);
        // The tree is walked depth first, so the last match is the one added latest, which draws
        // over the others.
        return found.get(found.size() - 1);
    }

    private static void find(View root, String name, List<View> found) {
        if (root instanceof BaseCardView && root.isShown() && root.getTag() instanceof JSONObject) {
            JSONObject card = (JSONObject) root.getTag();
            // Unlike names(), there is no "type" fallback: a card known only by its type is never
            // found.
            if (name.equals(card.optString("label", card.optString("title", card.optString("name"))))) found.add(root);
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), name, found);
    }

    /** The shown text view of that text. */
    static android.widget.TextView text(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches case-insensitively on any text containing these words, so the
        // first shown match may be a longer text.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) if (v.isShown() && v instanceof android.widget.TextView) return (android.widget.TextView) v;
        throw new AssertionError("no text " + text);
    }

    /** The next player screen started (other screens started meanwhile, such as the update notice, left aside). */
    static android.content.Intent player(Activity activity) {
        // Each call takes intents off the started queue; the ones that are not the player are
        // dropped for later calls too.
        for (android.content.Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(app.sbox.leanback.catchontv.PlayerActivity.class.getName())) return i;
        throw new AssertionError("no player started");
    }

    /** Focuses the view; Robolectric's activity reports the focus it is told. */
    static View focus(Activity activity, View view) {
        view.requestFocus();
        shadowOf(activity).setCurrentFocus(view);
        return view;
    }

    /** Focuses the card and clicks it. */
    static void click(Activity activity, String name) {
        // From the main menu, RIGHT moves into the rows.
        if (activity instanceof MainActivity && ((MainActivity) activity).mainFragment.isMainShown()) key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        View card = focus(activity, card(activity, name));
        idle(20);
        card.performClick();
        idle(500);
    }

    /** A key pressed and let go, through the activity as the remote sends it. */
    static void key(Activity activity, int code) {
        // Both halves are sent: some handlers act on the press, others only on the release, as the
        // settings back stack does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    /** The topmost fragment of that class on the main screen. */
    static <T> T top(MainActivity activity, Class<T> type) {
        T found = null;
        // The last match in the manager's list wins; no match gives null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = type.cast(f);
        return found;
    }
}
