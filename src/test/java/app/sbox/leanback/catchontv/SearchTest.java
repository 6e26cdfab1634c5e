/*
 * Robolectric tests of the search screen, opened through the home screen's search button after the
 * licence gate. `query` types into the leanback search editor, sends the IME search action and
 * advances the looper past the half-second submit delay. Results arrive from several sources at
 * different times, so tests poll `rows` until the expected row count and content appear. `rows`
 * flattens each ListRow into "header: names" so whole result screens compare as lists of strings.
 * `click` and `pick` call the results listener and the keyword menu's listener directly, then idle
 * the looper.
 */
package app.sbox.leanback.catchontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import app.channels.ContentsManager;
import app.livetv.guide.SearchFragment;
import app.sbox.leanback.catchontv.ui.ContentsDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * There is no shared setup: each test passes the gate itself, so a test can change the loaded
 * session between the gate and opening the search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class SearchTest {
    /** The search screen, opened with the home screen's search button. */
    private static SearchFragment open(MainActivity activity) throws Exception {
        // The search button exists only once the home fragment has its view.
        BehindGate.runUntil(() -> activity.mainFragment.getView() != null);
        // Emptied first, so the keyword row holds only what each test types.
        ContentsManager.Companion.getInstance().setRecentKeywords(new JSONArray());
        activity.mainFragment.searchView.performClick();
        // The fragment is added asynchronously, and `query` needs its view, hence both conditions.
        BehindGate.runUntil(() -> search(activity) != null && search(activity).getView() != null);
        return search(activity);
    }

    private static SearchFragment search(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof SearchFragment) return (SearchFragment) f;
        return null;
    }

    /** The query typed and sent with the keyboard's search action, which the search bar submits half a second later. */
    private static void query(SearchFragment search, String text) {
        EditText edit = search.getView().findViewById(R.id.lb_search_text_editor);
        edit.setText(text);
        // The IME search action is what submits, as the keyboard's search key would. Setting the
        // text alone is not used as a submission here.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Each row as "header: item names". */
    private static List<String> rows(SearchFragment search) {
        List<String> rows = new ArrayList<>();
        // Every row is cast to ListRow, so a row of any other kind would fail here.
        for (int r = 0; r < search.getRowAdapter().size(); r++) {
            ListRow row = (ListRow) search.getRowAdapter().get(r);
            StringBuilder names = new StringBuilder(row.getHeaderItem().getName() + ":");
            ObjectAdapter items = row.getAdapter();
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = (JSONObject) items.get(i);
                // An item without "name" contributes its "label", and an item with neither
                // contributes an empty string (`optString`). A row with no items reads, for
                // example, "Live TV:", and the tests use that trailing colon to spot rows still
                // empty.
                names.append(' ').append(item.has("name") ? item.optString("name") : item.optString("label"));
            }
            rows.add(names.toString());
        }
        return rows;
    }

    private static void click(SearchFragment search, int row, int index) {
        ListRow listRow = (ListRow) search.getRowAdapter().get(row);
        // The item and row are passed directly with null view holders, the same as a selection on
        // screen minus the views. The idle lets the started activity or added fragment settle.
        search.resultsFragment.getOnItemViewClickedListener().onItemClicked(null, listRow.getAdapter().get(index), null, listRow);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aQueryFindsLiveChannelsXtreamTitlesAndAddonVideosAndTheirClicksAreRouted() throws Exception {
        MainActivity activity = BehindGate.start(false);
        SearchFragment search = open(activity);
        // Voice search starts with the screen and asks for the microphone.
        BehindGate.runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        query(search, "on");
        // Rows can appear before they fill, so the wait is for three rows with a non-empty third
        // row.
        BehindGate.runUntil(() -> rows(search).size() == 3 && !rows(search).get(2).endsWith(":"));
        assertEquals(List.of("Recent keywords: on", "Live TV: News One Sport One", "Movies: Long Road"), rows(search));

        // Row 1 is "Live TV: News One Sport One", so index 1 is Sport One, expected to start the
        // player on "sport1". Row 2 index 0 is "Long Road".
        click(search, 1, 1);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("sport1", live.getStringExtra("chId"));
        click(search, 2, 0);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ContentsDetailFragment));

        // The addon service of the "Clips" group searches too; sources with no result leave no row.
        activity.getSupportFragmentManager().popBackStackImmediate();
        query(search, "harbour");
        BehindGate.runUntil(() -> rows(search).size() == 3 && rows(search).get(2).contains("night"));
        // Newest keyword first: "harbour" typed after "on" gives "harbour on". The live and movie
        // rows are gone because nothing matches there.
        assertEquals(List.of("Recent keywords: harbour on", "Series: Harbour Days", "Harbour clips: Harbour at dawn Harbour at night"), rows(search));
    }

    @Test
    public void anAddonServiceThatFailsLeavesNoRowAndTheOtherSourcesStillShow() throws Exception {
        MainActivity activity = BehindGate.start(false);
        // a second service of the "Clips" group, whose server has no such path
        ContentsManager.Companion.getInstance().getSession().getJSONArray("main").getJSONObject(7).getJSONArray("collections")
                .put(new JSONObject().put("type", "youtube").put("name", "Old clips").put("url", System.getProperty("sbox.url") + "gone"));
        // Opened after the extra service is added, so the search uses it. Its server path does not
        // exist.
        SearchFragment search = open(activity);
        query(search, "harbour");
        BehindGate.runUntil(() -> rows(search).size() == 3 && rows(search).get(2).contains("night"));
        // Only "harbour" in the keyword row, since this test starts from an empty keyword list.
        assertEquals(List.of("Recent keywords: harbour", "Series: Harbour Days", "Harbour clips: Harbour at dawn Harbour at night"), rows(search));
    }

    @Test
    public void keywordsAreKeptAndRemovedByTheirMenuAndAnEmptySearchShowsNoResults() throws Exception {
        MainActivity activity = BehindGate.start(false);
        SearchFragment search = open(activity);
        query(search, "");
        query(search, "zzz");
        for (String typed : new String[] {"r", "ro", "roa", "road"}) query(search, typed); // typed a letter at a time
        // Two rows: the keywords and the single result row for "road".
        BehindGate.runUntil(() -> rows(search).size() == 2 && !rows(search).get(1).endsWith(":"));
        query(search, "nothing like it");
        BehindGate.runUntil(() -> rows(search).size() == 1);
        // Worked sequence: "", "zzz", "r", "ro", "roa", "road", "nothing like it". The expected
        // row keeps "zzz" though it found nothing, and keeps neither the empty query nor the
        // prefixes of "road", newest first.
        assertEquals(List.of("Recent keywords: nothing like it road zzz"), rows(search));

        // Index 1 of the row "nothing like it, road, zzz" is "road", so removing it leaves the
        // other two.
        pick(search, (JSONObject) search.getRecentRow().get(1), activity.getString(R.string.rm_keyword));
        assertEquals(List.of("Recent keywords: nothing like it zzz"), rows(search));
        pick(search, (JSONObject) search.getRecentRow().get(0), activity.getString(R.string.rm_all_keyword));
        assertEquals(List.of("Recent keywords:"), rows(search));
        // The keywords are cleared in ContentsManager too, not only in the row.
        assertEquals(0, ContentsManager.Companion.getInstance().getRecentKeywords().length());

        // BACK leaves the search for the home menu.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // No SearchFragment is left in the manager once BACK is handled.
        assertNull(search(activity));
    }

    /** The keyword card's menu (MENU key) and the item titled so picked. */
    private static void pick(SearchFragment search, JSONObject keyword, String title) {
        search.showItemMenu(keyword, search.getView());
        // Robolectric tracks the last popup shown, which is the one `showItemMenu` just opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Exact title match, so only a menu item with that string title is clicked.
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        }
        popup.dismiss();
        ShadowLooper.idleMainLooper();
    }
}
