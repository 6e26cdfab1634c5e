/*
 * Serves files from a folder over plain HTTP on a fixed port, one daemon thread per connection.
 * Only the request line is read, and its path is resolved under the current root. Replies are 404
 * or 200, and every connection closes after one answer.
 */
package server

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * This machine's HTTP server for the re-stream output, on port 50111: a GET answers the file at
 * that path under the served folder. serve() starts it once and then only re-points it.
 */
object StreamServer {
    const val PORT = 50111

    @Volatile
    private var root: File? = null
    private var socket: ServerSocket? = null

    @Synchronized
    fun serve(dir: File, name: String) {
        root = dir
        // Later calls only re-point root; the running socket and accept loop stay.
        if (socket != null) return
        val server = ServerSocket(PORT)
        socket = server
        // Each client gets its own thread, so a long file transfer does not hold up the accept
        // loop.
        thread(isDaemon = true, name = name) {
            while (true) {
                val client = server.accept()
                thread(isDaemon = true, name = name) { answer(client) }
            }
        }
    }

    private fun answer(client: Socket) {
        client.use {
            val request = it.getInputStream().bufferedReader().readLine() ?: return
            // Example: "GET /hls/1_.m3u8?x=1 HTTP/1.1" gives "/hls/1_.m3u8", which resolves under
            // the root; a line with no second field gives "".
            val path = request.split(" ").getOrElse(1) { "" }.substringBefore('?')
            // Read once into a local, so a concurrent serve() cannot change the folder midway
            // through the request.
            val dir = root
            val file = if (dir == null || path.contains("..")) null else File(dir, path)
            val out = it.getOutputStream()
            if (file == null || !file.isFile) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            } else {
                // Playlists get the HLS type, and every other file is sent as an MPEG transport
                // stream.
                val type = if (file.name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp2t"
                out.write("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${file.length()}\r\nConnection: close\r\n\r\n".toByteArray())
                file.inputStream().use { input -> input.copyTo(out) }
            }
            out.flush()
        }
    }
}
