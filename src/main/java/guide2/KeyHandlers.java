package guide2;

import android.view.KeyEvent;
import android.view.View;

/** MENU on a guide program opens the same menu as a long click. */
public final class KeyHandlers implements View.OnKeyListener {
    public static final KeyHandlers INSTANCE = new KeyHandlers();

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Other keys return false, so the view's normal handling goes on.
        if (keyCode != KeyEvent.KEYCODE_MENU) return false;
        // The menu opens on release only, but both the press and the release are consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) LongClickHandlers.INSTANCE.onLongClick(view);
        return true;
    }
}
