/*
 * Shows a live-TV info overlay for the selected channel: its name and logo, favourite and lock
 * icons, and the current and next programs with a progress bar. showOverlay makes the root
 * visible, registers with ProgramDataManager for channel updates, fills the views through
 * refreshChannelInfo and starts a two-second hide timer. Every key event on the three buttons
 * restarts that timer. Up and down keys step through ChannelList, refresh the overlay at once and
 * start playback after a short delay. hideOverlay unregisters the fragment and hides the root
 * again.
 */
package app.livetv.guide;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.channels.ProgramDataManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import guide2.ChannelSwitchTask;
import guide2.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class LiveControlFragment extends Fragment
        implements ProgramDataManager.ChannelUpdateListener,
        View.OnKeyListener,
        View.OnFocusChangeListener
{
    public static final int INITIAL_KEY_STATE = 0;
    public ViewGroup mRootView;
    public ViewGroup mProgressView;
    public ViewGroup mNextProgView;
    public ImageView mChLogoImg;
    public TextView mChNameLbl;
    public TextView mProgNameLbl;
    public TextView mProgStartLbl;
    public TextView mProgEndLbl;
    public ProgressBar mProgressBar;
    public TextView mNextProgNameLbl;
    public TextView mNextProgStartLbl;
    public ImageButton mEpgBtn;
    public ImageButton mFavBtn;
    public ImageButton mLockBtn;
    /**
     * Handler() binds to the looper of the constructing thread, so the fragment has to be created
     * on a looper thread such as the main thread for the posted runnables to run.
     */
    public final Handler hideHandler;
    public final Runnable hideRunnable;
    /**
     * Id of the channel now displayed; onChannelUpdated compares against it, and it stays "" until
     * refreshChannelInfo first runs.
     */
    public String channelId;
    /**
     * Program treated as currently airing, read by updateProgressBar; an empty object means no
     * program is known, which makes the progress bar hide.
     */
    public JSONObject currentEpg;
    /**
     * Holds the delayed channel-switch task, so a later up or down press can cancel a switch that
     * has not started yet.
     */
    public Handler switchHandler;

    public LiveControlFragment() {
        this.hideHandler = new Handler();
        this.hideRunnable = this::hideOverlay;
        this.channelId = "";
        this.currentEpg = new JSONObject();
        this.switchHandler = new Handler();
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.sbox_live_control_view, viewGroup, false);
        final View viewById = inflate.findViewById(R.id.liveControlRootView);
        this.mRootView = (ViewGroup)viewById;
        // The overlay starts hidden; only showOverlay makes it visible.
        this.mRootView.setVisibility(View.GONE);
        final View viewById2 = inflate.findViewById(R.id.liveCurrProgressView);
        this.mProgressView = (ViewGroup)viewById2;
        final View viewById3 = inflate.findViewById(R.id.liveNextProgramView);
        this.mNextProgView = (ViewGroup)viewById3;
        final View viewById4 = inflate.findViewById(R.id.chLogo);
        this.mChLogoImg = (ImageView)viewById4;
        final View viewById5 = inflate.findViewById(R.id.chName);
        this.mChNameLbl = (TextView)viewById5;
        final View viewById6 = inflate.findViewById(R.id.epgProgramName);
        this.mProgNameLbl = (TextView)viewById6;
        final View viewById7 = inflate.findViewById(R.id.epgStartTime);
        this.mProgStartLbl = (TextView)viewById7;
        final View viewById8 = inflate.findViewById(R.id.epgEndTime);
        this.mProgEndLbl = (TextView)viewById8;
        final View viewById9 = inflate.findViewById(R.id.epgNextProgramName);
        this.mNextProgNameLbl = (TextView)viewById9;
        final View viewById10 = inflate.findViewById(R.id.nextEpgStartTime);
        this.mNextProgStartLbl = (TextView)viewById10;
        final View viewById11 = inflate.findViewById(R.id.progressBar);
        this.mProgressBar = (ProgressBar)viewById11;
        final View viewById12 = inflate.findViewById(R.id.epgListBtn);
        this.mEpgBtn = (ImageButton)viewById12;
        final View viewById13 = inflate.findViewById(R.id.favBtn);
        this.mFavBtn = (ImageButton)viewById13;
        final View viewById14 = inflate.findViewById(R.id.lockBtn);
        this.mLockBtn = (ImageButton)viewById14;
        // The three buttons share this fragment as focus listener, for the scale effect, and as
        // key listener, for the hide timer and channel stepping.
        this.mEpgBtn.setOnFocusChangeListener(this);
        this.mFavBtn.setOnFocusChangeListener(this);
        this.mLockBtn.setOnFocusChangeListener(this);
        this.mEpgBtn.setOnKeyListener(this);
        this.mFavBtn.setOnKeyListener(this);
        this.mLockBtn.setOnKeyListener(this);
        // Each button gets its own listener instance, told apart by the integer passed with the
        // fragment.
        this.mEpgBtn.setOnClickListener(new LiveControlClickListener(this, 0));
        this.mFavBtn.setOnClickListener(new LiveControlClickListener(this, 1));
        this.mLockBtn.setOnClickListener(new LiveControlClickListener(this, 2));
        return inflate;
    }

    @Override
    public void onChannelUpdated(final String chId) {
        // Updates for any other channel are ignored, so background guide loading does not redraw
        // the overlay.
        if (!this.channelId.equals(chId)) {
            return;
        }
        this.refreshChannelInfo();
    }

    /**
     * Rebuilds every label from ChannelList's selected channel and ProgramDataManager's cached
     * programs; missing or unreadable JSON fields fall back to "", null or 0 instead of throwing.
     */
    public final void refreshChannelInfo() {
        String value = "";
        final ChannelList.Companion companion = ChannelList.Companion;
        final JSONObject selectedChannel = companion.getInstance().selectedChannel;
        String id;
        try {
            id = "";
            if (!selectedChannel.isNull("id")) {
                id = selectedChannel.getString("id");
            }
        }
        catch (Exception ex) {
            id = "";
        }
        // Stored before the program lookup because getProgramsAfter and the cache check below both
        // key on this id.
        this.channelId = id;
        final TextView mChNameLbl = this.mChNameLbl;
        String label;
        try {
            label = null;
            if (!selectedChannel.isNull("label")) {
                label = selectedChannel.getString("label");
            }
        }
        catch (Exception ex2) {
            label = null;
        }
        mChNameLbl.setText(label);
        String thumb;
        try {
            thumb = "";
            if (!selectedChannel.isNull("thumb")) {
                thumb = selectedChannel.getString("thumb");
            }
        }
        catch (Exception ex3) {
            thumb = "";
        }
        // An empty or missing thumb URL shows the built-in TV icon in place of loading a logo.
        if (thumb.length() == 0) {
            this.mChLogoImg.setImageResource(R.drawable.ic_baseline_live_tv_w);
        }
        else {
            try {
                // Integer.MIN_VALUE keeps the original height
                final RequestBuilder<Drawable> override = Glide.with(SboxApplication.getAppContext()).load(thumb).override(128, Integer.MIN_VALUE);
                override.into(this.mChLogoImg);
            }
            catch (Exception ex4) {}
        }
        // Everything from here to the catch shares one handler: any exception leaves currentEpg
        // empty, and the checks after the catch then show the no-information text.
        try {
            final ContentsManager.Companion contents = ContentsManager.Companion;
            if (contents.getInstance().isFavorite(selectedChannel)) {
                this.mFavBtn.setImageResource(R.drawable.ic_baseline_favorite_border_w);
            }
            else {
                this.mFavBtn.setImageResource(R.drawable.ic_baseline_favorite_w);
            }
            if (contents.getInstance().isLocked(selectedChannel)) {
                this.mLockBtn.setImageResource(R.drawable.ic_baseline_lock_open_w);
            }
            else {
                this.mLockBtn.setImageResource(R.drawable.ic_baseline_lock_w);
            }
            // Both titles are cleared first, so the emptiness checks after the try reflect only
            // what this call found.
            this.mProgNameLbl.setText("");
            this.mNextProgNameLbl.setText("");
            final ProgramDataManager.Companion programData = ProgramDataManager.Companion;
            // The lookup uses the current wall-clock time in milliseconds; the code treats entry 0
            // of the result as the airing program and entry 1 as the next one.
            final ArrayList<JSONObject> programsAfter = programData.getInstance().getProgramsAfter(this.channelId, new Date().getTime());
            if (programsAfter.size() > 0) {
                final JSONObject current = programsAfter.get(0);
                this.currentEpg = current;
                final TextView mProgNameLbl2 = this.mProgNameLbl;
                String title = "";
                try {
                    if (!current.isNull("title")) {
                        title = current.getString("title");
                    }
                }
                catch (Exception ex5) {}
                mProgNameLbl2.setText(title);
                final TextView mProgStartLbl = this.mProgStartLbl;
                final JSONObject currentEpg = this.currentEpg;
                long start;
                try {
                    start = 0L;
                    if (!currentEpg.isNull("startUtcMs")) {
                        start = currentEpg.getLong("startUtcMs");
                    }
                }
                catch (Exception ex6) {
                    start = 0L;
                }
                // A missing start time formats from 0 rather than leaving the previous program's
                // value on the label.
                mProgStartLbl.setText(TimeFormatter.format(start));
                final TextView mProgEndLbl = this.mProgEndLbl;
                final JSONObject currentEpg2 = this.currentEpg;
                long end;
                try {
                    end = 0L;
                    if (!currentEpg2.isNull("endUtcMs")) {
                        end = currentEpg2.getLong("endUtcMs");
                    }
                }
                catch (Exception ex7) {
                    end = 0L;
                }
                mProgEndLbl.setText(TimeFormatter.format(end));
                if (programsAfter.size() > 1) {
                    final JSONObject next = programsAfter.get(1);
                    final TextView mNextProgNameLbl2 = this.mNextProgNameLbl;
                    try {
                        if (!next.isNull("title")) {
                            value = next.getString("title");
                        }
                    }
                    catch (Exception ex8) {}
                    mNextProgNameLbl2.setText(value);
                    final TextView mNextProgStartLbl = this.mNextProgStartLbl;
                    long nextStart;
                    try {
                        nextStart = 0L;
                        if (!next.isNull("startUtcMs")) {
                            nextStart = next.getLong("startUtcMs");
                        }
                    }
                    catch (Exception ex9) {
                        nextStart = 0L;
                    }
                    mNextProgStartLbl.setText(TimeFormatter.format(nextStart));
                    final CharSequence text = this.mNextProgStartLbl.getText();
                    // A trailing space is appended only when the formatter returned non-empty
                    // text.
                    if (text.length() == 0) {}
                    else {
                        final TextView mNextProgStartLbl3 = this.mNextProgStartLbl;
                        mNextProgStartLbl3.setText(mNextProgStartLbl3.getText() + " ");
                    }
                    this.mNextProgView.setVisibility(View.VISIBLE);
                    // Called in both branches because the progress bar depends only on currentEpg,
                    // not on whether a next program exists.
                    this.updateProgressBar();
                }
                else {
                    this.mNextProgView.setVisibility(View.INVISIBLE);
                    this.updateProgressBar();
                }
            }
            else {
                // No program is known, so the progress bar reads an empty object and hides.
                this.currentEpg = new JSONObject();
                try {
                    // value is still "" here, because the next-title branch that also writes it
                    // was not taken.
                    if (!selectedChannel.isNull("epgId")) {
                        value = selectedChannel.getString("epgId");
                    }
                }
                catch (Exception ex10) {}
                // Queue a program data request for channels that have a guide id but no cached programs
                if (value.length() != 0 && !programData.getInstance().programCache.has(this.channelId)) {
                    // The request is queued only when the channel has a guide id and nothing is
                    // cached for it; once data arrives and onChannelUpdated fires for this
                    // channel, the overlay refreshes itself.
                    programData.getInstance().updateViewModel.priorityChannelIds.offer(this.channelId);
                }
            }
        }
        catch (Exception ex11) {
            this.currentEpg = new JSONObject();
        }
        final CharSequence text2 = this.mProgNameLbl.getText();
        // An empty title covers no programs, a program with an empty title and a caught exception
        // alike; the progress and next-program rows are hidden and a placeholder is shown instead.
        if (text2.length() == 0) {
            this.mProgressView.setVisibility(View.INVISIBLE);
            this.mNextProgView.setVisibility(View.INVISIBLE);
            this.mProgNameLbl.setText(this.getResources().getString(R.string.program_title_for_no_information));
        }
        final CharSequence text3 = this.mNextProgNameLbl.getText();
        // Hides the next-program row whenever no next title was set, even when a current program
        // exists.
        if (text3.length() == 0) {
            this.mNextProgView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    @SuppressLint({ "UseRequireInsteadOfGet" })
    public void onFocusChange(final View view, final boolean hasFocus) {
        float scaleY;
        float scaleX;
        float alpha = 1.0f;
        float elevation;
        // A focused button is drawn 1.4 times larger, fully opaque and raised to elevation 10; an
        // unfocused one returns to normal size at half opacity with no elevation.
        if (hasFocus) {
            scaleY = (scaleX = 1.4f);
            elevation = 10.0f;
        }
        else {
            scaleY = 1.0f;
            scaleX = 1.0f;
            alpha = 0.5f;
            elevation = 0.0f;
        }
        view.setAlpha(alpha);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        view.setElevation(elevation);
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        // The hide timer restarts on every key event, down or up, so the overlay stays up while
        // the user keeps pressing keys and closes two seconds after the last one.
        this.hideHandler.removeCallbacks(this.hideRunnable);
        this.hideHandler.postDelayed(this.hideRunnable, 2000L);
        // Action 0 is KeyEvent.ACTION_DOWN, and key codes 19 and 20 are KEYCODE_DPAD_UP and
        // KEYCODE_DPAD_DOWN.
        if (keyEvent.getAction() == 0) {
            if (keyEvent.getKeyCode() == 19) {
                // Previous channel, wrapping around to the last one
                this.switchHandler.removeCallbacksAndMessages(null);
                final ChannelList.Companion companion = ChannelList.Companion;
                JSONObject channel = new JSONObject();
                try {
                    final JSONObject selectedChannel = companion.getInstance().selectedChannel;
                    final String id = selectedChannel.getString("id");
                    // The channel object is looked up through channelIndex by id and then located
                    // in channels. Example with 5 channels: at index 0, previous is -1 and wraps
                    // to index 4. If the object is not in the list, indexOf gives -1, previous is
                    // -2, and the last channel is chosen.
                    final int previous = companion.getInstance().channels.indexOf(companion.getInstance().channelIndex.getJSONObject(id)) - 1;
                    final int index = (previous < 0) ? (companion.getInstance().channels.size() - 1) : previous;
                    channel = companion.getInstance().channels.get(index);
                }
                catch (Exception ex) {}
                ChannelList.Companion.getInstance().setSelectedChannel(channel);
                // The overlay is updated at once, while the stream only starts after the 500 ms
                // delay below; playback is stopped immediately so the old stream does not keep
                // running during that delay.
                this.refreshChannelInfo();
                final PlayerActivity player = SboxApplication.playerActivity;
                player.stopPlayback();
                this.switchHandler.postDelayed(new ChannelSwitchTask(channel, 2), 500L);
                return true;
            }
            if (keyEvent.getKeyCode() == 20) {
                // Next channel, wrapping around to the first one
                this.switchHandler.removeCallbacksAndMessages(null);
                final ChannelList.Companion companion2 = ChannelList.Companion;
                JSONObject channel2 = new JSONObject();
                try {
                    final JSONObject selectedChannel2 = companion2.getInstance().selectedChannel;
                    final String id2 = selectedChannel2.getString("id");
                    // Example with 5 channels: at index 4, following is 5, which is not below the
                    // size, so it wraps to index 0. An object missing from the list gives indexOf
                    // -1, so following is 0 and the first channel is chosen.
                    final int following = companion2.getInstance().channels.indexOf(companion2.getInstance().channelIndex.getJSONObject(id2)) + 1;
                    final int index2 = (following < companion2.getInstance().channels.size()) ? following : 0;
                    channel2 = companion2.getInstance().channels.get(index2);
                }
                catch (Exception ex2) {}
                ChannelList.Companion.getInstance().setSelectedChannel(channel2);
                this.refreshChannelInfo();
                final PlayerActivity player2 = SboxApplication.playerActivity;
                player2.stopPlayback();
                this.switchHandler.postDelayed(new ChannelSwitchTask(channel2, 3), 500L);
                return true;
            }
        }
        // Other keys and key-up events are not consumed, so normal focus movement and clicks
        // between the buttons still work.
        return false;
    }

    public final void hideOverlay() {
        // Unregistering stops onChannelUpdated from refreshing a hidden overlay; showOverlay adds
        // the fragment back.
        ProgramDataManager.Companion.getInstance().channelListeners.remove(this);
        this.hideHandler.removeCallbacks(this.hideRunnable);
        final ViewGroup mRootView = this.mRootView;
        mRootView.setVisibility(View.GONE);
    }

    public final boolean isOverlayVisible() {
        final ViewGroup mRootView = this.mRootView;
        // 0 is View.VISIBLE, so GONE and INVISIBLE both count as hidden.
        return mRootView.getVisibility() == 0;
    }

    public final void showOverlay() {
        final ProgramDataManager.Companion companion = ProgramDataManager.Companion;
        // Registered before refreshChannelInfo runs, so a guide request queued by that refresh can
        // update the overlay once its data arrives.
        companion.getInstance().channelListeners.add(this);
        final ViewGroup mRootView = this.mRootView;
        mRootView.setVisibility(View.VISIBLE);
        this.refreshChannelInfo();
        final ImageButton mEpgBtn = this.mEpgBtn;
        // Focus goes to the guide button each time, which also applies its focused scale and
        // opacity through onFocusChange.
        mEpgBtn.requestFocus();
        this.hideHandler.removeCallbacks(this.hideRunnable);
        this.hideHandler.postDelayed(this.hideRunnable, 2000L);
    }

    /**
     * The bar spans the program's duration in milliseconds. Example: a program from 10:00 to 11:00
     * gives a max of 3,600,000, and at 10:15 the progress is 900,000, a quarter of the bar. Both
     * values are cast to int, so this holds only for spans up to about 24.8 days.
     */
    public final void updateProgressBar() {
        try {
            final long start = this.currentEpg.getLong("startUtcMs");
            final long end = this.currentEpg.getLong("endUtcMs");
            final long time = new Date().getTime();
            this.mProgressBar.setMax((int)(end - start));
            this.mProgressBar.setProgress((int)(time - start));
            this.mProgressView.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            // Missing or non-numeric start or end fields, including an empty currentEpg, make
            // getLong throw, and the bar is hidden.
            this.mProgressView.setVisibility(View.INVISIBLE);
        }
    }
}
