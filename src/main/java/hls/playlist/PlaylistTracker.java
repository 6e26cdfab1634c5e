/*
 * Declares how playlists are loaded, refreshed, excluded and read back by URI, and how listeners
 * learn of primary refreshes and load errors. It also defines two IOException subtypes, each
 * carrying the URI of the playlist it concerns.
 */
package hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

public interface PlaylistTracker {
    public void addListener(PlaylistListener listener);

    public boolean excludeMediaPlaylist(Uri url, long exclusionDurationMs);

    public MultivariantPlaylist getMasterPlaylist();

    public MediaPlaylist getPlaylistSnapshot(Uri url, boolean forPlayback);

    public long getInitialStartTimeUs();

    public boolean isLive();

    public boolean isPlaylistExcluded(Uri url);

    public void loadPlaylist(Uri url, MediaSourceEventListener.EventDispatcher eventDispatcher, PlaylistObserver observer);

    public void maybeThrowError();

    public void refreshPlaylist(Uri url);

    public void removeListener(PlaylistListener listener);

    public void stop();

    public void stopPlaylistRefresh(Uri url);

    /**
     * Keeps the playlist URI as a field; the exception message stays unset because the no-argument
     * IOException constructor is used.
     */
    public static final class PlaylistStuckException extends IOException {
        public final Uri url;

        public PlaylistStuckException(Uri url) {
            this.url = url;
        }
    }

    /**
     * Like PlaylistStuckException, this holds only the URI and leaves the message null.
     */
    public static final class PlaylistResetException extends IOException {
        public final Uri url;

        public PlaylistResetException(Uri url) {
            this.url = url;
        }
    }

    public static interface PlaylistListener {
        public void onPrimaryPlaylistRefreshed();

        public boolean onPlaylistError(Uri url, LoadErrorHandlingPolicy.LoadErrorInfo errorInfo, boolean forceRetry);
    }

    public static interface PlaylistSource {
    }

    /**
     * Declares no methods; in the shown code it is only passed through loadPlaylist.
     */
    public static interface PlaylistObserver {
    }
}
