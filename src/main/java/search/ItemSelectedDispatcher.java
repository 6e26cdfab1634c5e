package search;

import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.synedor.leanback.fragment.GridFragment;

/**
 * This dispatches a row item selection to one of two fragments. kind is fixed by the constructor used,
 * so the cast in each branch matches target.
 */
public final class ItemSelectedDispatcher implements OnItemViewSelectedListener {
    /**
     * 0 for a GridFragment target, 1 for a SearchFragment; set only by the constructors below.
     */
    public final int kind;
    public final Object target;

    @Override
    public final void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        switch (kind) {
            case 0:
                // Passes every selection argument through unchanged.
                GridFragment.handleItemClick((GridFragment) target, itemViewHolder, item, rowViewHolder, row);
                return;
            // Any kind other than 0 is a SearchFragment selection. The selection arguments are not
            // used in this branch.
            default:
                SearchFragment searchFragment = (SearchFragment) target;
                searchFragment.updateSearchBarVisibility();
                return;
        }
    }

    /**
     * Pairs kind 0 with a GridFragment, as the cast in the switch expects.
     */
    public ItemSelectedDispatcher(GridFragment target) {
        this.kind = 0;
        this.target = target;
    }

    /**
     * Pairs kind 1 with a SearchFragment, which goes to the default branch.
     */
    public ItemSelectedDispatcher(SearchFragment target) {
        this.kind = 1;
        this.target = target;
    }
}
