package guide2;

import kotlin.jvm.internal.Intrinsics;

import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.SboxApplication;
import epg.EpgGuide;

import org.json.JSONObject;

/**
 * Kinds 0 and 1 start playback and close the guide. Kind 2 and any other kind
 * only start playback. Each step reads SboxApplication.playerActivity again.
 */
public final class ChannelSwitchTask implements Runnable {
    public final int kind;
    public final JSONObject channel;

    public ChannelSwitchTask(JSONObject jSONObject, int i) {
        this.kind = i;
        this.channel = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch(kind){
            case 0:
                JSONObject channel = this.channel;
                PlayerActivity playerActivity = SboxApplication.playerActivity;
                Intrinsics.checkNotNull(playerActivity);
                Intrinsics.checkNotNullExpressionValue(channel, "channel");
                // The declared defaults of the last two parameters apply.
                playerActivity.startPlayback(channel, true, "");
                // Playback has already started here. Any exception while closing the guide (which
                // stops its timer), including a missing epgFragment, is swallowed.
                try {
                    PlayerActivity playerActivity3 = SboxApplication.playerActivity;
                    Intrinsics.checkNotNull(playerActivity3);
                    EpgGuide guideFragment = playerActivity3.getEpgFragment();
                    Intrinsics.checkNotNull(guideFragment);
                    guideFragment.hide();
                    return;

                } catch (Exception unused) {
                    return;
                }
            case 1:
                JSONObject channel1 = this.channel;
                Intrinsics.checkNotNullParameter(channel1, "$channel");
                PlayerActivity playerActivity11 = SboxApplication.playerActivity;
                Intrinsics.checkNotNull(playerActivity11);
                playerActivity11.startPlayback(channel1, true, "");
                try {
                    PlayerActivity playerActivity33 = SboxApplication.playerActivity;
                    Intrinsics.checkNotNull(playerActivity33);
                    EpgGuide guideFragment2 = playerActivity33.getEpgFragment();
                    Intrinsics.checkNotNull(guideFragment2);
                    guideFragment2.hide();
                    return;

                } catch (Exception unused2) {
                    return;
                }
            case 2:
                JSONObject channel2 = this.channel;
                Intrinsics.checkNotNullParameter(channel2, "$ch");
                PlayerActivity playerActivity4 = SboxApplication.playerActivity;
                Intrinsics.checkNotNull(playerActivity4);
                playerActivity4.startPlayback(channel2, true, "");
                return;
            default:
                JSONObject channel3 = this.channel;
                Intrinsics.checkNotNullParameter(channel3, "$ch");
                PlayerActivity playerActivity8 = SboxApplication.playerActivity;
                Intrinsics.checkNotNull(playerActivity8);
                playerActivity8.startPlayback(channel3, true, "");

        }
    }
}
