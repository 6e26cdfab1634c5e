/*
 * Abstraction for reading elapsed uptime as a millisecond long.
 */
package goblin.net;

public interface Clock {
  long uptimeMillis();
}
