/*
 * Declares how a detected frequency or pitch sample becomes a string identification against an
 * adjustable reference pitch.
 */
package com.soldavan.tuner.shared.string

import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.model.StringIdentification

interface StringIdentifier {
    fun identifyString(frequency: Double, referenceFrequency: Double = 440.0): StringIdentification
    fun identifyString(pitchData: PitchData, referenceFrequency: Double = 440.0): StringIdentification
    /**
     * Stateful: ViolinStringIdentifier returns true once the same string arrives
     * stabilityThreshold times in a row.
     */
    fun updateStability(identification: StringIdentification): Boolean
}
