/*
 * Draws a circular progress ring. A faint full circle is drawn first, then an arc over it whose
 * sweep is progress as a share of max, starting at the top. Stroke, color, progress and range come
 * from XML attributes when the view is built. Each setter updates its field and the paints, then
 * asks for a redraw. setProgressWithAnimation animates the "progress" property, so the animator
 * calls setProgress on every frame. When a TextView is attached, each draw writes the whole-number
 * percentage into it.
 */
package app.sbox.leanback.catchontv.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import app.sbox.leanback.catchontv.R;

public final class CircleProgressBar extends View {
    /**
     * Width of the ring in pixels, because getDimension converts XML units to pixels; the
     * constructor default of 4 is raw pixels.
     */
    public float strokeWidth;
    public float progress;
    public int min;
    public int max;
    public int color;
    public ObjectAnimator animator;
    /**
     * Canvas angles run clockwise from three o'clock, so -90 starts the arc at twelve o'clock.
     */
    public final int startAngle;
    public RectF bounds;
    public Paint backgroundPaint;
    public Paint progressPaint;
    public TextView progressTextView;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.strokeWidth = 4f;
        this.max = 100;
        this.startAngle = -90;
        this.color = Color.DKGRAY;
        this.bounds = new RectF();
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.bounds = new RectF();
        // Each read falls back to the field value set above when the attribute is absent.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0);

        try {
            this.strokeWidth = array.getDimension(R.styleable.CircleProgressBar_progressStrokeWidth, this.strokeWidth);
            this.progress = array.getFloat(R.styleable.CircleProgressBar_progressValue, this.progress);
            this.color = array.getInt(R.styleable.CircleProgressBar_progressColor, this.color);
            this.min = array.getInt(R.styleable.CircleProgressBar_progressMin, this.min);
            this.max = array.getInt(R.styleable.CircleProgressBar_progressMax, this.max);
        } finally {
            array.recycle();
        }

        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint = this.backgroundPaint;
        // The background ring uses the same color with its alpha cut to 30 percent, so the track
        // shows faintly under the arc.
        paint.setColor(this.applyAlpha(this.color, 0.3F));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint = this.progressPaint;
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
    }

    /**
     * Scales the color's existing alpha and keeps its RGB, rounding to the nearest step: an opaque
     * color at 0.3 gives 255 × 0.3 = 76.5, which rounds to 77.
     */
    public final int applyAlpha(int color, float alpha) {
        int scaledAlpha = Math.round((float) Color.alpha(color) * alpha);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(scaledAlpha, red, green, blue);
    }

    public final int getColor() {
        return this.color;
    }

    public final int getMax() {
        return this.max;
    }

    public final int getMin() {
        return this.min;
    }

    public final float getProgress() {
        return this.progress;
    }

    public final float getStrokeWidth() {
        return this.strokeWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The full ring is drawn before the arc so the arc paints on top of it.
        canvas.drawOval(this.bounds, this.backgroundPaint);
        // The sweep is the share of max as degrees: progress 25 with max 100 gives 90, a quarter
        // ring running clockwise from the top.
        float angle = (float) 360 * this.progress / (float) this.max;
        canvas.drawArc(this.bounds, (float) this.startAngle, angle, false, this.progressPaint);

        try {
            if (this.progressTextView != null) {
                // The int cast truncates the percentage: progress 33.7 with max 100 writes "33".
                String textVal = String.valueOf((int) (this.progress / (float) this.max * (float) 100));
                TextView textView = this.progressTextView;
                textView.setText(textVal);
            }
        } catch (Exception ignored) {}

    }

    // Keeps the view square and insets the oval by half the stroke width.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = View.getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        int defaultWidth = View.getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
        int size = Math.min(defaultWidth, defaultHeight);
        // Example: a 200 × 150 allowance gives a 150 × 150 view, and with a stroke of 4 the oval
        // spans 2 to 148.
        this.setMeasuredDimension(size, size);
        float left = (float) 0;
        float top = (float) 0;
        float right = (float) size;
        float bottom = (float) size;
        RectF rect = this.bounds;
        rect.set(left + this.strokeWidth / (float) 2, top + this.strokeWidth / (float) 2, right - this.strokeWidth / (float) 2, bottom - this.strokeWidth / (float) 2);
    }

    public final void setColor(int value) {
        // Both paints are rebuilt from the new color so the track keeps its 30 percent alpha
        // relative to the arc.
        this.color = value;

        Paint paint = this.backgroundPaint;
        paint.setColor(this.applyAlpha(value, 0.3F));
        paint = this.progressPaint;
        paint.setColor(value);
        this.invalidate();
        this.requestLayout();
    }

    public final void setMax(int value) {
        this.max = value;
        this.invalidate();
    }

    public final void setMin(int value) {
        this.min = value;
        this.invalidate();
    }

    public final void setProgress(float value) {
        this.progress = value;
        this.invalidate();
    }

    /**
     * The text is filled in only on the next onDraw, not when the view is attached.
     */
    public final void setProgressTextView(TextView view) {
        this.progressTextView = view;
    }

    public final void setProgressWithAnimation(float to) {
        try {
            if (this.animator != null) {
                // Cancels the running animation so two animators don't write progress at once.
                this.animator.cancel();
            }
        } catch (Exception ignored) {}

        // ObjectAnimator finds setProgress by the name "progress". With one target value, it takes
        // the start from getProgress, so the ring moves on from its current value.
        this.animator = ObjectAnimator.ofFloat(this, "progress", new float[]{to});

        this.animator.setDuration(500L);

        this.animator.setInterpolator(new DecelerateInterpolator());

        this.animator.start();
    }

    public final void setStrokeWidth(float value) {
        // The oval's inset depends on stroke width and is computed in onMeasure, so a layout pass
        // is requested as well as a redraw.
        this.strokeWidth = value;

        Paint paint = this.backgroundPaint;
        paint.setStrokeWidth(value);
        paint = this.progressPaint;
        paint.setStrokeWidth(value);
        this.invalidate();
        this.requestLayout();
    }
}
