/*
 * Builds test signals in −peak..peak, as floats for the detector or as PCM through toPcm.
 */
package com.soldavan.tuner

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** A violin-like tone: harmonics 1 to 8 at amplitude 1/k, scaled to the given peak. */
fun violinTone(frequency: Double, peak: Double, count: Int, sampleRate: Int = 44100): FloatArray {
    val raw = DoubleArray(count) { i ->
        (1..8).sumOf { k -> sin(2 * PI * frequency * k * i / sampleRate) / k }
    }
    // A zero frequency makes every raw value 0, so every result is NaN; count must be positive, or
    // maxOf throws.
    val scale = peak / raw.maxOf { abs(it) }
    return FloatArray(count) { (raw[it] * scale).toFloat() }
}
