package files

import java.io.File
import java.nio.charset.Charset

/** Whole-file reads and writes and folder helpers of the app. */
object FileUtils {
    @JvmStatic
    fun readText(file: File, charset: String): String = file.readText(Charset.forName(charset))

    @JvmStatic
    fun readBytes(file: File): ByteArray = file.readBytes()

    @JvmStatic
    fun writeText(file: File, text: String) = file.writeText(text)

    @JvmStatic
    fun write(file: File, bytes: ByteArray) = file.writeBytes(bytes)

    /** Creates the folder and its parents when missing. */
    @JvmStatic
    fun ensureDir(dir: File): Boolean = dir.isDirectory || dir.mkdirs()

    @JvmStatic
    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()
}
