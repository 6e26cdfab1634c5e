/*
 * Browse grid fragment that draws one ObjectAdapter through a VerticalGridPresenter inside a plain
 * FrameLayout. setGridPresenter must come before setOnItemViewClickedListener and onCreateView,
 * which read the presenter with !! and throw without it. Selections travel from the presenter to
 * ItemSelectedDispatcher and come back through handleItemClick to the listener stored here.
 */
package com.synedor.leanback.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import search.ItemSelectedDispatcher

/**
 * Base of the browse grids: a fragment showing one ObjectAdapter through a VerticalGridPresenter.
 * The presenter, adapter and listeners are set before the view is created.
 */
open class GridFragment : Fragment() {
    private var gridPresenter: VerticalGridPresenter? = null
    private var gridAdapter: ObjectAdapter? = null
    private var onItemViewSelectedListener: OnItemViewSelectedListener? = null
    var gridViewHolder: VerticalGridPresenter.ViewHolder? = null

    fun setGridPresenter(presenter: VerticalGridPresenter) {
        gridPresenter = presenter
        // The presenter's selection listener is replaced by the dispatcher, so a listener given
        // through setOnItemViewSelectedListener is reached only through handleItemClick.
        presenter.onItemViewSelectedListener = ItemSelectedDispatcher(this)
    }

    fun setAdapter(adapter: ObjectAdapter) {
        gridAdapter = adapter
    }

    fun setOnItemViewSelectedListener(listener: OnItemViewSelectedListener) {
        onItemViewSelectedListener = listener
    }

    fun setOnItemViewClickedListener(listener: OnItemViewClickedListener) {
        gridPresenter!!.onItemViewClickedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = FrameLayout(inflater.context)
        val holder = gridPresenter!!.onCreateViewHolder(root)
        root.addView(holder.view)
        gridPresenter!!.onBindViewHolder(holder, gridAdapter)
        // Stays null until the view is created.
        gridViewHolder = holder
        return root
    }

    companion object {
        /** The grid's selection, handed on to the listener that was set. */
        @JvmStatic
        fun handleItemClick(fragment: GridFragment, itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            // With no listener set, the selection is dropped.
            fragment.onItemViewSelectedListener?.onItemSelected(itemViewHolder, item, rowViewHolder, row)
        }
    }
}
