/*
 * Shared base for both playlist kinds: keeps the base URI, an unmodifiable view of the tags and
 * the end-tag flag, while subclasses implement FilterableManifest.copy.
 */
package hls.playlist;

import com.google.android.exoplayer2.offline.FilterableManifest;

import java.util.Collections;
import java.util.List;

public abstract class Playlist
        implements FilterableManifest<Playlist> {
    public final String baseUri;
    public final List<String> tags;
    public final boolean hasEndTag;

    public Playlist(String baseUri, List<String> tags, boolean hasEndTag) {
        this.baseUri = baseUri;
        this.tags = Collections.unmodifiableList(tags);
        this.hasEndTag = hasEndTag;
    }
}
