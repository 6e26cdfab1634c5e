package guide2;

import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.SboxApplication;

import org.json.JSONObject;

/**
 * Kinds 0 and 1 start playback, stop the EPG timer and close the guide. Kind 2 and any other kind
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
                w2.b_2.d(playerActivity);
                w2.b_2.f(channel, "channel");
                // In Kotlin's $default bridge, mask 6 sets bits 1 and 2. So the false and null
                // arguments are ignored and the declared defaults apply.
                PlayerActivity.startPlayback$default(playerActivity, channel, false, null, 6);
                PlayerActivity playerActivity2 = SboxApplication.playerActivity;
                w2.b_2.d(playerActivity2);
                playerActivity2.stopEpgTimer();
                // Playback has already started here. Any exception while closing the guide,
                // including a missing epgFragment, is swallowed.
                try {
                    PlayerActivity playerActivity3 = SboxApplication.playerActivity;
                    w2.b_2.d(playerActivity3);
                    GuideFragment guideFragment = playerActivity3.epgFragment;
                    w2.b_2.d(guideFragment);
                    guideFragment.close();
                    return;

                } catch (Exception unused) {
                    return;
                }
            case 1:
                JSONObject channel1 = this.channel;
                w2.b_2.g(channel1, "$channel");
                PlayerActivity playerActivity11 = SboxApplication.playerActivity;
                w2.b_2.d(playerActivity11);
                PlayerActivity.startPlayback$default(playerActivity11, channel1, false, null, 6);
                PlayerActivity playerActivity22 = SboxApplication.playerActivity;
                w2.b_2.d(playerActivity22);
                playerActivity22.stopEpgTimer();
                try {
                    PlayerActivity playerActivity33 = SboxApplication.playerActivity;
                    w2.b_2.d(playerActivity33);
                    GuideFragment guideFragment2 = playerActivity33.epgFragment;
                    w2.b_2.d(guideFragment2);
                    guideFragment2.close();
                    return;

                } catch (Exception unused2) {
                    return;
                }
            case 2:
                JSONObject channel2 = this.channel;
                w2.b_2.g(channel2, "$ch");
                PlayerActivity playerActivity4 = SboxApplication.playerActivity;
                w2.b_2.d(playerActivity4);
                PlayerActivity.startPlayback$default(playerActivity4, channel2, false, null, 6);
                return;
            default:
                JSONObject channel3 = this.channel;
                w2.b_2.g(channel3, "$ch");
                PlayerActivity playerActivity8 = SboxApplication.playerActivity;
                w2.b_2.d(playerActivity8);
                PlayerActivity.startPlayback$default(playerActivity8, channel3, false, null, 6);

        }
    }
}
