package guide2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Drops the owner's primaryAnimator reference once it ends. onAnimationEnd also fires after
 * cancel().
 */
public final class ClearOnEndListener extends AnimatorListenerAdapter {
    public final GuideFragment owner;

    public ClearOnEndListener(GuideFragment owner) {
        this.owner = owner;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        w2.b_2.g(animation, "animator");
        this.owner.primaryAnimator = null;
    }
}
