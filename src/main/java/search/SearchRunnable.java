/*
 * Works directly on SearchFragment's fields, with no calls back through an interface:
 * resultsAdapter, pendingQuery, pendingFocusFlags, firstCreate and the handler with its
 * focusRunnable. Each instance carries one fixed mode, so the fragment keeps one runnable per kind
 * of work and posts it as needed. Mode 1 keeps adapterDataObserver registered only on the current
 * results adapter and replays a query that was waiting for an adapter. Mode 0 pushes the adapter
 * into the rows fragment and merges a focus-pending flag into the fragment's flags.
 */
package search;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.SearchBar;

/**
 * Deferred work for SearchFragment selected by mode: 0 syncs the results fragment with the current
 * adapter and focus, 1 takes a new adapter from the query listener, and any other value ends first
 * creation and, except on Fire TV, starts speech recognition on the search bar.
 */
public final class SearchRunnable implements Runnable {
    /**
     * Fixed at construction; run() branches on it every time.
     */
    public final int mode;
    public final SearchFragment fragment;

    public SearchRunnable(SearchFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int action = mode;
        if (action != 0) {
            if (action != 1) {
                SearchFragment searchFragment = fragment;
                // Clearing firstCreate makes later mode-1 runs move focus at once instead of
                // scheduling focusRunnable.
                searchFragment.firstCreate = false;
                if (!searchFragment.isAmazonFireTv) {
                    SearchBar searchBar = searchFragment.searchBar;
                    searchBar.startRecognition();
                }
            } else {
                SearchFragment searchFragment = fragment;
                // With no results fragment yet, a new adapter from the listener is neither taken
                // nor observed.
                if (searchFragment.resultsFragment != null) {
                    SearchFragment.SearchQueryListener queryListener = searchFragment.searchQueryListener;
                    ObjectAdapter newAdapter = queryListener.getResultsAdapter();
                    if (newAdapter != searchFragment.resultsAdapter) {
                        // Recorded before the swap because it decides below whether an empty first
                        // adapter is attached.
                        boolean hadNoAdapter = searchFragment.resultsAdapter == null;
                        // The old adapter is unregistered first so that its later changes no
                        // longer reach adapterDataObserver.
                        if (searchFragment.resultsAdapter != null) {
                            ObjectAdapter.DataObserver observer = searchFragment.adapterDataObserver;
                            searchFragment.resultsAdapter.unregisterObserver(observer);
                            searchFragment.resultsAdapter = null;
                        }

                        searchFragment.resultsAdapter = newAdapter;
                        if (searchFragment.resultsAdapter != null) {
                            ObjectAdapter.DataObserver observer = searchFragment.adapterDataObserver;
                            searchFragment.resultsAdapter.registerObserver(observer);
                        }

                        ObjectAdapter adapter;
                        if (hadNoAdapter) {
                            // A first adapter is only attached once it has items
                            if ((adapter = searchFragment.resultsAdapter) != null && adapter.size() != 0) {
                                searchFragment.resultsFragment.setAdapter(searchFragment.resultsAdapter);
                            }
                        } else {
                            // A replacement adapter is attached even when it is empty or null, so
                            // the old rows are cleared from the results fragment.
                            searchFragment.resultsFragment.setAdapter(searchFragment.resultsAdapter);
                        }

                        // A query submitted before any adapter existed is replayed here. The field
                        // is cleared before the call so the query is submitted only once.
                        String query = searchFragment.pendingQuery;
                        if (query != null && searchFragment.resultsAdapter != null) {
                            searchFragment.pendingQuery = null;
                            searchFragment.onQuerySubmitted(query);
                        }
                    }

                    searchFragment.updateNextFocusDown();
                    if (searchFragment.firstCreate) {
                        // Removing the callback first keeps repeated runs from queuing several
                        // focus moves; only the last one fires, searchDelayMs after it was posted.
                        searchFragment.handler.removeCallbacks(searchFragment.focusRunnable);
                        searchFragment.handler.postDelayed(searchFragment.focusRunnable, searchFragment.searchDelayMs);
                    } else {
                        searchFragment.focusResultsOrBar();
                    }
                }
            }
        } else {
            SearchFragment searchFragment = fragment;
            RowsSupportFragment results = searchFragment.resultsFragment;
            // For example, a results fragment with no adapter and a resultsAdapter of three items
            // gets that adapter and row 0 selected, while an empty resultsAdapter is skipped until
            // it has items.
            if (results != null && results.getAdapter() != searchFragment.resultsAdapter) {
                // An empty adapter is not attached to a fragment that has none yet
                if (results.getAdapter() != null || searchFragment.resultsAdapter.size() != 0) {
                    searchFragment.resultsFragment.setAdapter(searchFragment.resultsAdapter);
                    searchFragment.resultsFragment.setSelectedPosition(0);
                }
            }

            searchFragment.updateSearchBarVisibility();
            // The focus-pending bit is merged in, and focus moves only when queryPendingFlag is
            // also already set. So focus waits until both events have happened, whichever comes
            // first.
            int flags = searchFragment.pendingFocusFlags | searchFragment.focusPendingFlag;
            searchFragment.pendingFocusFlags = flags;
            if ((flags & searchFragment.queryPendingFlag) != 0) {
                searchFragment.focusResultsOrBar();
            }

            searchFragment.updateNextFocusDown();
        }

    }
}
