package credentials

/** The session cookie "cot_pc" that the servers set, kept for the requests that send it back. */
object CookieStore {
    @JvmStatic
    var pcCookie = ""

    /** The Cookie header value, or "" before the server has set the cookie. */
    @JvmStatic
    fun getCookie(): String = if (pcCookie.isEmpty()) "" else "cot_pc=$pcCookie"

    /** Keeps the value of a "Set-Cookie: cot_pc=…" header; other headers and null leave it as it is. */
    @JvmStatic
    fun saveCookie(setCookie: String?) {
        // Only the part before the first ';' is read, and the split stops at the first '=', so
        // "cot_pc=a=b; Path=/" keeps "a=b".
        val pair = (setCookie ?: return).substringBefore(';').split('=', limit = 2)
        if (pair.size == 2 && pair[0].trim() == "cot_pc") pcCookie = pair[1].trim()
    }
}
