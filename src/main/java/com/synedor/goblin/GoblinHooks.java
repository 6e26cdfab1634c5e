/*
 * Process-wide static hooks for a clock, a logger and an HTTP setup, each written by a plain
 * setter and read straight from the fields. The enum lists the events the native layers report.
 * GoblinNative logs through the logger in its constructor without a null check, so setLogger must
 * run before any GoblinNative is built.
 */
package com.synedor.goblin;

import goblin.net.Clock;
import goblin.net.HttpSetup;

public final class GoblinHooks {
    public static Clock clock;
    public static Logger logger;
    public static HttpSetup httpSetup;

    public static void setClock(Clock clock) {
        GoblinHooks.clock = clock;
    }

    public static void setHttpSetup(HttpSetup httpSetup) {
        GoblinHooks.httpSetup = httpSetup;
    }

    public static void setLogger(Logger logger) {
        GoblinHooks.logger = logger;
    }

    public interface Logger {
        int debug(String tag, String msg);
        int info(String tag, String msg);
        int verbose(String tag, String msg);
    }

    /**
     * Native code sends events as ints that GoblinNative and GoblinNptNative map by ordinal, so
     * reordering or inserting constants changes which event each number means.
     */
    public enum GoblinEvent {
        EVENT_NONE,
        EVENT_CREATED,
        EVENT_NPTS_CONNECTION_FAILED,
        EVENT_CONNECTED_TO_NPTS,
        EVENT_NPT_REQUESTED,
        EVENT_NPT_ATTEMPTED,
        EVENT_NPT_FAILED,
        EVENT_NPT_SUCCEEDED,
        EVENT_TARGET_NOT_CONNECTED,
        EVENT_CONNECTING_TO_PEER,
        EVENT_CONNECTION_FAILED,
        EVENT_CONNECTED_TO_PEER,
        EVENT_CONNECTION_LOST,
        EVENT_NO_FREE_INCOMING_CONNECTIONS,
        EVENT_PEER_HAS_CONNECTED,
        EVENT_PEER_HAS_DISCONNECTED,
        EVENT_MESSAGE_RECEIVED,
        EVENT_MESSAGE_ID,
        EVENT_NPT_COMPLETED,
        EVENT_CONNECTION_TO_TARGET_LOST,
        EVENT_TARGET_UNRESPONSIVE
    }
}
