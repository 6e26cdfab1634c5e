package guide2;

import app.sbox.leanback.catchontv.SboxApplication;

import org.json.JSONObject;

/**
 * Kinds 0 and 1 start playback and close the guide. Kind 2 and any other kind
 * only start playback. Each step reads SboxApplication.playerActivity again.
 */
public final class ChannelSwitchTask implements Runnable {
    public final int kind;
    public final JSONObject channel;

    public ChannelSwitchTask(JSONObject channel, int kind) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch(kind){
            case 0:
                // The declared defaults of the last two parameters apply.
                SboxApplication.playerActivity.startPlayback(channel, true, "");
                // Playback has already started here. Any exception while closing the guide (which
                // stops its timer), including a missing epgFragment, is swallowed.
                try {
                    SboxApplication.playerActivity.getEpgFragment().hide();
                    return;

                } catch (Exception ex) {
                    return;
                }
            case 1:
                SboxApplication.playerActivity.startPlayback(channel, true, "");
                try {
                    SboxApplication.playerActivity.getEpgFragment().hide();
                    return;

                } catch (Exception ex) {
                    return;
                }
            case 2:
                SboxApplication.playerActivity.startPlayback(channel, true, "");
                return;
            default:
                SboxApplication.playerActivity.startPlayback(channel, true, "");

        }
    }
}
