package app.livetv.guide;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;
import app.ui.dialog.MessageDialogFragment;
import search.PinCodeDialogFragment;

import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.synedor.leanback.exoplayer.ui.SboxPlayerControlView;

import d4.w0_2;

import java.util.HashSet;
import java.util.Objects;

/**
 * One listener class serves eight click targets; the constructor used fixes kind, and onClick
 * casts target back to the type that kind implies.
 */
public final class PlayerClickListener implements View.OnClickListener {
    /**
     * Set only by the constructors: 0 main fragment, 1 to 3 styled control view parts, 4 to 6 Sbox
     * control view parts, 7 message dialog.
     */
    public final int kind;
    public final Object target;

    public PlayerClickListener(final MainFragment target) {
        this.kind = 0;
        this.target = target;
    }

    public PlayerClickListener(final StyledPlayerControlView.b_2 target) {
        this.kind = 1;
        this.target = target;
    }

    public PlayerClickListener(final StyledPlayerControlView.g_2 target) {
        this.kind = 2;
        this.target = target;
    }

    public PlayerClickListener(final StyledPlayerControlView.j_2 target) {
        this.kind = 3;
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

    public PlayerClickListener(final MessageDialogFragment target) {
        this.kind = 7;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        // Boxed track type values used as set elements; 3 is removed from or added to the disabled
        // set for text, 1 for audio.
        final Integer textTrackType = 3;
        final Integer audioTrackType = 1;
        switch (this.kind) {
            case 0: {
                final MainFragment fragment = (MainFragment) this.target;
                // The PIN dialog gates settings: SettingsOpenCallback opens them only when the PIN
                // is accepted.
                final FragmentManager manager = fragment.g0().I();
                final SettingsOpenCallback callback = new SettingsOpenCallback(fragment);
                final PinCodeDialogFragment dialog = new PinCodeDialogFragment();
                dialog.listener = callback;
                dialog.x0(manager, null);
                return;
            }

            case 1: {
                final StyledPlayerControlView.b_2 adapter = (StyledPlayerControlView.b_2) this.target;
                final w0_2 player = adapter.this$0$.T;
                // With no player attached, the click does nothing and the settings window stays
                // open.
                if (player != null) {
                    final z5.k_2 parameters = player.Q();
                    final z5.j_2.b_2 overridesBuilder = parameters.B.b();
                    // Clears overrides of track type 1 so audio selection falls back to automatic.
                    overridesBuilder.b(1);
                    final z5.j_2 overrides = overridesBuilder.a();
                    // Copies the disabled type set so parameters.C is not modified, then removes
                    // audio so audio is enabled again.
                    final HashSet<Integer> hashSet = new HashSet<Integer>(parameters.C);
                    hashSet.remove(audioTrackType);
                    final w0_2 currentPlayer = adapter.this$0$.T;
                    final int sdkInt = c6.f0_2.a;
                    currentPlayer.l(parameters.b().f(overrides).d(hashSet).a());
                    final StyledPlayerControlView controlView = adapter.this$0$;
                    final StyledPlayerControlView.h_2 settingsAdapter = controlView.p0;
                    final String autoText = controlView.getResources()
                            .getString(com.google.android.exoplayer2.ui.n_2.exo_track_selection_auto);
                    // Index 1 of the settings subtexts is the audio row; it is updated to the
                    // "auto" label so the menu matches the new state.
                    settingsAdapter.d[1] = autoText;
                    adapter.this$0$.r0.dismiss();
                }
                return;
            }

            case 2: {
                final StyledPlayerControlView.g_2 holder = (StyledPlayerControlView.g_2) this.target;
                final StyledPlayerControlView controlView = holder.this$0;
                final int position = holder.g();
                RecyclerView.e_2 adapter;
                // Row 0 opens the speed list, row 1 the audio track list; any other row just
                // closes the window.
                if (position == 0) {
                    adapter = controlView.q0;
                }
                else {
                    if (position != 1) {
                        controlView.r0.dismiss();
                        return;
                    }
                    adapter = controlView.v0;
                }
                controlView.f(adapter);
                return;
            }

            case 3: {
                final StyledPlayerControlView.j_2 adapter = (StyledPlayerControlView.j_2) this.target;
                final w0_2 player = adapter.this$0$.T;
                if (player != null) {
                    final z5.k_2 parameters = player.Q();
                    final w0_2 currentPlayer = adapter.this$0$.T;
                    final z5.k_2.a_2 builder = parameters.b();
                    // Rebuilds the disabled type set from the current one plus type 3, which turns
                    // text tracks off.
                    final c7.s_2.a_2 typesBuilder = new c7.s_2.a_2<>();
                    typesBuilder.e(parameters.C);
                    // Never fails, since the value is a boxed constant.
                    Objects.requireNonNull(textTrackType);
                    typesBuilder.b(textTrackType);
                    currentPlayer.l(builder.d(typesBuilder.f()).a());
                    adapter.this$0$.r0.dismiss();
                }
                return;
            }

            case 4: {
                final SboxPlayerControlView.AudioTrackSelectionAdapter adapter =
                        (SboxPlayerControlView.AudioTrackSelectionAdapter) this.target;
                // Same flow as kind 1, but for the Sbox control view fields.
                final w0_2 player = adapter.outer.player;
                if (player != null) {
                    final z5.k_2 parameters = player.Q();
                    final z5.j_2.b_2 overridesBuilder = parameters.B.b();
                    overridesBuilder.b(1);
                    final z5.j_2 overrides = overridesBuilder.a();
                    final HashSet<Integer> hashSet = new HashSet<Integer>(parameters.C);
                    hashSet.remove(audioTrackType);
                    final w0_2 currentPlayer = adapter.outer.player;
                    final int sdkInt = c6.f0_2.a;
                    currentPlayer.l(parameters.b().f(overrides).d(hashSet).a());
                    final SboxPlayerControlView controlView = adapter.outer;
                    final SboxPlayerControlView.SettingsAdapter settingsAdapter = controlView.settingsAdapter;
                    final String autoText = controlView.getResources().getString(R.string.exo_track_selection_auto);
                    settingsAdapter.subTexts[1] = autoText;
                    adapter.outer.settingsWindow.dismiss();
                }
                return;
            }

            case 5: {
                final SboxPlayerControlView.SettingViewHolder holder = (SboxPlayerControlView.SettingViewHolder) this.target;
                final SboxPlayerControlView controlView = holder.outer;
                final int position = holder.g();
                RecyclerView.e_2 adapter;
                // Same row mapping as kind 2: 0 speed, 1 audio, else dismiss.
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
                final w0_2 player = adapter.outer.player;
                if (player != null) {
                    final z5.k_2 parameters = player.Q();
                    final w0_2 currentPlayer = adapter.outer.player;
                    final z5.k_2.a_2 builder = parameters.b();
                    final c7.s_2.a_2 typesBuilder = new c7.s_2.a_2<>();
                    typesBuilder.e(parameters.C);
                    Objects.requireNonNull(textTrackType);
                    typesBuilder.b(textTrackType);
                    currentPlayer.l(builder.d(typesBuilder.f()).a());
                    adapter.outer.settingsWindow.dismiss();
                }
                return;
            }

            default: {
                final MessageDialogFragment dialog = (MessageDialogFragment) this.target;
                // Dismisses only while the flag is set, so a second click does nothing.
                if (dialog.s0) {
                    dialog.t0(false, false);
                }
                return;
            }
        }
    }
}
