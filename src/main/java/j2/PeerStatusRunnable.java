/*
 * Runnable that carries one of two deferred actions in four shared Object fields, chosen by kind.
 * Kind 0 parses a peer event's JSON into a PlayerActivity.PeerLabel and builds a peer description
 * from it. It then writes a status line and colour for the event, restarts playback on failures
 * and refreshes the stats. Kind 1 forwards an upstream-discarded media event to a listener. The
 * constructor used fixes both the kind and what each field holds, so run casts the fields back
 * according to kind.
 */
package j2;

import kotlinx.serialization.SerializersKt;

import android.graphics.Color;
import android.widget.TextView;

import app.sbox.leanback.catchontv.PlayerActivity;

import com.synedor.goblin.GoblinHooks.GoblinEvent;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import goblin.net.PeerDetails;

import kotlinx.serialization.json.Json;

import kotlin.jvm.internal.Reflection;

import kotlin.jvm.internal.Intrinsics;

public final class PeerStatusRunnable implements Runnable {
    /**
     * What each field holds depends on kind: for 0 they hold the activity, JSON text, label and
     * event; for 1 the dispatcher, listener, period id and load data.
     */
    public final Object target, data, state, event;
    public final int kind;

    /**
     * Kind 0 constructor; run updates the passed label in place, so the caller sees its new name
     * and address afterwards.
     */
    public PeerStatusRunnable(PlayerActivity activity, String eventData, PlayerActivity.PeerLabel label, GoblinEvent peerEvent) {
        this.kind = 0;
        this.target = activity;
        this.data = eventData;
        this.state = label;
        this.event = peerEvent;
    }

    /**
     * Kind 1 tells a media source listener that upstream data was discarded.
     */
    public PeerStatusRunnable(MediaSourceEventListener.EventDispatcher dispatcher, MediaSourceEventListener listener, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        this.kind = 1;
        this.target = dispatcher;
        this.data = listener;
        this.state = mediaPeriodId;
        this.event = mediaLoadData;
    }

