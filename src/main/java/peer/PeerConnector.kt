package peer

import goblin.net.NptSession
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Reaches a peer box through the NPT server (NAT punch-through): once the server is reached it
 * asks for the peer by its id (the dsn of the peer:// url) and key, and waits for the punched
 * pair of addresses. Addresses come as "ip|port".
 */
object PeerConnector {
    /** The NPT server the peers meet at: the relay that rnet:// streams use too. */
    var nptHost = "relay.example"
    var nptPort = 61113
    private const val TIMEOUT_SECONDS = 10L

    /**
     * Returns the local punched port and the https url of the peer's re-stream playlist (the hls/1_.m3u8 that
     * Secure5Service's ffmpeg writes in the folder its StreamServer serves), or null when no peer answered.
     */
    fun connect(dsn: String, peerKey: String): Pair<String, String>? {
        // The answer goes from the callback into this queue while connect waits in poll.
        val result = LinkedBlockingQueue<Pair<String, String>>()
        // lateinit lets the listener reach the session it is itself passed to.
        lateinit var session: NptSession
        session = NptSession(object : NptSession.Listener {
            override fun onStatus(serverConnected: Boolean) {
                if (serverConnected) {
                    // When nptNative is null, nothing is requested and connect waits out the
                    // timeout.
                    session.nptNative?.connectToPeerById(dsn, peerKey)
                }
            }

            override fun onPeerConnected(peerId: String, address: String, key: String) {
            }

            override fun onSucceeded(localPeerId: String, localAddress: String, peerId: String, peerAddress: String) {
                // Answers about any other peer are ignored.
                if (peerId == dsn) {
                    result.offer(Pair(localAddress.substringAfterLast('|'), "https://" + peerAddress.replace('|', ':') + "/hls/1_.m3u8"))
                }
            }
        })
        session.serverHost = nptHost
        session.serverPort = nptPort
        session.started = true
        session.start()
        try {
            // Takes only the first answer. Gives null after 10 seconds without one.
            return result.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } finally {
            // Stops the session on every path: an answer, a timeout or an interrupt.
            session.stop()
        }
    }
}
