/*
 * Adds two popups to ExoPlayer's stock controller: a settings list for playback speed and audio,
 * and a text track list. One PopupWindow and one RecyclerView serve every list, and each top-end
 * button swaps its adapter into that RecyclerView and opens the window. Every adapter holds this
 * view as outer, and through it reaches the player kept by setPlayer, the popup and the settings
 * sub-texts. A speed click sets the player's speed, then the text under the speed row, then closes
 * the popup.
 */
package com.synedor.leanback.exoplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.livetv.guide.PlayerClickListener;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.R;

/**
 * SboxPlayerView's controller: ExoPlayer's PlayerControlView with a settings popup (playback speed,
 * audio track) and a text track popup, opened by its Settings and Subtitles buttons. The rows that
 * change tracks are handled by PlayerClickListener.
 */
public class SboxPlayerControlView extends PlayerControlView {
    /**
     * Rows of the speed list in order; row n sets SPEEDS[n], so row 3 plays at 1.25x.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    /**
     * Kept apart from the superclass's player so the adapters can reach it; it is null until
     * setPlayer runs, and while it is, speed clicks leave playback alone.
     */
    @Nullable public Player player;
    public final SettingsAdapter settingsAdapter;
    public final PlaybackSpeedAdapter playbackSpeedAdapter;
    public final AudioTrackSelectionAdapter audioTrackSelectionAdapter;
    public final TextTrackSelectionAdapter textTrackSelectionAdapter;
    public final PopupWindow settingsWindow;
    private final RecyclerView settingsView;

    public SboxPlayerControlView(Context context) {
        this(context, null);
    }

    public SboxPlayerControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Row 0 of the settings list is speed and row 1 is audio, matching the sub-texts set
        // below.
        settingsAdapter = new SettingsAdapter(this, new String[] {
                context.getString(R.string.exo_controls_playback_speed),
                context.getString(R.string.exo_track_selection_title_audio)});
        // Starting sub-texts before any choice; a speed choice later replaces index 0 with its own
        // label, such as 1.5x.
        settingsAdapter.subTexts[0] = context.getString(R.string.exo_controls_playback_speed_normal);
        settingsAdapter.subTexts[1] = context.getString(R.string.exo_track_selection_auto);
        playbackSpeedAdapter = new PlaybackSpeedAdapter(this);
        audioTrackSelectionAdapter = new AudioTrackSelectionAdapter(this);
        textTrackSelectionAdapter = new TextTrackSelectionAdapter(this);
        settingsView = new RecyclerView(context);
        settingsView.setLayoutManager(new LinearLayoutManager(context));
        settingsView.setBackgroundColor(Color.DKGRAY);
        // The last argument makes the popup focusable, so the D-pad moves within its list instead
        // of among the controls behind it.
        settingsWindow = new PopupWindow(settingsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button(context, R.string.exo_controls_settings_description, settingsAdapter));
        buttons.addView(button(context, R.string.exo_track_selection_title_text, textTrackSelectionAdapter));
        addView(buttons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    private Button button(Context context, int textId, RecyclerView.Adapter<?> adapter) {
        Button button = new Button(context);
        button.setText(textId);
        // Both buttons share the one popup; the click only chooses which list it shows.
        button.setOnClickListener(v -> displaySettingsWindow(adapter));
        return button;
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        // Calls super first so the stock controls get the player, then keeps it for the popup
        // lists.
        super.setPlayer(player);
        this.player = player;
    }

    /** Shows the popup with the given list, at the top end corner of the controller. */
    public void displaySettingsWindow(RecyclerView.Adapter<?> adapter) {
        // Swapping the adapter replaces the list even while the popup is already open.
        settingsView.setAdapter(adapter);
        // Only a closed popup is shown, so a second call while it is open just changes its list.
        if (!settingsWindow.isShowing()) {
            settingsWindow.showAtLocation(this, Gravity.TOP | Gravity.END, 0, 0);
        }
    }

    /** One text row of a popup list. */
    public static final class SettingViewHolder extends RecyclerView.ViewHolder {
        public final SboxPlayerControlView outer;

        public SettingViewHolder(SboxPlayerControlView outer, ViewGroup parent) {
            super(new TextView(parent.getContext()));
            this.outer = outer;
            // Rows are plain TextViews made in code; making them focusable lets the D-pad land on
            // each one.
            itemView.setFocusable(true);
            itemView.setPadding(24, 12, 24, 12);
            ((TextView) itemView).setTextColor(Color.WHITE);
        }
    }

    /**
     * Every popup list builds its rows the same way, so the subclasses differ only in binding.
     */
    public abstract static class TextListAdapter extends RecyclerView.Adapter<SettingViewHolder> {
        public final SboxPlayerControlView outer;

        TextListAdapter(SboxPlayerControlView outer) {
            this.outer = outer;
        }

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SettingViewHolder(outer, parent);
        }
    }

    /** The settings list: speed (row 0) and audio (row 1), each with its current choice. */
    public static final class SettingsAdapter extends TextListAdapter {
        public final String[] mainTexts;
        public final String[] subTexts;

        SettingsAdapter(SboxPlayerControlView outer, String[] mainTexts) {
            super(outer);
            this.mainTexts = mainTexts;
            // Same length as mainTexts; entries stay null until set, so the constructor fills both
            // before the list is first bound.
            this.subTexts = new String[mainTexts.length];
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(mainTexts[position] + "\n" + subTexts[position]);
            // Each settings row hands its holder to PlayerClickListener rather than acting itself.
            holder.itemView.setOnClickListener(new PlayerClickListener(holder));
        }

        @Override
        public int getItemCount() {
            return mainTexts.length;
        }
    }

    public static final class PlaybackSpeedAdapter extends TextListAdapter {
        PlaybackSpeedAdapter(SboxPlayerControlView outer) {
            super(outer);
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            // Java's float text gives labels such as 0.5x, 0.75x, 1.0x and 2.0x; this label later
            // replaces the speed row's sub-text.
            String label = SPEEDS[position] + "x";
            ((TextView) holder.itemView).setText(label);
            // The lambda captures the bound position, so a recycled holder gets a fresh listener
            // on each bind.
            holder.itemView.setOnClickListener(v -> {
                // With no player the speed is left alone, but the popup still closes.
                if (outer.player != null) {
                    outer.player.setPlaybackParameters(new PlaybackParameters(SPEEDS[position]));
                    // Recorded for the next time the settings list binds its speed row.
                    outer.settingsAdapter.subTexts[0] = label;
                }
                outer.settingsWindow.dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return SPEEDS.length;
        }
    }

    /** The audio list: its row selects the audio track automatically. */
    public static final class AudioTrackSelectionAdapter extends TextListAdapter {
        AudioTrackSelectionAdapter(SboxPlayerControlView outer) {
            super(outer);
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(R.string.exo_track_selection_auto);
            // Unlike the settings rows, this row hands PlayerClickListener the adapter, not the
            // holder.
            holder.itemView.setOnClickListener(new PlayerClickListener(this));
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

    /** The text list: its row turns text tracks off. */
    public static final class TextTrackSelectionAdapter extends TextListAdapter {
        TextTrackSelectionAdapter(SboxPlayerControlView outer) {
            super(outer);
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(R.string.exo_track_selection_none);
            // The adapter itself goes to PlayerClickListener, as for the audio list.
            holder.itemView.setOnClickListener(new PlayerClickListener(this));
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
