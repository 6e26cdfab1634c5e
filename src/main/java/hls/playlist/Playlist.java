package hls.playlist;

import g5.a_2;

import java.util.Collections;
import java.util.List;

/**
 * Base for both playlist kinds. tags is an unmodifiable view of the list the caller passes in.
 */
public abstract class Playlist
        implements a_2<Playlist> {
    public final String baseUri;
    public final List<String> tags;
    public final boolean hasEndTag;

    public Playlist(String baseUri, List<String> tags, boolean hasEndTag) {
        this.baseUri = baseUri;
        this.tags = Collections.unmodifiableList(tags);
        this.hasEndTag = hasEndTag;
    }
}
