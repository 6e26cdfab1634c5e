/*
 * A focusable menu entry that inflates its own layout into itself and keeps references to the icon
 * and title inside it. When told focus has changed, it fades both to 40 percent opacity or brings
 * them back to full.
 */
package app.sbox.leanback.catchontv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.sbox.leanback.catchontv.R;

public final class MainMenuItemView extends FrameLayout {
    public final ImageView iconImg;
    public final TextView titleLbl;

    public final ImageView getIconImg() {
        return this.iconImg;
    }

    public final TextView getTitleLbl() {
        return this.titleLbl;
    }

    /**
     * The caller must pass the focus state, for example from a focus listener, because nothing in
     * this class calls this method.
     */
    public final void setChangedFocus(boolean hasFocus) {
        float alphaValue = hasFocus ? 1.0F : 0.4F;
        this.titleLbl.setAlpha(alphaValue);
        this.iconImg.setAlpha(alphaValue);
    }

    public MainMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as the root attaches the inflated children to the FrameLayout, so the
        // lookups below find them through the returned view.
        View view = LayoutInflater.from(context).inflate(R.layout.main_menu_item_view, this);

        this.iconImg = view.findViewById(R.id.mainMenuItemImg);
        this.titleLbl = view.findViewById(R.id.mainMenuItemLbl);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }
}
