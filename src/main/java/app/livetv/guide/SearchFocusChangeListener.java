/*
 * Reacts to focus changes on two screens. For a MainFragment, kinds 0 and 1 post a
 * ChangedFocusRunnable 50 ms later for the search or settings view, and kind 2 refreshes the main
 * list; each of them opens the main menu when focus is gained. Kind 3, and any other kind, treats
 * the target as a LiveChannelFragment. In that case the search bar is brightened and the EPG
 * hidden on focus gain, and the bar is dimmed and the soft keyboard closed on focus loss.
 */
package app.livetv.guide;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import android.widget.BaseAdapter;

import kotlin.jvm.internal.Intrinsics;

public final class SearchFocusChangeListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    /**
     * This constructor fixes kind 3, which is handled by the default branch.
     */
    public SearchFocusChangeListener(final LiveChannelFragment target) {
        this.kind = 3;
        this.target = target;
    }

    /**
     * Only kinds 0 to 2 suit a MainFragment; any other value reaches the default branch and fails
     * its cast to LiveChannelFragment.
     */
    public SearchFocusChangeListener(final MainFragment target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        switch (this.kind) {
            case 0: {
                final MainFragment fragment = (MainFragment) this.target;
                // Note the crossover: listener kind 0 posts runnable kind 1 (search view), and
                // listener kind 1 posts runnable kind 0 (settings view). The Handler is tied to
                // the calling thread's looper, so the runnable runs on that thread.
                new Handler().postDelayed(new ChangedFocusRunnable(fragment, hasFocus, 1), 50L);
                // The menu is shown only when focus is gained; losing focus leaves it as it is.
                if (hasFocus) {
                    fragment.showMainMenu();
                }
                return;
            }

            case 1: {
                final MainFragment fragment = (MainFragment) this.target;
                new Handler().postDelayed(new ChangedFocusRunnable(fragment, hasFocus, 0), 50L);
                if (hasFocus) {
                    fragment.showMainMenu();
                }
                return;
            }

            case 2: {
                final MainFragment fragment = (MainFragment) this.target;
                // Kind 2 redraws the menu rows after the same 50 ms delay, as they show whether the
                // list has focus.
                new Handler().postDelayed(() -> ((BaseAdapter) fragment.getMainList().getAdapter()).notifyDataSetChanged(), 50L);
                if (hasFocus) {
                    fragment.showMainMenu();
                }
                return;
            }

            default: {
                final LiveChannelFragment fragment = (LiveChannelFragment) this.target;

                if (hasFocus) {
                    final ViewGroup mSearchBar = fragment.mSearchBar;
                    if (mSearchBar != null) {
                        // The bar is fully opaque while focused and drops to 0.4 when focus
                        // leaves.
                        mSearchBar.setAlpha(1.0f);

                        // Posting to the fragment's handler runs TouchFocusRunnable kind 1 only
                        // after this callback returns.
                        fragment.handler.post(new TouchFocusRunnable(fragment, 1));

                        final ViewGroup mEpgView = fragment.mEpgView;
                        if (mEpgView != null) {
                            // The EPG is hidden while the search bar has focus.
                            mEpgView.setVisibility(View.GONE);
                        } else {
                            // When the EPG view is uninitialised this throws, but only after the
                            // alpha change and the post have already taken effect.
                            Intrinsics.throwUninitializedPropertyAccessException("mEpgView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mSearchBar");
                        throw null;
                    }
                }
                else {
                    final ViewGroup mSearchBar2 = fragment.mSearchBar;
                    if (mSearchBar2 != null) {
                        mSearchBar2.setAlpha(0.4f);
                        final InputMethodManager inputMethodManager = fragment.inputMethodManager;
                        Intrinsics.checkNotNull(inputMethodManager);
                        // Uses the search field's window token with flags 0 to close the soft
                        // keyboard.
                        inputMethodManager.hideSoftInputFromWindow(fragment.getSearchEdit().getWindowToken(), 0);
                    }
                    else {
                        Intrinsics.throwUninitializedPropertyAccessException("mSearchBar");
                        throw null;
                    }
                }
                return;
            }
        }
    }
}
