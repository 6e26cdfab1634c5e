package app.dispatch;

/**
 * Event that carries a fixed context and name to a listener, choosing which EventListener handler
 * receives them by the mode given at construction.
 */
public final class ModeDispatcher implements listeners.ListenerRegistry.Event {
    public final EventListener.EventContext callback;
    public final int mode;
    public final String name;

    public ModeDispatcher(EventListener.EventContext callback, String str, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.name = str;
    }

    // Mode 0 forwards to handlePrimary, every other mode to handleSecondary.
    @Override
    public final void dispatchTo(Object listener) {
        switch (this.mode) {
            case 0:
                // The listener must be an EventListener, or the cast throws ClassCastException.
                EventListener.EventContext context = this.callback;
                String str = this.name;
                ((EventListener) listener).handlePrimary(context, str);
                return;
            // Any mode other than 0, including negative values, falls here.
            default:
                EventListener.EventContext context2 = this.callback;
                String str2 = this.name;
                ((EventListener) listener).handleSecondary(context2, str2);
                return;
        }
    }
}
