/*
 * Creates parsers that yield a Playlist, either without context or given a multivariant playlist
 * and a media playlist.
 */
package hls.playlist;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

public interface PlaylistParserFactory {

    public ParsingLoadable.Parser<Playlist> createPlaylistParser();

    public ParsingLoadable.Parser<Playlist> createPlaylistParser(MultivariantPlaylist multivariantPlaylist, MediaPlaylist mediaPlaylist);
}
