/*
 * Returns focus to an anchor view when a PopupMenu closes, so D-pad focus lands back where the
 * menu was opened. The type is stored, but every branch in both the constructor and onDismiss does
 * the same thing.
 */
package guide;

import android.view.View;
import android.widget.PopupMenu;

public final class FocusRestoreListener implements PopupMenu.OnDismissListener {
        public final int type;
        public final View anchorView;

    public FocusRestoreListener(final View anchorView,int type) {
        this.type=type;
        switch(this.type) {
            case 0:
                this.anchorView = anchorView;
                break;
            case 1:
                this.anchorView=anchorView;
                break;
            case 2:
                this.anchorView=anchorView;
                break;
            default:
                this.anchorView=anchorView;
        }
    }

    @Override
    public final void onDismiss(final PopupMenu popupMenu) {
        View anchorView;
        switch(this.type) {
            case 0:
                anchorView = this.anchorView;

            // Any exception from requestFocus, such as one from a null anchor, is swallowed so
            // that closing the menu cannot crash; focus then stays wherever the system put it.
            try {
                anchorView.requestFocus();
            } catch (Exception ex) {
            }

            return;
            case 1:
                anchorView = this.anchorView;
            try {
                anchorView.requestFocus();
            } catch (Exception ex) {
            }

            return;
            case 2:
                anchorView = this.anchorView;
            try {
                anchorView.requestFocus();
            } catch (Exception ex) {
            }

            return;
            default:
                anchorView = this.anchorView;
            try {
                anchorView.requestFocus();
            } catch (Exception ex) {
            }

            return;
        }
    }
}
