package profile

/**
 * Profile-switch state for the home screen: switchCache holds the backend's answer to
 * system.isUseSwitchProfile ("true" when profiles can be switched), read once and kept.
 */
object ProfileFlags {
    /**
     * Null means not read yet. Any value read, "false" included, stays for the rest of the
     * process.
     */
    var switchCache: String? = null

    /** The cached answer, or "" while it has not been read. */
    fun switchProfileFlag(): String = switchCache ?: ""
}
