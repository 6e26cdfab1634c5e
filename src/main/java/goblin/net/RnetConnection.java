/*
 * Value object for a peer endpoint: IP, port and key are fixed at construction, and a protocol can
 * be reassigned later. Instances are compared and hashed over all four fields.
 */
package goblin.net;

import java.util.Objects;

public final class RnetConnection {
  final public String peerIp;
  final public int peerPort;

  final public String peerKey; 
  /**
   * This field is mutable yet part of equals and hashCode, so changing it on an instance held in a
   * HashSet, or used as a HashMap key, leaves the instance in the wrong bucket.
   */
  public String peerProtocol;

  public RnetConnection(String ip, int port, String key, String protocol) {
    peerIp = ip;
    peerPort = port;
    peerKey = key;
    peerProtocol = protocol;
  }

 @Override
 public boolean equals(Object o) {
   if (this == o) {
			return true;
		}
		if (!(o instanceof RnetConnection)) {
			return false;
		}

		RnetConnection other = (RnetConnection)o;

        if (!Objects.equals(peerIp, other.peerIp)) {
		  return false;
		}
        if (peerPort != other.peerPort) {
		  return false;
		}
        if (!Objects.equals(peerKey, other.peerKey)) {
		  return false;
		}
        if (!Objects.equals(peerProtocol, other.peerProtocol)) {
		  return false;
		}

		return true;
	}

    @Override
    public int hashCode() {
        // Overflow is ok.
        var result = peerIp.hashCode();
        result = 31 * result + peerPort;
        result = 31 * result + peerKey.hashCode();
        result = 31 * result + peerProtocol.hashCode();
        return result;
    }

	@Override
	public String toString() {
      var result = new StringBuilder()
        .append("RnetConnection(")
        .append("peerIp").append('=').append(peerIp).append(", ")
        .append("peerPort").append('=').append(peerPort).append(", ")
        .append("peerKey").append('=').append(peerKey).append(", ")
        .append("peerProtocol").append('=').append(peerProtocol)
        .append(')');
      return result.toString();

    }
}
