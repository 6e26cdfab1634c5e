package goblin.net;

import kotlin.jvm.internal.Reflection;

import com.synedor.goblin.GoblinHooks;
import com.synedor.goblin.GoblinNptNative;

import java.util.Objects;

import kotlinx.serialization.SerializersKt;

/**
 * Maps native NAT traversal events onto the session's Listener, mostly as error strings.
 */
public final class NptEventHandler implements NativeEventHandler {
  public final GoblinNptNative nptNative;
  public final NptClient session;

  public NptEventHandler(GoblinNptNative nptNative, NptClient session) {
	this.nptNative = nptNative;
	this.session = session;
  }

  @Override
  public void onEvent(GoblinHooks.GoblinEvent eventId, String eventData) {
	// cases are ordinals of the event enum
	switch (eventId.ordinal()) {
	  case 1 -> {
		try {
		  // Malformed JSON, or a missing required field, is swallowed and onPeerConnected is then
		  // not called.
		  var parsed = (PeerConnectedEventData) NptClient.json.decodeFromString(SerializersKt.serializer(NptClient.json.getSerializersModule(), Reflection.typeOf(PeerConnectedEventData.class)), eventData);
		  session.listener.onPeerConnected(parsed.peerId, parsed.address, parsed.key);
		}
		catch (Exception ignored) {
		}
	  }

	  case 2 -> session.listener.onError("npts connection fail");

	  // Connects with the session's current peerId and peerKey as read at event time.
	  case 3 -> nptNative.connectToPeerById(session.peerId, session.peerKey);
	  case 6 -> session.listener.onError("npt fail");
	  case 8 -> session.listener.onError("target not connected");
	  case 10 -> session.listener.onError("connection failed");
	  case 13 -> session.listener.onError("event no gree incoming connections");
	  case 17 -> {
		// Event 17 reports an error only for this exact payload; any other value is ignored.
		if (Objects.equals(eventData, "ID_NAT_TARGET_UNRESPONSIVE")) {
		  session.listener.onError("target unresponsive");
		}
	  }

	  case 18 -> {
         try {
			var parsed = (NptSucceededEventData) NptClient.json.decodeFromString(SerializersKt.serializer(NptClient.json.getSerializersModule(), Reflection.typeOf(NptSucceededEventData.class)), eventData);
			session.listener.onSucceeded(parsed.localPeerId, parsed.localAddress, parsed.remotePeerId, parsed.remoteAddress);
		  }
		  catch (Exception ignored) {
		  }
	  }
	  case 19 -> session.listener.onError("connection to target lost");
	  case 20 -> session.listener.onError("target unresponsive");
	}
  }

  @Override
  public void onData(byte[] data) {
	// dont care
  }
}
