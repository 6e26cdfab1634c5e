package app.util.collect

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Gzip of the cached JSON files (EPG, Xtream lists) and of server replies. */
object Gzip {
    /**
     * Text goes in and comes out as UTF-8, so a string round-trips unchanged.
     */
    @JvmStatic
    fun compress(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer before out is read.
        GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }

    /** Throws when the bytes are not gzip, so callers can read them as plain text instead. */
    @JvmStatic
    fun decompress(bytes: ByteArray): String = GZIPInputStream(bytes.inputStream()).use { String(it.readBytes(), Charsets.UTF_8) }
}
