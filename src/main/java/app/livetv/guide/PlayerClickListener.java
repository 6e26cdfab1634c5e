/*
 * Routes clicks from a MainFragment, from three parts of SboxPlayerControlView and from an
 * AlertDialogFragment through one listener class. A main-fragment click opens a PIN dialog that
 * leads to the settings screen. The control-view kinds switch audio or text tracks, or open the
 * playback-speed or audio list in the shared settings window. The alert kind closes its dialog.
 * Track changes go through setRenderersDisabled, which rewrites the DefaultTrackSelector
 * parameters for every renderer of one type.
 */
package app.livetv.guide;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;
import search.AlertDialogFragment;
import search.PinCodeDialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.synedor.leanback.exoplayer.ui.SboxPlayerControlView;

/**
 * One listener class serves five click targets; the constructor used fixes kind, and onClick
 * casts target back to the type that kind implies.
 */
public final class PlayerClickListener implements View.OnClickListener {
    /**
     * Set only by the constructors: 0 main fragment, 4 to 6 Sbox control view parts, 7 alert
     * dialog.
     */
    public final int kind;
    /**
     * Typed as Object because the five constructors store five different classes.
     */
    public final Object target;

    public PlayerClickListener(final MainFragment target) {
        this.kind = 0;
        this.target = target;
    }

    public PlayerClickListener(final SboxPlayerControlView.AudioTrackSelectionAdapter target) {
        this.kind = 4;
        this.target = target;
    }

    public PlayerClickListener(final SboxPlayerControlView.SettingViewHolder target) {
        this.kind = 5;
        this.target = target;
    }

    public PlayerClickListener(final SboxPlayerControlView.TextTrackSelectionAdapter target) {
        this.kind = 6;
        this.target = target;
    }

    public PlayerClickListener(final AlertDialogFragment target) {
        this.kind = 7;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            // The PIN dialog is shown here whatever the parental-control preference is;
            // SettingsOpenCallback starts the settings screen only on an accepted PIN.
            case 0: {
                final MainFragment fragment = (MainFragment) this.target;
                final FragmentManager manager = fragment.requireActivity().getSupportFragmentManager();
                final SettingsOpenCallback callback = new SettingsOpenCallback(fragment);
                final PinCodeDialogFragment dialog = new PinCodeDialogFragment();
                dialog.listener = callback;
                dialog.show(manager, null);
                return;
            }

            case 4: {
                final SboxPlayerControlView.AudioTrackSelectionAdapter adapter =
                        (SboxPlayerControlView.AudioTrackSelectionAdapter) this.target;
                // With no player attached, the click does nothing and the settings window stays
                // open.
                final Player player = adapter.outer.player;
                if (player != null) {
                    // Passing false re-enables the audio renderers and drops any override, so the
                    // selector chooses the audio track itself; the audio row's subtext then shows
                    // the auto label.
                    setRenderersDisabled(player, C.TRACK_TYPE_AUDIO, false);
                    final SboxPlayerControlView controlView = adapter.outer;
                    final SboxPlayerControlView.SettingsAdapter settingsAdapter = controlView.settingsAdapter;
                    final String autoText = controlView.getResources().getString(R.string.exo_track_selection_auto);
                    // Index 1 is the audio row, the same row that kind 5 opens from adapter
                    // position 1.
                    settingsAdapter.subTexts[1] = autoText;
                    adapter.outer.settingsWindow.dismiss();
                }
                return;
            }

            case 5: {
                final SboxPlayerControlView.SettingViewHolder holder = (SboxPlayerControlView.SettingViewHolder) this.target;
                final SboxPlayerControlView controlView = holder.outer;
                // Example: position 0 opens the speed list and position 1 the audio track list.
                // Any other position, including RecyclerView.NO_POSITION (-1), only closes the
                // window.
                final int position = holder.getAdapterPosition();
                RecyclerView.Adapter<?> adapter;
                if (position == 0) {
                    adapter = controlView.playbackSpeedAdapter;
                }
                else {
                    if (position != 1) {
                        controlView.settingsWindow.dismiss();
                        return;
                    }
                    adapter = controlView.audioTrackSelectionAdapter;
                }
                controlView.displaySettingsWindow(adapter);
                return;
            }

            case 6: {
                final SboxPlayerControlView.TextTrackSelectionAdapter adapter =
                        (SboxPlayerControlView.TextTrackSelectionAdapter) this.target;
                // As in kind 4, a null player leaves the window open and changes nothing.
                final Player player = adapter.outer.player;
                if (player != null) {
                    // Turns text tracks off.
                    setRenderersDisabled(player, C.TRACK_TYPE_TEXT, true);
                    adapter.outer.settingsWindow.dismiss();
                }
                return;
            }

            default: {
                // Only kind 7 reaches this branch, because the constructors set no other value.
                final AlertDialogFragment dialog = (AlertDialogFragment) this.target;
                // Dismissing twice does nothing, so a second click does nothing.
                if (dialog.getShowsDialog()) {
                    dialog.dismiss();
                }
                return;
            }
        }
    }

    // Enables or disables the player's renderers of one track type, clearing their track
    // overrides, through its DefaultTrackSelector.
    private static void setRenderersDisabled(final Player player, final int trackType, final boolean disabled) {
        // Returns without change when the player is not an ExoPlayer or its selector is not a
        // DefaultTrackSelector.
        if (!(player instanceof ExoPlayer) || !(((ExoPlayer) player).getTrackSelector() instanceof DefaultTrackSelector)) {
            return;
        }
        final ExoPlayer exoPlayer = (ExoPlayer) player;
        final DefaultTrackSelector selector = (DefaultTrackSelector) exoPlayer.getTrackSelector();
        // Building on the current parameters keeps the settings for other renderers and track
        // types.
        final DefaultTrackSelector.ParametersBuilder builder = selector.buildUponParameters();
        // Renderers are matched by type rather than by index, so a player with two audio renderers
        // has both changed.
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == trackType) {
                builder.clearSelectionOverrides(i).setRendererDisabled(i, disabled);
            }
        }
        // Nothing takes effect until the built parameters are applied here, once, after the loop.
        selector.setParameters(builder);
    }
}
