/*
 * Hides the view while an animation runs. When the animation ends, the view is made visible but
 * with alpha 0, so it takes up its place yet stays transparent until something raises its alpha.
 */
package guide2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class FadeInAnimatorListener extends AnimatorListenerAdapter {
    public final View view;

    public FadeInAnimatorListener(View view) {
        this.view = view;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        this.view.setVisibility(View.VISIBLE);
        this.view.setAlpha(0.0f);
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animation) {
        this.view.setVisibility(View.GONE);
    }
}
