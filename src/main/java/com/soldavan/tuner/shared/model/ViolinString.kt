package com.soldavan.tuner.shared.model

/**
 * Violin string identification based on fundamental frequency.
 * Standard violin tuning: G3 - D4 - A4 - E5
 */
enum class ViolinString(
    val noteName: String,
    val standardFrequency: Double,
) {
    G3("G3", 196.0),
    D4("D4", 293.66),
    A4("A4", 440.0),
    E5("E5", 659.25),
    /**
     * UNKNOWN has no pitch, so its 0.0 is not a tuning reference.
     */
    UNKNOWN("Unknown", 0.0),
}
