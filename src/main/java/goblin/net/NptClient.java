/*
 * Holds the listener and connection settings for one NPT session, plus the shared JSON
 * configuration that NptEventHandler uses to parse event payloads. NptEventHandler reads listener,
 * peerId and peerKey from this object when events arrive. instanceCount tracks live instances: the
 * constructor increments it, and finalize() decrements it after destroying nptNative if one was
 * set.
 */
package goblin.net;

import com.synedor.goblin.GoblinNptNative;

import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

public final class NptClient {
  /**
   * Shared JSON instance; coerceInputValues and ignoreUnknownKeys are set on the builder before it
   * is built, so every parse uses them.
   */
  public static final Json json = JsonKt.Json(Json.Default, builder -> {
	builder.setCoerceInputValues(true);
	builder.setIgnoreUnknownKeys(true);
	return Unit.INSTANCE;
  });

  public final Listener listener;
  public static final AtomicInteger instanceCount = new AtomicInteger(0);

  public static interface Listener {
	void onPeerConnected(String peerId, String address, String key);

	void onSucceeded(String localPeerId, String localAddress, String peerId, String peerAddress);

	void onError(String errorMessage);
  }

  public NptClient(Listener listener) {
	this.listener = listener;
	// default
	enabled = true;
	remoteHost = "";
	peerId = "";
	peerKey = "";
	instanceCount.incrementAndGet();
  }

  @Override
  public final void finalize() {
	// The null check guards destroy(), since nptNative may never have been assigned.
	if (nptNative != null) {
	  nptNative.destroy();
	}
	nptNative = null;
	instanceCount.decrementAndGet();
  }

  public int retryCount;
  public boolean enabled;
  public String remoteHost;
  public String peerId;
  public String peerKey;

  public GoblinNptNative nptNative;
}
