/*
 * Hosts the Compose tuner UI and ties the AudioRecorder to the activity lifecycle. onCreate sets
 * the content, then starts recording if RECORD_AUDIO is already granted, or else requests it; the
 * result callback starts recording when the permission is granted. onPause stops capture, onResume
 * restarts it once the state has left IDLE, and onDestroy releases the recorder.
 */
package com.soldavan.tuner.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.soldavan.tuner.shared.audio.AudioRecorder
import com.soldavan.tuner.shared.audio.RecordingState
import com.soldavan.tuner.shared.pitch.SimplePitchDetector
import com.soldavan.tuner.shared.string.ViolinStringIdentifier
import kotlin.math.sqrt

/**
 * The tuner's only activity: records while it has RECORD_AUDIO and is resumed, and shows
 * TunerScreen.
 */
class MainActivity : ComponentActivity() {
    val pitchDetector = SimplePitchDetector()
    val stringIdentifier = ViolinStringIdentifier()
    /**
     * Built during field initialization with the activity as Context; no AudioRecord exists until
     * startRecording runs.
     */
    val audioRecorder = AudioRecorder(this)

    /**
     * Registered as a field because launchers must be registered before the activity starts; on
     * denial the recorder stays IDLE, so onResume skips resuming.
     */
    private val requestRecordAudio =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) audioRecorder.startRecording()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ViolinTunerTheme {
                OnCreateContent(this)
            }
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            audioRecorder.startRecording()
        } else {
            requestRecordAudio.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onResume() {
        super.onResume()
        // Without a recording started (no permission yet) there is nothing to resume.
        if (audioRecorder.recordingState.value != RecordingState.IDLE) {
            audioRecorder.resumeRecording()
        }
    }

    override fun onPause() {
        // Leaves the state PAUSED rather than IDLE, so the next onResume restarts capture.
        audioRecorder.pauseRecording()
        super.onPause()
    }

    override fun onDestroy() {
        audioRecorder.release()
        super.onDestroy()
    }

    /**
     * The RMS of the samples: 0 for silence, about 0.35 for a full-scale sine.
     */
    fun calculateVolume(samples: FloatArray): Float =
        sqrt(samples.sumOf { it.toDouble() * it } / samples.size).toFloat()
}

@Composable
fun ViolinTunerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        content = content
    )
}
