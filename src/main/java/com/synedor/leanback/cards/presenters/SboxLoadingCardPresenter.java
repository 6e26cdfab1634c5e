/*
 * Presenter that builds a loading placeholder card: a non-focusable BaseCardView holding the
 * inflated loading layout over transparent background and foreground. Binding only tags the view
 * with its JSON item, and an optional key listener is attached when one was supplied.
 */
package com.synedor.leanback.cards.presenters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.leanback.widget.BaseCardView;

import app.sbox.leanback.catchontv.R;

import org.json.JSONObject;

import presenters.AbstractCardPresenter;

/**
 * Presenter for the non-focusable loading placeholder card.
 */
public final class SboxLoadingCardPresenter extends AbstractCardPresenter<BaseCardView> {
    public final View.OnKeyListener keyListener;

    public SboxLoadingCardPresenter(Context context, View.OnKeyListener keyListener) {
        super(context);
        this.keyListener = keyListener;
    }

    @Override
    public void bindCard(JSONObject item, BaseCardView baseCardView) {
        // Only the tag is set, so the item can later be read from the view; nothing shown changes
        // per item.
        baseCardView.setTag(item);
    }

    @Override
    public BaseCardView createCardView() {
        BaseCardView baseCardView = new BaseCardView(this.context, null, R.style.SideInfoCardStyle) {
            @Override // android.view.View
            public void setSelected(boolean selected) {
                // Only delegates to the base class, so selection behaves as in BaseCardView.
                super.setSelected(selected);
            }
        };
        // Not focusable, so focus navigation passes over the placeholder.
        baseCardView.setFocusable(false);
        baseCardView.addView(LayoutInflater.from(this.context).inflate(R.layout.sbox_loading_card, null));
        // Background and foreground both use the transparency colour, so only the inflated layout
        // is visible.
        baseCardView.setBackground(new ColorDrawable(this.context.getResources().getColor(R.color.transparency)));
        baseCardView.setForeground(new ColorDrawable(this.context.getResources().getColor(R.color.transparency)));
        View.OnKeyListener onKeyListener = this.keyListener;
        // A null listener leaves the view without a key listener.
        if (onKeyListener != null) {
            baseCardView.setOnKeyListener(onKeyListener);
        }
        return baseCardView;
    }
}
