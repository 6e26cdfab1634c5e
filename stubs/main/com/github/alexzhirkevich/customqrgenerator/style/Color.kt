// Stand-in for custom-qr-generator (not served): an ARGB colour given as a Long. README names it.
package com.github.alexzhirkevich.customqrgenerator.style

fun Color(argb: Long): Int = argb.toInt()
