/*
 * Turns each shared audio sample into a volume level and publishes it, clamped to 0..1, at most
 * once per 50 ms; per-sample errors are logged and skipped.
 */
package com.soldavan.tuner.android

import android.util.Log
import com.soldavan.tuner.shared.model.AudioSample
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun MainActivity.collectVolume(
    sharedAudioFlow: SharedFlow<AudioSample>,
    volumeStateFlow: MutableStateFlow<Float>
) {
    try {
        // Starting at zero lets the first sample always pass the throttle check.
        var lastVolumeUpdateTime = 0L
        
        sharedAudioFlow.collect { audioSample ->
            try {
                val volume = calculateVolume(audioSample.samples)
                val currentTime = System.currentTimeMillis()
                
                // Samples within 50 ms of the last published update are dropped, e.g. after 1000
                // ms, 1030 is skipped and 1050 is published.
                if (currentTime - lastVolumeUpdateTime >= 50L) {
                    lastVolumeUpdateTime = currentTime
                    volumeStateFlow.value = volume.coerceIn(0f, 1f)
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Volume calculation error", e)
            }
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Volume stream collection error", e)
    }
}
