package app.goblin.raknet;

import a6.k_2;

import com.synedor.goblin.GoblinHooks;

import goblin.net.Statistics;

/**
 * Adds event listeners, transfer statistics and release() to k_2.
 */
public interface P2pDataSource extends k_2 {
    void release();

    public interface DataSourceListener {
        public void onEvent(final GoblinHooks.GoblinEvent eventId, final String eventArg);
    }

    void addListener(final DataSourceListener listener);

    Statistics getStatistics();

    void removeListener(final DataSourceListener listener);
}
