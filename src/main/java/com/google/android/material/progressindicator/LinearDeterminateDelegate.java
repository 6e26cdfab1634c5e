package com.google.android.material.progressindicator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.material.progressindicator.LinearProgressIndicatorSpec;

import com.google.android.material.color.MaterialColors;

/**
 * Draws the determinate track and its segments around an origin that adjustCanvas moves to the
 * centre of the clip bounds, so adjustCanvas must run before fillTrack and drawSegment.
 */
public final class LinearDeterminateDelegate extends DrawingDelegate<LinearProgressIndicatorSpec> {
  // Height of the drawn track.
  public float trackHeight;
  // Corner radius of both ends of the track.
  public float cornerRadius;
  // A convenience var of the length of the indicator.
  public float trackWidth = 300.0f;

  @Override
  public void fillTrack(Canvas canvas, Paint paint) {
    int trackColor =
        MaterialColors.compositeARGBWithAlpha(((LinearProgressIndicatorSpec) spec).trackColor, drawable.getAlpha());
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    paint.setColor(trackColor);
    // Centred on the origin, so the track spans trackWidth. trackWidth stays 300 until
    // adjustCanvas first runs.
    RectF trackRect =
        new RectF(-trackWidth / 2.0f, -trackHeight / 2.0f, trackWidth / 2.0f, trackHeight / 2.0f);
    canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
  }

  public LinearDeterminateDelegate(LinearProgressIndicatorSpec spec) {
    super(spec);
  }

  @Override
  public void adjustCanvas(Canvas canvas, float fraction) {
    Rect clipBounds = canvas.getClipBounds();
    trackWidth = clipBounds.width();
    // The progress bar background height is centralized displayed in the center of the canvas.
    float drawingHeight = ((LinearProgressIndicatorSpec) spec).trackThickness;
    // The Math.max term pushes the track down: a clip height of 40 and a drawingHeight of 4 give a
    // centre at top + 20 + 18, two pixels above the bottom edge. If drawingHeight is taller than
    // the clip, the term clamps to 0 and the track is centred.
    canvas.translate(
        clipBounds.left + clipBounds.width() / 2.0f,
        clipBounds.top
            + clipBounds.height() / 2.0f
            + Math.max(0.0f, (clipBounds.height() - ((LinearProgressIndicatorSpec) spec).trackThickness) / 2.0f));
    if (((LinearProgressIndicatorSpec) spec).drawHorizontallyInverse) {
      // Mirror the canvas horizontally so the progress is drawn from the other side.
      canvas.scale(-1.0f, 1.0f);
    }
    // This flip decides which screen edge the shrunken track stays on during the translate below.
    if ((drawable.isShowing() && ((LinearProgressIndicatorSpec) spec).showAnimationBehavior == 1)
        || (drawable.isHiding() && ((LinearProgressIndicatorSpec) spec).hideAnimationBehavior == 2)) {
      canvas.scale(1.0f, -1.0f);
    }
    if (drawable.isShowing() || drawable.isHiding()) {
      // A fraction of 1 gives no shift. With drawingHeight 4 and fraction 0.5 the centre moves up
      // by 1, so the half-height track spans -2 to 0 and keeps one edge on the clip edge.
      canvas.translate(0.0f, (drawingHeight * (fraction - 1.0f)) / 2.0f);
    }
    canvas.clipRect(
        -trackWidth / 2.0f, -drawingHeight / 2.0f, trackWidth / 2.0f, drawingHeight / 2.0f);

    // Initialize the track drawing height and corner radius.
    trackHeight = ((LinearProgressIndicatorSpec) spec).trackThickness * fraction;
    cornerRadius = ((LinearProgressIndicatorSpec) spec).trackCornerRadius * fraction;
  }

  @Override
  public void fillIndicator(
      Canvas canvas, Paint paint, float startFraction, float endFraction,
      int color) {
    if (startFraction == endFraction) {
      // There is no progress need to be drawed.
      return;
    }
    float left = -trackWidth / 2.0f;
    // There is no gap in the progress indicator but adding the corner radius in the each rect
    // to exclude round caps.
    float totalWidth = trackWidth - cornerRadius * 2;
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    paint.setColor(color);
    // With trackWidth 300 and cornerRadius 2, totalWidth is 296. Fractions 0 to 0.5 span -150 to
    // 2, and 0 to 1 span the full -150 to 150.
    canvas.drawRoundRect(
        new RectF(
            left + (startFraction * totalWidth),
            -trackHeight / 2.0f,
            left + (endFraction * totalWidth) + cornerRadius * 2,
            trackHeight / 2.0f),
        cornerRadius,
        cornerRadius,
        paint);
  }

  @Override
  public int getPreferredHeight() {
    // This is the same spec value that adjustCanvas uses as drawingHeight.
    return ((LinearProgressIndicatorSpec) spec).trackThickness;
  }

  @Override
  public int getPreferredWidth() {
    // We don't provide a special default width.
    return -1;
  }
}
