package com.soldavan.tuner.shared.model

/**
 * A single pitch estimate emitted by the pitch detection engine.
 *
 * @param timestamp  Time of the analysed audio window.
 * @param frequency  Detected fundamental frequency in Hz.
 * @param noteName   Nearest note name.
 * @param deviation  Deviation from the nearest note.
 * @param confidence Confidence of the estimate.
 */
data class PitchData(
    val timestamp: Long,
    val frequency: Double,
    val noteName: String,
    val deviation: Double,
    val confidence: Double,
)
