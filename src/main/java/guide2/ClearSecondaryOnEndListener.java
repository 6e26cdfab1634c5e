package guide2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Drops the owner's secondaryAnimator reference once it ends, including after cancel().
 */
public final class ClearSecondaryOnEndListener extends AnimatorListenerAdapter {
    public final GuideFragment owner;

    public ClearSecondaryOnEndListener(GuideFragment owner) {
        this.owner = owner;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        w2.b_2.g(animation, "animator");
        this.owner.secondaryAnimator = null;
    }
}
