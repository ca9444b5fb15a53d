/*
 * Throttles incoming audio samples by wall-clock time, runs the activity's pitch detector on the
 * accepted ones, and publishes the pitch and, conditionally, the identified string into state
 * flows. The throttle timestamp lives in a caller-owned LongRef, shared by whoever holds that ref.
 */
package com.soldavan.tuner.android

import android.util.Log
import com.soldavan.tuner.shared.model.AudioSample
import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.model.StringIdentification
import com.soldavan.tuner.shared.model.ViolinString
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class PitchCollector(
    private val lastPitchDetectionTime: Ref.LongRef,
    private val pitchDetectionInterval: Long,
    private val activity: MainActivity,
    private val referencePitch: Double,
    private val pitchStateFlow: MutableStateFlow<PitchData?>,
    private val stringIdentificationStateFlow: MutableStateFlow<StringIdentification?>
) : FlowCollector<AudioSample> {

    override suspend fun emit(value: AudioSample) {
        try {
            // Skip samples arriving before the detection interval has elapsed
            val currentTime = System.currentTimeMillis()
            // With a 100 ms interval and the last detection at 1000, a sample at 1050 is dropped
            // and one at 1100 is processed.
            if (currentTime - lastPitchDetectionTime.element < pitchDetectionInterval) return
            // Stamped before detection, so a sample whose detection throws still uses up its slot.
            lastPitchDetectionTime.element = currentTime

            val pitches = activity.pitchDetector.detectPitch(value.samples, value.sampleRate)
            if (pitches.isNotEmpty()) {
                val detectedPitch = pitches.first()
                val stringId = activity.stringIdentifier.identifyString(detectedPitch, referencePitch)
                // Called for every detection, including ones whose string is never published.
                val isStringStable = activity.stringIdentifier.updateStability(stringId)
                val isHighConfidence =
                    stringId.string != ViolinString.UNKNOWN && detectedPitch.confidence >= 0.75

                pitchStateFlow.value = detectedPitch
                // Publish the string only once it is stable or detected with high confidence
                if (isStringStable || isHighConfidence) {
                    stringIdentificationStateFlow.value = stringId
                }
            }
        } catch (e: Exception) {
            // Logging instead of rethrowing lets later samples keep being processed.
            Log.e("MainActivity", "Pitch detection error", e)
        }
    }
}
