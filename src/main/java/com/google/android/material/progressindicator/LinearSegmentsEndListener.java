package com.google.android.material.progressindicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Once the end animation finishes, this stops the loop and notifies the callback if one is still
 * set. After unregisterAnimatorsCompleteCallback the notification is skipped.
 */
public class LinearSegmentsEndListener extends AnimatorListenerAdapter {

  public final LinearIndeterminateSegmentsDelegate delegate;

  public LinearSegmentsEndListener(LinearIndeterminateSegmentsDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    super.onAnimationEnd(animation);
    delegate.cancelAnimatorImmediately();
    if (delegate.callback != null) {
      delegate.callback.onAnimationEnd(delegate.drawable);
    }
  }
}
