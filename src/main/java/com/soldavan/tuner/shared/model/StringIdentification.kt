package com.soldavan.tuner.shared.model

/**
 * Result of matching a detected fundamental frequency to a violin open string.
 *
 * @param string  The identified string.
 * @param detectedFrequency  The raw fundamental frequency in Hz that was detected.
 * @param deviation  Deviation from the standard string frequency.
 */
data class StringIdentification(
    val string: ViolinString,
    val detectedFrequency: Double,
    val deviation: Double = 0.0,
)
