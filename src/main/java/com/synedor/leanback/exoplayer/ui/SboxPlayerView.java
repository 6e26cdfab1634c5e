package com.synedor.leanback.exoplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.ui.PlayerView;
import org.json.JSONObject;

/**
 * The player's video view: ExoPlayer's PlayerView, whose layout (player_layout_id, see
 * player_activity) puts an SboxPlayerControlView in as its controller, and which keeps the item
 * being played.
 */
public class SboxPlayerView extends PlayerView {
    /**
     * Null until setContentsData is first called.
     */
    @Nullable public JSONObject contentsData;

    public SboxPlayerView(Context context) {
        this(context, null);
    }

    public SboxPlayerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SboxPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Keeps the item being played; its name (or title) becomes the view's description. */
    public void setContentsData(JSONObject contents) {
        contentsData = contents;
        // A missing name falls back to title, and with neither the description is an empty string.
        // A null contents throws here.
        setContentDescription(contents.optString("name", contents.optString("title")));
    }
}
