package app.dispatch;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

/**
 * Event that carries a fixed context and name to a listener, choosing which AnalyticsListener callback
 * receives them by the mode given at construction.
 */
public final class ModeDispatcher implements ListenerSet.Event {
    public final AnalyticsListener.EventTime callback;
    public final int mode;
    public final String name;

    public ModeDispatcher(AnalyticsListener.EventTime callback, String str, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.name = str;
    }

    // Mode 0 forwards to onAudioDecoderReleased, every other mode to onVideoDecoderReleased.
    @Override
    public final void invoke(Object listener) {
        switch (this.mode) {
            case 0:
                // The listener must be an AnalyticsListener, or the cast throws ClassCastException.
                AnalyticsListener.EventTime context = this.callback;
                String str = this.name;
                ((AnalyticsListener) listener).onAudioDecoderReleased(context, str);
                return;
            // Any mode other than 0, including negative values, falls here.
            default:
                AnalyticsListener.EventTime context2 = this.callback;
                String str2 = this.name;
                ((AnalyticsListener) listener).onVideoDecoderReleased(context2, str2);
                return;
        }
    }
}
