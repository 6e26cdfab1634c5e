package app.sbox.leanback.catchontv.ui

/** Puts the focus on the rows of a detail page once they are laid out. */
class DetailRowsFocusRunnable(private val fragment: ContentsDetailFragment.ContentRowsFragment) : Runnable {
    override fun run() {
        // The result is ignored: with no focusable row the request simply fails.
        fragment.verticalGridView.requestFocus()
    }
}
