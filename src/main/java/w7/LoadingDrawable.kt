/*
 * Draws a square drawable that centres an icon on its bounds and strokes an open arc around it. A
 * ValueAnimator this object listens to drives the arc: its fraction sets the arc's start angle, so
 * each cycle turns it once, and updates are ignored while animating is false. rebuild sets the
 * reported square size, the arc length and the stroke width.
 */
package w7

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import kotlin.math.min

/**
 * The splash's loading ring: the app icon in the middle and an arc of [ringLength] degrees turning
 * around it in a band [ringThickness] wider than the icon, one turn per animator cycle.
 */
class LoadingDrawable(context: Context?, iconResId: Int) : Drawable(), ValueAnimator.AnimatorUpdateListener {
	private val icon: Drawable? = context?.let { ContextCompat.getDrawable(it, iconResId) }
	/**
	 * Coercing to at least 0 turns a size the icon doesn't report (-1) into 0, the same as a
	 * missing icon.
	 */
	val viewWidth = icon?.intrinsicWidth?.coerceAtLeast(0) ?: 0
	val viewHeight = icon?.intrinsicHeight?.coerceAtLeast(0) ?: 0
	var ringThickness = 0
	var ringLength = 0
	var animating = false
	var animator: ValueAnimator? = null
	private var side = viewWidth
	private var angle = 0f
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		color = 0xFF009688.toInt()
	}

	fun rebuild(width: Int, length: Int, thickness: Int) {
		// The square grows by the thickness: width 100 and thickness 20 give 120 for both
		// intrinsic sizes, and a stroke of 10.
		side = width + thickness
		ringLength = length
		paint.strokeWidth = thickness / 2f
	}

	override fun onAnimationUpdate(animation: ValueAnimator) {
		if (!animating) return
		// A fraction of 0.25 gives 90°, which after the -90° offset in draw starts the arc at the
		// right-hand side.
		angle = 360f * animation.animatedFraction
		invalidateSelf()
	}

	override fun draw(canvas: Canvas) {
		val cx = bounds.exactCenterX()
		val cy = bounds.exactCenterY()
		icon?.setBounds((cx - viewWidth / 2f).toInt(), (cy - viewHeight / 2f).toInt(),
			(cx + viewWidth / 2f).toInt(), (cy + viewHeight / 2f).toInt())
		icon?.draw(canvas)
		// The radius puts the ring half a stroke outside the icon: viewWidth 100 and ringThickness
		// 20 give r = 55.
		val r = (viewWidth + ringThickness / 2f) / 2f
		// With angle 0 the arc starts at the top. The sweep is capped at one full circle, and
		// useCenter false leaves an open arc.
		canvas.drawArc(cx - r, cy - r, cx + r, cy + r, angle - 90f, min(ringLength, 360).toFloat(), false, paint)
	}

	override fun getIntrinsicWidth() = side

	override fun getIntrinsicHeight() = side

	/**
	 * Alpha reaches only the ring's paint; the icon keeps its own.
	 */
	override fun setAlpha(alpha: Int) {
		paint.alpha = alpha
	}

	override fun setColorFilter(colorFilter: ColorFilter?) {
		paint.colorFilter = colorFilter
	}

	override fun getOpacity() = PixelFormat.TRANSLUCENT
}