    @Override
    public final void run() {
        // Any kind other than 0 takes the media path, though the two constructors only ever set
        // kind to 0 or 1.
        switch (kind) {
            case 0: {
                PlayerActivity activity = (PlayerActivity) this.target;
                String eventData = (String) this.data;
                PlayerActivity.PeerLabel label = (PlayerActivity.PeerLabel) this.state;
                GoblinEvent peerEvent = (GoblinEvent) this.event;
                try {
                    Json jsonCodec = activity.json;
                    // Decodes the whole string as PeerDetails with the activity's own Json
                    // instance; malformed JSON or a mismatched shape throws and is caught below.
                    PeerDetails parsed = (PeerDetails) jsonCodec.decodeFromString(SerializersKt.serializer(jsonCodec.getSerializersModule(), Reflection.typeOf(PeerDetails.class)), eventData);
                    String name = parsed.name;
                    // A field absent from the event keeps the label's earlier value, so a later
                    // event that carries only an address still shows the known name.
                    if (name == null) {
                        name = label.name;
                    }
                    label.name = name;
                    String address = parsed.address;
                    if (address == null) {
                        address = label.address;
                    }
                    label.address = address;
                } catch (Exception e) {
                }

                // A parse failure is swallowed and leaves the label as it was, and the status
                // update still goes ahead.
                boolean hasName = label.name.length() > 0;
                // Both parts must be non-empty for the joined form: name "den" and address "hall"
                // give "den at hall", while an empty address gives just "den".
                String peer = (hasName && label.address.length() > 0) ? label.name + " at " + label.address : String.valueOf(label.name);
                // Stores the enum position, so the saved number follows GoblinEvent's declaration
                // order and shifts if its constants are reordered.
                activity.lastPeerEvent = peerEvent.ordinal();
                // The failure events restart playback and colour the text red; a connected peer
                // colours it green.
                switch (peerEvent) {
                    // Success and progress events change only the text and leave the colour as it
                    // was last set.
                    case EVENT_CONNECTED_TO_NPTS:
                        activity.statusText = "Connecting to NPTS... OK!";
                        break;
                    case EVENT_NPTS_CONNECTION_FAILED:
                        // In each failure case, playback is restarted before the status text is
                        // set.
                        activity.restartPlayContents();
                        activity.statusText = "Connecting to NPTS... Faild!!";
                        TextView textview = activity.mDebugTextView3;
                        // A missing text view throws UninitializedPropertyAccessException;
                        // restartPlayContents and the status text have already run, but
                        // updateStats is then skipped. The throw null after it is never reached
                        // and only ends the branch for Java.
                        if (textview == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mDebugTextView3");
                            throw null;
                        }
                        textview.setTextColor(Color.RED);
                        break;
                    case EVENT_CONNECTED_TO_PEER:
                        activity.statusText = "Connected to peer (" + peer + ")";
                        TextView textview2 = activity.mDebugTextView3;
                        if (textview2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mDebugTextView3");
                            throw null;
                        }
                        textview2.setTextColor(Color.GREEN);
                        break;
                    case EVENT_CONNECTION_LOST:
                        activity.restartPlayContents();
                        activity.statusText = "Connection lost to peer (" + peer + ")!!";
                        TextView textview3 = activity.mDebugTextView3;
                        if (textview3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mDebugTextView3");
                            throw null;
                        }
                        textview3.setTextColor(Color.RED);
                        break;
                    case EVENT_CONNECTING_TO_PEER:
                        activity.statusText = "Connecting to peer (" + peer + ")...";
                        break;
                    case EVENT_CONNECTION_FAILED:
                        activity.restartPlayContents();
                        activity.statusText = "Connecting to peer (" + peer + ")... Failed!!";
                        TextView textview4 = activity.mDebugTextView3;
                        if (textview4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mDebugTextView3");
                            throw null;
                        }
                        textview4.setTextColor(Color.RED);
                        break;
                    case EVENT_NPT_REQUESTED:
                        activity.statusText = "NPT requested for peer (" + peer + ")...";
                        break;
                    case EVENT_NPT_ATTEMPTED:
                        activity.statusText = "NPT attempted with peer (" + peer + ")...";
                        break;
                    case EVENT_NPT_FAILED:
                        activity.restartPlayContents();
                        activity.statusText = "NPT attempted with peer (" + peer + ")... Failed!!";
                        TextView textview5 = activity.mDebugTextView3;
                        if (textview5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mDebugTextView3");
                            throw null;
                        }
                        textview5.setTextColor(Color.RED);
                        break;
                    case EVENT_NPT_SUCCEEDED:
                        activity.statusText = "NPT succeed with peer (" + peer + ")... OK!";
                        break;
                    case EVENT_TARGET_NOT_CONNECTED:
                        activity.restartPlayContents();
                        activity.statusText = "Peer not connected (" + peer + ")!!";
                        TextView textview6 = activity.mDebugTextView3;
                        if (textview6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mDebugTextView3");
                            throw null;
                        }
                        textview6.setTextColor(Color.RED);
                        break;
                    // Unlisted events, such as EVENT_NONE and EVENT_CREATED, leave the status text
                    // unchanged but still trigger the stats update below.
                    default:
                        break;
                }
                // Runs after the switch for every event, so it sees the status text just written,
                // or the old text for unlisted events.
                activity.updateStats();
                return;
            }
            default: {
                // Only the second constructor stores these types, so the casts hold for kind 1.
                MediaSourceEventListener.EventDispatcher dispatcher = (MediaSourceEventListener.EventDispatcher) this.target;
                MediaSourceEventListener listener = (MediaSourceEventListener) this.data;
                MediaSource.MediaPeriodId mediaPeriodId = (MediaSource.MediaPeriodId) this.state;
                MediaLoadData mediaLoadData = (MediaLoadData) this.event;
                // Only the window index of the dispatcher is passed on; its other fields are
                // ignored here.
                listener.onUpstreamDiscarded(dispatcher.windowIndex, mediaPeriodId, mediaLoadData);
                return;
            }
        }
    }
}
