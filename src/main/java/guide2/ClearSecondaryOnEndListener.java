/*
 * Sets the guide's secondaryAnimator back to null when the animation ends, so the guide can tell
 * that this animator has finished.
 */
package guide2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import epg.EpgGuide;

public final class ClearSecondaryOnEndListener extends AnimatorListenerAdapter {
    public final EpgGuide owner;

    public ClearSecondaryOnEndListener(EpgGuide owner) {
        this.owner = owner;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        // Cancelling an animator also ends it, so a cancelled animation clears the reference as
        // well.
        this.owner.secondaryAnimator = null;
    }
}
