/*
 * Manages at most one running GoblinNptNative and maps its events to Listener calls: server
 * status, parsed peer data on EVENT_CREATED, and parsed success data on EVENT_NPT_COMPLETED.
 * start(Map) records the server address and sets started. start() then creates, wires and starts
 * the native object only if started is true and none is running, so repeated calls do nothing.
 * stop() destroys the running instance and clears started, so a later start() does nothing until
 * start(Map) is called again.
 */
package goblin.net;

import kotlin.jvm.internal.Reflection;

import com.synedor.goblin.GoblinHooks;
import com.synedor.goblin.GoblinNptNative;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.SerializersKt;

public final class NptSession {
  public static final Json json = JsonKt.Json(Json.Default, builder -> {
	builder.setCoerceInputValues(true);
	builder.setIgnoreUnknownKeys(true);
	return Unit.INSTANCE;
  });

  public static interface Listener {
	void onStatus(boolean serverConnected);

	void onPeerConnected(String peerId, String address, String key);

	void onSucceeded(String localPeerId, String localAddress, String peerId, String peerAddress);
  }

  public final Listener listener;

  public static final AtomicInteger instanceCount = new AtomicInteger(0);

  public NptSession(Listener listener) {
	this.listener = listener;
	// default
	useRelay = true;
	serverHost = "";
	instanceCount.incrementAndGet();
  }

  @Override
  public final void finalize() {
	if (nptNative != null) {
	  nptNative.destroy();
	}
	nptNative = null;
	started = false;
	instanceCount.decrementAndGet();
  }

  public void stop() {
	var running = nptNative;
	if (running != null) {
	  running.destroy();
	}
	nptNative = null;
	started = false;
  }

  /**
   * Takes the NPT server from the driver arguments, marks the session started and starts it.
   */
  public void start(Map<String, Object> args) {
	// A value of the wrong type is ignored and the previous setting kept. For example, a port
	// passed as Long 9000 fails the Integer test, leaving serverPort at 0 on a fresh session.
	if (args.get("nptServerHost") instanceof String host) {
	  serverHost = host;
	}
	if (args.get("nptServerPort") instanceof Integer port) {
	  serverPort = port;
	}
	started = true;
	start();
  }

  public void start() {
	if (!started || nptNative != null) {
	  return;
	}

	// The handler captures this local reference, so its listen(2) reaches this instance even after
	// stop() has cleared the field.
	GoblinNptNative nptNative = new GoblinNptNative(useRelay, serverHost, serverPort);

	nptNative.addListener(new NativeEventHandler() {
	  @Override
	  public void onEvent(GoblinHooks.GoblinEvent eventId, String eventData) {
		switch (eventId) {
		  case EVENT_CREATED -> {
			// onStatus(false) fires before parsing, and listen(2) sits outside the try, so it is
			// called even when the payload fails to parse.
			try {
			  listener.onStatus(false);
			  var parsed = (PeerConnectedEventData) json.decodeFromString(SerializersKt.serializer(json.getSerializersModule(), Reflection.typeOf(PeerConnectedEventData.class)), eventData);
			  listener.onPeerConnected(parsed.peerId, parsed.address, parsed.key);
			}
			catch (Exception ignored) {
			}
			nptNative.listen(2);
		  }

		  case EVENT_NPTS_CONNECTION_FAILED -> listener.onStatus(false);
		  case EVENT_CONNECTED_TO_NPTS -> listener.onStatus(true);

		  // the comparison result is not used
		  case EVENT_MESSAGE_ID -> Objects.equals(eventData, "ID_NAT_TARGET_UNRESPONSIVE");

		  case EVENT_NPT_COMPLETED -> {
			try {
			  var success = (NptSucceededEventData) json.decodeFromString(SerializersKt.serializer(json.getSerializersModule(), Reflection.typeOf(NptSucceededEventData.class)), eventData);
			  listener.onSucceeded(success.localPeerId, success.localAddress, success.remotePeerId, success.remoteAddress);
			}
			catch (Exception ignored) {
			}
		  }
		}
	  }

	  @Override
	  public void onData(byte[] data) {
		// dont care
	  }
	});

	nptNative.start();

	// The field is set only after start() returns. If construction or start() throws, the field
	// stays null and started stays true, so the next start() tries again.
	this.nptNative = nptNative;
  }

  public boolean started;
  public GoblinNptNative nptNative;
  public boolean useRelay;
  public String serverHost = "";
  public int serverPort;
}
