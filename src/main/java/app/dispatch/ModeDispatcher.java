package app.dispatch;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

/**
 * Event that carries a fixed context and name to a listener, choosing which AnalyticsListener callback
 * receives them by the mode given at construction.
 */
public final class ModeDispatcher implements ListenerSet.Event {
    public final AnalyticsListener.EventTime eventTime;
    public final int mode;
    public final String name;

    public ModeDispatcher(AnalyticsListener.EventTime eventTime, String name, int mode) {
        this.mode = mode;
        this.eventTime = eventTime;
        this.name = name;
    }

    // Mode 0 forwards to onAudioDecoderReleased, every other mode to onVideoDecoderReleased.
    @Override
    public final void invoke(Object listener) {
        switch (this.mode) {
            case 0:
                // The listener must be an AnalyticsListener, or the cast throws ClassCastException.
                ((AnalyticsListener) listener).onAudioDecoderReleased(eventTime, name);
                return;
            // Any mode other than 0, including negative values, falls here.
            default:
                ((AnalyticsListener) listener).onVideoDecoderReleased(eventTime, name);
                return;
        }
    }
}
