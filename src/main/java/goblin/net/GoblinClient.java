/*
 * Wraps one GoblinNative peer client, relays each native event and data buffer to every registered
 * Listener, and starts peer connections by itself as the native side reports progress. When
 * EVENT_CREATED arrives, a non-empty peerHost is dialled by IP with peerPort. When
 * EVENT_CONNECTED_TO_NPTS arrives, a non-empty peerId is dialled by id. Both use peerKey. Callers
 * therefore set peerHost and peerPort, or pass peerId to init(), before the native client is
 * created. instanceCount rises in the constructor and falls in finalize().
 */
package goblin.net;

import com.synedor.goblin.GoblinHooks;
import com.synedor.goblin.GoblinHooks.GoblinEvent;
import com.synedor.goblin.GoblinNative;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoblinClient {
  public final GoblinNative nativeClient;

  public static final AtomicInteger instanceCount = new AtomicInteger(0);

  public static interface Listener {
	  void onEvent(GoblinEvent event, String data);

	  void onData(byte[] data);
  }

  /**
   * Iteration in the handlers works on a snapshot, so listeners may be added during dispatch, but
   * one added then misses the event in progress.
   */
  public CopyOnWriteArrayList<Listener> listeners;

  public String peerId = "";
  public String peerKey = "";
  public String peerHost = "";
  public int peerPort;
  
  public GoblinClient(int port, boolean isServer, String nptServerHost, int nptServerPort, boolean useSrt) {
	nativeClient = new GoblinNative(true, port, isServer, nptServerHost, nptServerPort, useSrt);

	listeners = new CopyOnWriteArrayList<>();

	GoblinHooks.logger.info("GoblinClient", "[@p2p] !!!! ++goblinClient count=" + instanceCount.incrementAndGet());

	// Listeners hear of an event before any automatic connect is issued. peerId and peerHost must
	// be non-null, because length() is called on them here.
	nativeClient.addListener(new NativeEventHandler() {
	  @Override
	  public void onEvent(GoblinEvent eventId, String eventData) {
		String msg = "";
		if (eventId == GoblinEvent.EVENT_MESSAGE_ID) {
		  msg = " [" + eventData + "]";
		}
		GoblinHooks.logger.verbose("GoblinClient", "[@p2p] event: " + eventId + msg);
		for (var l : listeners) {
		  l.onEvent(eventId, eventData);
		}

		// once created, connect to a peer given by host; once connected to the NPT server, connect to a peer given by id
		if (eventId == GoblinEvent.EVENT_CREATED) {
		  if (peerHost.length() > 0) {
			GoblinHooks.logger.info("GoblinClient", "[@p2p] connecting to peer=" + peerHost + ':' + peerPort);
			nativeClient.connectToPeerByIp(peerHost, peerPort, peerKey);
		  }
		}
		else if (eventId == GoblinEvent.EVENT_CONNECTED_TO_NPTS) {
		  if (peerId.length() > 0) {
			GoblinHooks.logger.info("GoblinClient", "[@p2p] connecting to peerId=" + peerId);
			nativeClient.connectToPeerById(peerId, peerKey);
		  }
		}
	  }

	  @Override
	  public void onData(byte[] data) {
		for (var l : listeners) {
		  l.onData(data);
		}
	  }
	});
  }

  /**
   * Creates the native client; a non-empty peerId is connected to once the NPT server is reached.
   */
  public void init(String peerId, String peerKey) {
	this.peerId = peerId;
	this.peerKey = peerKey;
	nativeClient.createGoblin();
  }

  public void connectToPeer(String ip, int port, String key) {
	nativeClient.connectToPeerByIp(ip, port, key);
  }

  public void disconnectToPeer(String peerId) {
	nativeClient.disconnectToPeer(peerId);
  }

  public void disconnectToPeer() {
	nativeClient.disconnectToPeer();
  }

  public void destroyGoblin() {
	nativeClient.destroyGoblin();
  }

  public String getStatisticsData() {
	return nativeClient.getStatisticsData();
  }

  public void addListener(Listener listener) {
	// addIfAbsent registers a listener only once, so adding the same object twice still delivers
	// each event once.
	listeners.addIfAbsent(listener);
  }

  @Override
  public final void finalize() {
    nativeClient.destroyGoblin();
	GoblinHooks.logger.info("GoblinClient", "[@p2p] !!!! --goblinClient count=" + instanceCount.decrementAndGet());
  }
}
