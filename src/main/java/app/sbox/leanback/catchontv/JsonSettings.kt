/*
 * Sets up a kotlinx.serialization Json builder that accepts lenient input and skips unknown keys
 * while decoding.
 */
package app.sbox.leanback.catchontv

import kotlinx.serialization.json.JsonBuilder

/**
 * Default Json encode/decoder settings
 */
object JsonSettings : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.isLenient = true
        builder.ignoreUnknownKeys = true
    }
}
