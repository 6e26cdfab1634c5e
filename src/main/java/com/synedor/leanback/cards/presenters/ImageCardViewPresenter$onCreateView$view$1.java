/*
 * ImageCardView subclass built with a null context, whose setSelected override throws a
 * NullPointerException instead of changing selection.
 */
package com.synedor.leanback.cards.presenters;

import androidx.leanback.widget.ImageCardView;

public final class ImageCardViewPresenter$onCreateView$view$1 extends ImageCardView {
    protected ImageCardViewPresenter$onCreateView$view$1() {
        super(null);
    }

    @Override // android.view.View
    public void setSelected(boolean selected) {
        throw null;
    }
}
