package com.soldavan.tuner.shared.string

import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.model.StringIdentification
import com.soldavan.tuner.shared.model.ViolinString

class ViolinStringIdentifier(
    private val stabilityThreshold: Int = 5
) : StringIdentifier {
    private var lastString: ViolinString? = null
    private var consecutiveCount: Int = 0

    // Frequency ranges for each violin string with tolerance
    private val stringFrequencies = mapOf(
        ViolinString.G3 to Pair(150.0, 220.0),
        ViolinString.D4 to Pair(220.0, 330.0),
        ViolinString.A4 to Pair(330.0, 550.0),
        ViolinString.E5 to Pair(550.0, 800.0)
    )

    // String identification history for stability analysis
    private val stringHistory = mutableMapOf<ViolinString, Int>()

    /**
     * Scales by 440/reference, e.g. 300 Hz at 442 becomes about 298.6 Hz. Ranges share edges, so
     * 220 Hz matches G3, the first entry in map order.
     */
    override fun identifyString(frequency: Double, referenceFrequency: Double): StringIdentification {
        // Adjust frequency based on reference
        val adjustedFrequency = frequency * (440.0 / referenceFrequency)
        
        // Find matching string based on frequency range
        val matchedString = stringFrequencies.entries.find { (_, range) ->
            adjustedFrequency in range.first..range.second
        }?.key ?: ViolinString.UNKNOWN

        // Update history for stability
        updateStringHistory(matchedString)

        // Calculate deviation percentage if string is identified
        val deviation = if (matchedString != ViolinString.UNKNOWN) {
            ((adjustedFrequency - matchedString.standardFrequency) / matchedString.standardFrequency) * 100
        } else {
            // UNKNOWN reports zero deviation, so check the string before treating it as in tune.
            0.0
        }

        return StringIdentification(
            string = matchedString,
            detectedFrequency = frequency,
            deviation = deviation
        )
    }

    override fun identifyString(pitchData: PitchData, referenceFrequency: Double): StringIdentification {
        return identifyString(pitchData.frequency, referenceFrequency)
    }

    /**
     * Keeps only the current string's run count; keys appear once a string is first seen,
     * including UNKNOWN.
     */
    private fun updateStringHistory(identifiedString: ViolinString) {
        // Reset other strings' counts
        stringHistory.keys.forEach { string ->
            if (string != identifiedString) {
                stringHistory[string] = 0
            }
        }

        // Increment current string's count
        stringHistory[identifiedString] = stringHistory.getOrDefault(identifiedString, 0) + 1
    }

    override fun updateStability(identification: StringIdentification): Boolean {
        if (identification.string == lastString) {
            consecutiveCount++
        } else {
            lastString = identification.string
            consecutiveCount = 1
        }

        // Counts consecutive identical strings, UNKNOWN included; with the default threshold 5,
        // the fifth matching call returns true.
        return consecutiveCount >= stabilityThreshold
    }
}
