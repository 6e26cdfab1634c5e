package com.google.android.material.progressindicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener for the repeating animation of {@link LinearIndeterminateDelegate}. It moves on to the
 * next color on every repeat.
 */
public class IndeterminateRepeatListener extends AnimatorListenerAdapter {

  public final LinearIndeterminateDelegate delegate;

  public IndeterminateRepeatListener(LinearIndeterminateDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * The index wraps to 0 after the last colour. An empty indicatorColors array makes the modulo
   * throw ArithmeticException.
   */
  @Override
  public void onAnimationRepeat(Animator animation) {
    super.onAnimationRepeat(animation);
    // Rotate the color by adding the index by 1.
    delegate.currentColorIndex =
        (delegate.currentColorIndex + 1) % delegate.spec.indicatorColors.length;
    // This only flags the change; the animation property setter applies it on a later frame.
    delegate.colorChangePending = true;
  }
}
