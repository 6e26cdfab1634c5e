// Stand-in for custom-qr-generator (not served): the text a QR code holds. README names it.
package com.github.alexzhirkevich.customqrgenerator

sealed class QrData {
  abstract fun encode(): String

  class Url(val url: String) : QrData() {
    override fun encode() = url
  }
}
