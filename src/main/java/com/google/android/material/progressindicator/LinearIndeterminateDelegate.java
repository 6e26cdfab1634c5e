package com.google.android.material.progressindicator;

import android.animation.ObjectAnimator;
import android.util.Property;

import com.google.android.material.progressindicator.LinearProgressIndicatorSpec;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback;

import com.google.android.material.color.MaterialColors;

import java.util.Arrays;


/**
 * This class drives the indeterminate animation of the linear progress indicator, drawn as three
 * colored segments.
 */
public final class LinearIndeterminateDelegate extends IndeterminateAnimatorDelegate<ObjectAnimator> {
  // Indices into segmentPositions; each segment has a start and an end fraction.
  // Start of the first segment, always 0.
  private static final int LEFT_X = 0;

  // Boundary between the first and the second segment.
  private static final int LEFT_X_PATH_1 = 1;
  /**
   * Both path indices of a boundary always hold the same value, so adjacent segments meet with no
   * gap.
   */
  private static final int LEFT_X_PATH_2 = 2;

  // Boundary between the second and the third segment.
  private static final int RIGHT_X_PATH_1 = 3;
  private static final int RIGHT_X_PATH_2 = 4;

  // End of the third segment, always 1.
  private static final int RIGHT_X = 5;

  public ObjectAnimator animator;

  // The interpolator between adjacent keyframes.
  public FastOutSlowInInterpolator interpolator;

  // The current animation fraction.
  public float fraction;

  // Set to true when the colors need to change on the next animation frame.
  public boolean colorChangePending;

  // The index of the color to be used.
  public int currentColorIndex = 1;

  /**
   * This holds a LinearProgressIndicatorSpec; only indicatorColors is read here.
   */
  public final BaseProgressIndicatorSpec spec;

  public LinearIndeterminateDelegate(LinearProgressIndicatorSpec spec) {
    // Three color segments.
    super(3);
    this.spec = spec;
    this.interpolator = new FastOutSlowInInterpolator();
  }

  // ******************* Animation *******************
  public static final Property<LinearIndeterminateDelegate, Float> ANIMATION_FRACTION =
      new Property<LinearIndeterminateDelegate, Float>(Float.class, "animationFraction") {
        @Override
        public Float get(LinearIndeterminateDelegate object) {
          return object.fraction;
        }

        @Override
        public void set(LinearIndeterminateDelegate object, Float value) {
          object.fraction = value;

          // This is the number of milliseconds into the current 333 ms cycle, truncated, so a
          // fraction of 0.5 gives 166.
          int totalDuration = (int) (object.fraction * 333.0f);
          object.segmentPositions[LEFT_X] = 0;
          float segmentFraction = object.getFractionInRange(totalDuration, 0, 667);
          // Update the first boundary.
          object.segmentPositions[LEFT_X_PATH_1] =
              object.segmentPositions[LEFT_X_PATH_2] =
                  object.interpolator.getInterpolation(segmentFraction);
          // Update the second boundary, trailing the first one by a fixed offset.
          object.segmentPositions[RIGHT_X_PATH_1] =
              object.segmentPositions[RIGHT_X_PATH_2] =
                  object.interpolator.getInterpolation(segmentFraction + 0.49925038f);
          object.segmentPositions[RIGHT_X] = 1;

          // A pending colour waits until the second boundary is inside the track (below 1). Each
          // change shifts the colours one segment along. After resetColors all three segments hold
          // colour 0, and the first change with index 1 gives colour 1, 0, 0.
          if (object.colorChangePending && object.segmentPositions[RIGHT_X_PATH_1] < 1.0f) {
            // Shift the colors along the segments and bring in the next one.
            object.segmentColors[2] = object.segmentColors[1];
            object.segmentColors[1] = object.segmentColors[0];
            object.segmentColors[0] = MaterialColors.compositeARGBWithAlpha(
                object.spec.indicatorColors[object.currentColorIndex],
                object.drawable.getAlpha());
            object.colorChangePending = false;
          }

          object.drawable.invalidateSelf();
        }
      };

  @Override
  public void startAnimator() {
    if (animator == null) {
      // The animator is created once and reused, so the repeat listener is added only once. A null
      // interpolator makes the timing linear, so fraction tracks elapsed time within each 333 ms
      // repeat.
      animator = ObjectAnimator.ofFloat(this, ANIMATION_FRACTION, 0, 1);
      animator.setDuration(333L);
      animator.setInterpolator(null);
      // Indeterminant animation should loop continuously.
      animator.setRepeatCount(ObjectAnimator.INFINITE);
      animator.addListener(new IndeterminateRepeatListener(this));
    }
    // resetColors runs before start so the first frame begins from colour 0 with a change pending.
    resetColors();
    animator.start();
  }

  @Override
  public void cancelAnimatorImmediately() {
    if (animator != null) {
      animator.cancel();
    }
  }

  /**
   * Callbacks are not stored and requestCancelAnimatorAfterCurrentCycle does nothing, so this
   * delegate never reports an end.
   */
  @Override
  public void registerAnimatorsCompleteCallback(AnimationCallback animatorCallback) {
  }

  @Override
  public void unregisterAnimatorsCompleteCallback() {
  }

  @Override
  public void requestCancelAnimatorAfterCurrentCycle() {
  }

  /**
   * This only resets the colours; the animator keeps running from its current fraction.
   */
  @Override
  public void invalidateSpecValues() {
    resetColors();
  }

  public void resetColors() {
    // Fill all segments with the first color; the next color used is at index 1.
    colorChangePending = true;
    currentColorIndex = 1;
    Arrays.fill(
        segmentColors,
        MaterialColors.compositeARGBWithAlpha(spec.indicatorColors[0], drawable.getAlpha()));
  }
}
