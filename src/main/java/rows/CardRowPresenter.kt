package rows

import androidx.leanback.widget.ListRowPresenter

/** Presents the CardListRows of the browse and detail screens. */
class CardRowPresenter : ListRowPresenter()
