package storage

import com.google.android.exoplayer2.upstream.cache.SimpleCache

/** Holds the one media SimpleCache of the process: a cache folder can be opened only once. */
object MediaCache {
    /**
     * Null until first set. Reuse it rather than opening the folder again.
     */
    var cache: SimpleCache? = null
}
