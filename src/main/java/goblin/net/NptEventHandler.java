/*
 * Translates native NPT events into NptClient.Listener callbacks. Payloads of EVENT_CREATED and
 * EVENT_NPT_COMPLETED are parsed as JSON into PeerConnectedEventData or NptSucceededEventData.
 * Failure events become onError messages, and EVENT_CONNECTED_TO_NPTS triggers a connect to the
 * session's peerId with its peerKey. Events not named in the switch are ignored, as is raw data.
 */
package goblin.net;

import kotlin.jvm.internal.Reflection;

import com.synedor.goblin.GoblinHooks;
import com.synedor.goblin.GoblinNptNative;

import java.util.Objects;

import kotlinx.serialization.SerializersKt;

public final class NptEventHandler implements NativeEventHandler {
  public final GoblinNptNative nptNative;
  public final NptClient session;

  public NptEventHandler(GoblinNptNative nptNative, NptClient session) {
	this.nptNative = nptNative;
	this.session = session;
  }

  @Override
  public void onEvent(GoblinHooks.GoblinEvent eventId, String eventData) {
	switch (eventId) {
	  case EVENT_CREATED -> {
		// A payload that fails to parse, including one missing a required field, is swallowed, so
		// the listener gets no onPeerConnected for it.
		try {
		  var parsed = (PeerConnectedEventData) NptClient.json.decodeFromString(SerializersKt.serializer(NptClient.json.getSerializersModule(), Reflection.typeOf(PeerConnectedEventData.class)), eventData);
		  session.listener.onPeerConnected(parsed.peerId, parsed.address, parsed.key);
		}
		catch (Exception ignored) {
		}
	  }

	  case EVENT_NPTS_CONNECTION_FAILED -> session.listener.onError("npts connection fail");

	  // The session's peerId and peerKey are read when the event arrives, so changes made before
	  // the server connection take effect.
	  case EVENT_CONNECTED_TO_NPTS -> nptNative.connectToPeerById(session.peerId, session.peerKey);
	  case EVENT_NPT_FAILED -> session.listener.onError("npt fail");
	  case EVENT_TARGET_NOT_CONNECTED -> session.listener.onError("target not connected");
	  case EVENT_CONNECTION_FAILED -> session.listener.onError("connection failed");
	  case EVENT_NO_FREE_INCOMING_CONNECTIONS -> session.listener.onError("event no gree incoming connections");
	  case EVENT_MESSAGE_ID -> {
		// EVENT_MESSAGE_ID reports an error only for this exact payload; any other value is ignored.
		if (Objects.equals(eventData, "ID_NAT_TARGET_UNRESPONSIVE")) {
		  session.listener.onError("target unresponsive");
		}
	  }

	  case EVENT_NPT_COMPLETED -> {
         try {
			var parsed = (NptSucceededEventData) NptClient.json.decodeFromString(SerializersKt.serializer(NptClient.json.getSerializersModule(), Reflection.typeOf(NptSucceededEventData.class)), eventData);
			session.listener.onSucceeded(parsed.localPeerId, parsed.localAddress, parsed.remotePeerId, parsed.remoteAddress);
		  }
		  catch (Exception ignored) {
		  }
	  }
	  case EVENT_CONNECTION_TO_TARGET_LOST -> session.listener.onError("connection to target lost");
	  // This event and the matching EVENT_MESSAGE_ID payload report the same text, so the listener
	  // cannot tell them apart.
	  case EVENT_TARGET_UNRESPONSIVE -> session.listener.onError("target unresponsive");
	}
  }

  @Override
  public void onData(byte[] data) {
	// dont care
  }
}
