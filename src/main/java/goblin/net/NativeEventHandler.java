/*
 * Callback contract for native events with string payloads and raw data buffers.
 */
package goblin.net;

import com.synedor.goblin.GoblinHooks;

public interface NativeEventHandler {
  void onEvent(GoblinHooks.GoblinEvent eventId, String eventData);
  void onData(byte[] data);
}
