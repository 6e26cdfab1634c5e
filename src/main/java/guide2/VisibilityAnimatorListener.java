/*
 * Keeps a view gone for as long as an animation runs and shows it again when the animation ends.
 * Unlike the fade-in listener, this one leaves alpha unchanged.
 */
package guide2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
    public final View view;

    public VisibilityAnimatorListener(View view) {
        this.view = view;
    }

    @Override 
    public void onAnimationEnd(Animator animation) {
        this.view.setVisibility(View.VISIBLE);
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animation) {
        this.view.setVisibility(View.GONE);
    }
}
