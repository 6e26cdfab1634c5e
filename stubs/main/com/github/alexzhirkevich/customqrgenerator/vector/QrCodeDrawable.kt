// Stand-in for custom-qr-generator (not served): draws the QR code of the data in the options'
// colour, shapes and logo; the code itself is encoded by zxing. README names it.
package com.github.alexzhirkevich.customqrgenerator.vector

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.nio.charset.Charset
import kotlin.math.min

class QrCodeDrawable(data: QrData, private val options: QrVectorOptions, charset: Charset? = null) : Drawable() {
  // High error correction, so the modules hidden under the logo can be lost.
  private val matrix = Encoder.encode(data.encode(), ErrorCorrectionLevel.H,
    if (charset == null) emptyMap() else mapOf(EncodeHintType.CHARACTER_SET to charset.name())).matrix
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun draw(canvas: Canvas) {
    val n = matrix.width
    val side = min(bounds.width(), bounds.height()).toFloat()
    val cell = side / n
    val x0 = bounds.left.toFloat()
    val y0 = bounds.top.toFloat()
    paint.shader = null
    when (val dark = options.colors.dark) {
      is QrVectorColor.Solid -> paint.color = dark.color
      is QrVectorColor.LinearGradient -> {
        val (sx, sy, ex, ey) = when (dark.orientation) {
          QrVectorColor.LinearGradient.Orientation.Vertical -> listOf(0f, 0f, 0f, side)
          QrVectorColor.LinearGradient.Orientation.Horizontal -> listOf(0f, 0f, side, 0f)
          QrVectorColor.LinearGradient.Orientation.LeftDiagonal -> listOf(0f, 0f, side, side)
          QrVectorColor.LinearGradient.Orientation.RightDiagonal -> listOf(side, 0f, 0f, side)
        }
        paint.shader = android.graphics.LinearGradient(x0 + sx, y0 + sy, x0 + ex, y0 + ey,
          dark.colors.map { it.second }.toIntArray(), dark.colors.map { it.first }.toFloatArray(), Shader.TileMode.CLAMP)
      }
    }
    val logo = options.logo
    val logoSide = if (logo.drawable != null) side * logo.size else 0f
    val free = if (logoSide > 0f) logoSide / 2 + side * logo.padding.value else 0f
    val centre = side / 2
    // Data modules, leaving out the three finder patterns and the space kept for the logo.
    val pixelRadius = options.shapes.darkPixel.radius * cell / 2
    for (y in 0 until n) for (x in 0 until n) {
      if (matrix.get(x, y).toInt() != 1 || inFinder(x, y, n)) continue
      if (free > 0f && Math.abs((x + 0.5f) * cell - centre) < free && Math.abs((y + 0.5f) * cell - centre) < free) continue
      canvas.drawRoundRect(x0 + x * cell, y0 + y * cell, x0 + (x + 1) * cell, y0 + (y + 1) * cell, pixelRadius, pixelRadius, paint)
    }
    // Finder patterns: a 7-module frame around a 3-module ball, at three corners.
    for ((fx, fy) in listOf(0 to 0, n - 7 to 0, 0 to n - 7)) {
      val l = x0 + fx * cell
      val t = y0 + fy * cell
      val frame = Path()
      val outer = options.shapes.frame.radius * 7 * cell / 2
      val inner = options.shapes.frame.radius * 5 * cell / 2
      frame.addRoundRect(RectF(l, t, l + 7 * cell, t + 7 * cell), outer, outer, Path.Direction.CW)
      frame.addRoundRect(RectF(l + cell, t + cell, l + 6 * cell, t + 6 * cell), inner, inner, Path.Direction.CCW)
      frame.fillType = Path.FillType.EVEN_ODD
      canvas.drawPath(frame, paint)
      val ball = options.shapes.ball.radius * 3 * cell / 2
      canvas.drawRoundRect(l + 2 * cell, t + 2 * cell, l + 5 * cell, t + 5 * cell, ball, ball, paint)
    }
    logo.drawable?.let {
      val l = x0 + centre - logoSide / 2
      val t = y0 + centre - logoSide / 2
      val radius = logo.shape.radius * logoSide / 2
      canvas.save()
      canvas.clipPath(Path().apply { addRoundRect(RectF(l, t, l + logoSide, t + logoSide), radius, radius, Path.Direction.CW) })
      it.setBounds(l.toInt(), t.toInt(), (l + logoSide).toInt(), (t + logoSide).toInt())
      it.draw(canvas)
      canvas.restore()
    }
  }

  private fun inFinder(x: Int, y: Int, n: Int) = (x < 7 && y < 7) || (x >= n - 7 && y < 7) || (x < 7 && y >= n - 7)

  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
  }

  override fun getOpacity() = PixelFormat.TRANSLUCENT
}
