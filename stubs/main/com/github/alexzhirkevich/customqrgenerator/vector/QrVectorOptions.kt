// Stand-in for custom-qr-generator (not served): the options DSL and the styles the app sets,
// with only the members it calls. README names it.
package com.github.alexzhirkevich.customqrgenerator.vector

import android.graphics.drawable.Drawable

class QrVectorOptions(
  val colors: QrVectorColorsBuilderScope,
  val logo: QrVectorLogoBuilderScope,
  val shapes: QrVectorShapesBuilderScope,
)

class QrVectorOptionsBuilderScope {
  val colors = QrVectorColorsBuilderScope()
  val logo = QrVectorLogoBuilderScope()
  val shapes = QrVectorShapesBuilderScope()

  fun colors(block: QrVectorColorsBuilderScope.() -> Unit) = colors.block()
  fun logo(block: QrVectorLogoBuilderScope.() -> Unit) = logo.block()
  fun shapes(centralSymmetry: Boolean, block: QrVectorShapesBuilderScope.() -> Unit) = shapes.block()
}

fun createQrVectorOptions(block: QrVectorOptionsBuilderScope.() -> Unit): QrVectorOptions {
  val scope = QrVectorOptionsBuilderScope().apply(block)
  return QrVectorOptions(scope.colors, scope.logo, scope.shapes)
}

class QrVectorColorsBuilderScope {
  var dark: QrVectorColor = QrVectorColor.Solid(0xFF000000.toInt())
}

class QrVectorLogoBuilderScope {
  var drawable: Drawable? = null
  /** Side of the logo as a fraction of the code's side. */
  var size = 0.2f
  var padding: QrVectorLogoPadding = QrVectorLogoPadding.Natural(0f)
  var shape: QrVectorLogoShape = QrVectorLogoShape.RoundCorners(0f)
}

class QrVectorShapesBuilderScope {
  var darkPixel: QrVectorPixelShape = QrVectorPixelShape.RoundCorners(0f)
  var ball: QrVectorBallShape = QrVectorBallShape.RoundCorners(0f)
  var frame: QrVectorFrameShape = QrVectorFrameShape.RoundCorners(0f)
}

sealed class QrVectorColor {
  class Solid(val color: Int) : QrVectorColor()

  /** Colour stops (offset 0..1 to colour) along the orientation. */
  class LinearGradient(val colors: List<Pair<Float, Int>>, val orientation: Orientation) : QrVectorColor() {
    enum class Orientation { Vertical, Horizontal, LeftDiagonal, RightDiagonal }
  }
}

/** Corner radius as a fraction of half the shape's side. */
sealed class QrVectorPixelShape(val radius: Float) {
  class RoundCorners(radius: Float) : QrVectorPixelShape(radius)
}

sealed class QrVectorBallShape(val radius: Float) {
  class RoundCorners(radius: Float) : QrVectorBallShape(radius)
}

sealed class QrVectorFrameShape(val radius: Float) {
  class RoundCorners(radius: Float) : QrVectorFrameShape(radius)
}

/** Free space around the logo as a fraction of the code's side; no pixel is drawn there. */
sealed class QrVectorLogoPadding(val value: Float) {
  class Natural(value: Float) : QrVectorLogoPadding(value)
}

sealed class QrVectorLogoShape(val radius: Float) {
  class RoundCorners(radius: Float) : QrVectorLogoShape(radius)
}
