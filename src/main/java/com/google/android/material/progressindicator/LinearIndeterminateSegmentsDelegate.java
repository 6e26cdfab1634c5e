package com.google.android.material.progressindicator;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Property;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.google.android.material.progressindicator.LinearProgressIndicatorSpec;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import java.util.Arrays;


/**
 * This class drives the indeterminate animation of the linear progress indicator, drawn as two
 * segments with interpolated edges.
 */
public final class LinearIndeterminateSegmentsDelegate extends IndeterminateAnimatorDelegate<ObjectAnimator> {

  // ******************* Animation timing *******************
  // The four timings (offset plus duration) are used for the progress bar animation.
  public static final int[] LINE_DURATIONS = {533, 567, 850, 750};
  /**
   * Offset plus duration gives each timing's end: 1800, 1567, 1183 and 750 ms, all within the 1800
   * ms cycle. The index order matches interpolators: line 1 head, line 1 tail, line 2 head, line 2
   * tail.
   */
  public static final int[] LINE_OFFSETS = {1267, 1000, 333, 0};

  public final Interpolator[] interpolators;
  public final BaseProgressIndicatorSpec spec;
  public ObjectAnimator endAnimator;
  public ObjectAnimator animator;
  // Set to true when the colors need to change on the next animation frame.
  public boolean colorChangePending;
  // The index of the color to be used.
  public int currentColorIndex = 0;
  /** The animation callback for indeterminate animation. */
  public AnimationCallback callback = null;
  // The current animation fraction.
  public float fraction;

  public LinearIndeterminateSegmentsDelegate(
          Context context, LinearProgressIndicatorSpec spec) {
    // Two segments.
    super(2);
    this.spec = spec;
    this.interpolators = new Interpolator[] {
      AnimationUtils.loadInterpolator(context, R.animator.linear_indeterminate_line1_head_interpolator),
      AnimationUtils.loadInterpolator(context, R.animator.linear_indeterminate_line1_tail_interpolator),
      AnimationUtils.loadInterpolator(context, R.animator.linear_indeterminate_line2_head_interpolator),
      AnimationUtils.loadInterpolator(context, R.animator.linear_indeterminate_line2_tail_interpolator)
    };
  }

  public static final Property<LinearIndeterminateSegmentsDelegate, Float> ANIMATION_FRACTION =
      new Property<LinearIndeterminateSegmentsDelegate, Float>(
          Float.class, "animationFraction") {
        @Override
        public Float get(LinearIndeterminateSegmentsDelegate object) {
          return object.fraction;
        }

        @Override
        public void set(LinearIndeterminateSegmentsDelegate object, Float value) {
          object.fraction = value;
          // This is the number of milliseconds into the 1800 ms cycle, so a fraction of 0.5 gives
          // 900.
          int totalTime = (int) (object.fraction * 1800.0f);
          for (int i = 0; i < 4; i++) { // i is the segmentIndex
            float fraction = object.getFractionInRange(totalTime, LINE_OFFSETS[i], LINE_DURATIONS[i]);
            fraction = object.interpolators[i].getInterpolation(fraction);
            // The value is clamped to 0..1 whatever the loaded interpolator returns, so the edges
            // stay within the track.
            fraction = Math.max(0.0f, Math.min(1.0f, fraction));
            object.segmentPositions[i] = fraction;
          }
          // Unlike the three-segment delegate, a pending colour applies on the very next frame and
          // to both segments at once.
          if (object.colorChangePending) {
            Arrays.fill(object.segmentColors,
                    MaterialColors.compositeARGBWithAlpha(object.spec.indicatorColors[object.currentColorIndex],
                    object.drawable.getAlpha()));
            object.colorChangePending = false;
          }

          object.drawable.invalidateSelf();
        }
      };

  @Override
  public void cancelAnimatorImmediately() {
    if (animator != null) {
      animator.cancel();
    }
  }

  @Override
  public void unregisterAnimatorsCompleteCallback() {
    callback = null;
  }

  @Override
  public void invalidateSpecValues() {
    resetColors();
  }

  @Override
  public void registerAnimatorsCompleteCallback(AnimationCallback animatorCallback) {
    callback = animatorCallback;
  }

  @Override
  public void startAnimator() {
    if (animator == null) {
      animator = ObjectAnimator.ofFloat(this, ANIMATION_FRACTION, 0, 1);
      animator.setDuration(1800L);
      animator.setInterpolator(null);
      // Indeterminant animation should loop continuously.
      animator.setRepeatCount(ObjectAnimator.INFINITE);
      animator.addListener(new LinearSegmentsRepeatListener(this));
    }

    // endAnimator is only created here, so requestCancelAnimatorAfterCurrentCycle does nothing
    // before the first startAnimator.
    if (endAnimator == null) {
      endAnimator = ObjectAnimator.ofFloat(this, ANIMATION_FRACTION, 1);
      endAnimator.setDuration(1800L);
      endAnimator.setInterpolator(null);
      endAnimator.addListener(new LinearSegmentsEndListener(this));
    }

    resetColors();
    animator.start();
  }

  @Override
  public void requestCancelAnimatorAfterCurrentCycle() {
    // A running end animation is left alone. The loop is cancelled even when the drawable is
    // hidden. In that case no end animation plays and the end listener does not fire.
    if (endAnimator != null && !endAnimator.isRunning()) {
      cancelAnimatorImmediately();
      // Only play end animation when the drawable is visible.
      if (drawable.isVisible()) {
        endAnimator.setFloatValues(fraction, 1);
        // The end animation runs only for the rest of the cycle, so a fraction of 0.25 gives 1350
        // ms.
        endAnimator.setDuration((long) ((1 - fraction) * 1800.0f));
        endAnimator.start();
      }
    }
  }

  public void resetColors() {
    // Rotate the color by setting the index as zero so the first color is always the same.
    currentColorIndex = 0;
    int color = MaterialColors.compositeARGBWithAlpha(spec.indicatorColors[0], drawable.getAlpha());
    // Both segments start with the first color.
    segmentColors[0] = color;
    segmentColors[1] = color;
  }
}
