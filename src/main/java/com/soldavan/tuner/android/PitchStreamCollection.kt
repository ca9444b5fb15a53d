/*
 * Collects the shared audio flow through a PitchCollector that holds its own throttle state, and
 * logs any exception the collection throws.
 */
package com.soldavan.tuner.android

import android.util.Log
import com.soldavan.tuner.shared.model.AudioSample
import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.model.StringIdentification
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun collectPitchStream(
    sharedAudioFlow: SharedFlow<AudioSample>,
    activity: MainActivity,
    referencePitch: Double,
    pitchStateFlow: MutableStateFlow<PitchData?>,
    stringIdentificationStateFlow: MutableStateFlow<StringIdentification?>
) {
    try {
        // A new LongRef starts at zero, so the first sample always passes the throttle.
        val lastPitchDetectionTime = Ref.LongRef()
        // In milliseconds, which allows at most about ten pitch detections per second.
        val pitchDetectionInterval = 100L

        // A SharedFlow never completes, so this suspends until cancelled.
        sharedAudioFlow.collect(
            PitchCollector(
                lastPitchDetectionTime,
                pitchDetectionInterval,
                activity,
                referencePitch,
                pitchStateFlow,
                stringIdentificationStateFlow
            )
        )
    } catch (e: Exception) {
        Log.e("MainActivity", "Pitch stream collection error", e)
    }
}
