/*
 * Declares a DataSource whose implementations pass each event id and its string argument to
 * registered listeners, report Statistics when asked, and can be released.
 */
package app.goblin.raknet;

import com.google.android.exoplayer2.upstream.DataSource;

import com.synedor.goblin.GoblinHooks;

import goblin.net.Statistics;

/**
 * Adds event listeners, transfer statistics and release() to DataSource.
 */
public interface P2pDataSource extends DataSource {
    void release();

    public interface DataSourceListener {
        public void onEvent(final GoblinHooks.GoblinEvent eventId, final String eventArg);
    }

    void addListener(final DataSourceListener listener);

    Statistics getStatistics();

    void removeListener(final DataSourceListener listener);
}
