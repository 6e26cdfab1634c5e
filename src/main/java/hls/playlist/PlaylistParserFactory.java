package hls.playlist;

import a6.e0_2;

/**
 * Creates playlist parsers; the second form is given a multivariant and a media playlist.
 */
public interface PlaylistParserFactory {

    public e0_2.a_2<Playlist> createPlaylistParser();

    public e0_2.a_2<Playlist> createPlaylistParser(MultivariantPlaylist multivariantPlaylist, MediaPlaylist mediaPlaylist);
}
