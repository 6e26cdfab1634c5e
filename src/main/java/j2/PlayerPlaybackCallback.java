package j2;

import app.sbox.leanback.catchontv.PlayerActivity;

import h5.PeerInfo;

import org.json.JSONObject;

import search.PinCodeDialogFragment.PinListener;

import w2.Intrinsics;

public final class PlayerPlaybackCallback implements PinListener {
    public final PlayerActivity activity;
    public final JSONObject json;

    public PlayerPlaybackCallback(PlayerActivity activity, JSONObject json) {
        this.activity = activity;
        this.json = json;
    }

    @Override
    public void onResult(boolean confirmed) {
        // A declined PIN leaves playback as it is.
        if (!confirmed)
            return;
        PlayerActivity activity = this.activity;
        // The current stream is stopped first so the new peer settings take effect on a player
        // that is not playing.
        if (activity.playerView.isPlaybackActive()) {
            activity.playerView.stopPlayback();
        }

        JSONObject json = this.json;
        PeerInfo peer = activity.peerInfoFrom(json);
        // A JSON object that gives no peer throws here, after playback has already been stopped.
        Intrinsics.checkNotNull(peer);
        activity.exoPlayer.applyPeerInfo(peer, true);
        // Live mode uses stream mode 2; anything else uses mode 0.
        if (activity.isLiveMode) {
            activity.exoPlayer.setStreamMode(2);
        } else {
            activity.exoPlayer.setStreamMode(0);
        }
    }
}
