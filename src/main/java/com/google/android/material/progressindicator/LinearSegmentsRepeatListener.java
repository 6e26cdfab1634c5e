package com.google.android.material.progressindicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener for the repeating animation of {@link LinearIndeterminateSegmentsDelegate}. It moves on
 * to the next color on every repeat.
 */
public class LinearSegmentsRepeatListener extends AnimatorListenerAdapter {

  public final LinearIndeterminateSegmentsDelegate delegate;

  public LinearSegmentsRepeatListener(LinearIndeterminateSegmentsDelegate delegate) {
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
    // The animation setter applies this on the next frame and fills both segments.
    delegate.colorChangePending = true;
  }
}
