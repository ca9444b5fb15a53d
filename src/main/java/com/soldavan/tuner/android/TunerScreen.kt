/*
 * Draws the tuner and keeps it fed with sound. A launched effect watches the recorder's state, and
 * each time it moves into recording it shares one sample flow between a volume collector and a
 * pitch collector. Those collectors write into three screen-local state flows. The composable
 * reads them as state and turns the identified string into cents, then into an animated arrow
 * position and color; volume drives an animated bar height and color. Sensitivity buttons push a
 * threshold into the pitch detector and mark the chosen level, and the About button raises a
 * remembered flag that shows a dialog.
 */
package com.soldavan.tuner.android

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soldavan.tuner.R
import com.soldavan.tuner.shared.audio.RecordingState
import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.model.StringIdentification
import kotlin.math.abs
import kotlin.math.log2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/** RMS thresholds of the sensitivity levels; Medium keeps the detector's own 0.1. */
private val sensitivityThresholds = linkedMapOf("Low" to 0.2, "Medium" to 0.1, "High" to 0.02)

/** Within this many cents of the string's standard frequency the string counts as in tune. */
private const val IN_TUNE_CENTS = 5.0

/**
 * The tuner's one screen: note, frequency and string, the pitch scale, the volume bar, the
 * sensitivity levels and the About dialog, over the violin background.
 */
@Composable
internal fun MainActivity.TunerScreen() {
    // Read as state, so the warning line below appears or hides whenever the recorder's state
    // changes.
    val recordingState by audioRecorder.recordingState.collectAsState()
    // The three flows are remembered, so they survive recomposition. Only the collectors launched
    // below write them, and the UI reads them through collectAsState.
    val pitchStateFlow = remember { MutableStateFlow<PitchData?>(null) }
    val stringIdentificationStateFlow = remember { MutableStateFlow<StringIdentification?>(null) }
    val volumeStateFlow = remember { MutableStateFlow(0f) }
    val pitch by pitchStateFlow.collectAsState()
    val stringIdentification by stringIdentificationStateFlow.collectAsState()
    val volume by volumeStateFlow.collectAsState()
    val showAboutDialog = remember { mutableStateOf(false) }
    // Only decides which button is highlighted; it changes together with the detector threshold,
    // in onSensitivityChange.
    var sensitivityLevel by remember { mutableStateOf("Medium") }

    // A paused sample flow emits nothing more, so each start or resume of the recording gets a
    // new one, shared by both collectors. Paused flows are left open: cancelling one stops the
    // recorder, which could by then be recording again.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once for as long as the screen is composed.
        // recordingState is a StateFlow and skips repeated equal values, so a new shared flow is
        // made on each change into RECORDING, not on every emission.
        audioRecorder.recordingState.collect { state ->
            if (state != RecordingState.RECORDING) return@collect
            // Here this is the effect's coroutine scope. shareIn runs a single upstream collection
            // in it for both subscribers, and Eagerly starts that collection at once instead of
            // waiting for a subscriber.
            val sharedAudioFlow = audioRecorder.getAudioSamples().shareIn(this, SharingStarted.Eagerly)
            launch { collectVolume(sharedAudioFlow, volumeStateFlow) }
            launch {
                // this@TunerScreen passes the activity, since inside the effect a plain this means
                // the coroutine scope.
                collectPitchStream(
                    sharedAudioFlow,
                    this@TunerScreen,
                    440.0,
                    pitchStateFlow,
                    stringIdentificationStateFlow
                )
            }
        }
    }

    // Cents from the identified string's standard frequency; the scale runs from 50 (0) to -200 (1).
    val cents = stringIdentification
        ?.takeIf { it.string.standardFrequency > 0.0 }
        ?.let { 1200.0 * log2(it.detectedFrequency / it.string.standardFrequency) }
    // Position 0.2 is 0 cents, and a null cents also lands there. Example: 445 Hz on the A string
    // gives 1200 × log2(445/440) ≈ 19.6 cents and (50 − 19.6) / 250 ≈ 0.12. 415 Hz gives ≈ −101.3
    // cents and ≈ 0.61. Nothing clamps the value here, so readings beyond 50 or −200 cents fall
    // outside 0..1.
    val indicatorPosition = animateFloatAsState(((50.0 - (cents ?: 0.0)) / 250.0).toFloat(), label = "indicator")
    // No usable string frequency gives gray. Within ±5 cents, edges included, gives the in-tune
    // color, and anything beyond gives the other color; 19.6 cents takes the last branch.
    val indicatorColor = when {
        cents == null -> Color.Gray
        abs(cents) <= IN_TUNE_CENTS -> Color(0xFF2E7D32)
        else -> Color(0xFFC62828)
    }
    // The color bands are under 0.3, from 0.3 up to but not including 0.7, and 0.7 or more, so 0.5
    // takes the middle color; the color change is animated as well.
    val volumeHeight = animateFloatAsState(volume, label = "volume")
    val volumeColor = animateColorAsState(
        when {
            volume < 0.3f -> Color(0xFF43A047)
            volume < 0.7f -> Color(0xFFFFA000)
            else -> Color(0xFFE53935)
        },
        label = "volumeColor"
    )
    // Sets the detector threshold first, then the highlighted level. getValue throws for a name
    // missing from the map, but the buttons only pass the map's own keys.
    val onSensitivityChange: (String) -> Unit = { level ->
        pitchDetector.setAmplitudeThreshold(sensitivityThresholds.getValue(level))
        sensitivityLevel = level
    }

    // The background canvas comes first in the Box, so the column and its controls are drawn over
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = ViolinBackgroundDraw(painterResource(R.drawable.violin_background), 0f, 0f)
        )
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Canvas(modifier = Modifier.size(48.dp), onDraw = TuningForkLogoDraw)
                // weight(1f) lets the title take the row's free width, which pushes the About
                // button to the row's end.
                Text(text = stringResource(R.string.app_name), fontSize = 22.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = OpenAboutDialogAction(showAboutDialog)) {
                    Text(text = "About")
                }
            }
            // Shown for every state other than RECORDING, for example IDLE when the permission was
            // not granted.
            if (recordingState != RecordingState.RECORDING) {
                Text(text = "Microphone is not recording", color = Color(0xFFC62828))
            }
            // Before any reading the note shows "--", and the frequency and string lines stay
            // empty.
            Text(text = pitch?.noteName ?: "--", fontSize = 64.sp)
            Text(text = pitch?.let { "%.1f Hz".format(it.frequency) } ?: "")
            Text(text = stringIdentification?.let { "String ${it.string.noteName}" } ?: "")
            // weight(1f) gives this row the column's leftover height, shared between the pitch
            // scale and a 48 dp volume column.
            Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    with(PitchScaleBox(indicatorColor, indicatorPosition)) { invoke() }
                }
                BoxWithConstraints(modifier = Modifier.width(48.dp).fillMaxHeight()) {
                    VolumeDisplayAreaContent(volumeHeight, volumeColor, volume * 100)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // linkedMapOf keeps insertion order, so the buttons read Low, Medium, High from
                // left to right.
                sensitivityThresholds.keys.forEach { level ->
                    Button(
                        onClick = SensitivityLevelAction(onSensitivityChange, level),
                        colors = if (level == sensitivityLevel) {
                            // Filled colors mark the selected level; the other levels use outlined
                            // colors.
                            ButtonDefaults.buttonColors()
                        } else {
                            ButtonDefaults.outlinedButtonColors()
                        }
                    ) {
                        with(SensitivityLevelLabel(level)) { invoke() }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Box, is composed after it, and shows only while the remembered
    // flag is true.
    if (showAboutDialog.value) {
        // Closing sets the state back; OpenAboutDialogAction only opens.
        AlertDialog(
            onDismissRequest = { showAboutDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showAboutDialog.value = false }) { Text(text = "OK") }
            },
            title = { Text(text = stringResource(R.string.app_name)) },
            text = { Text(text = stringResource(R.string.about_text)) }
        )
    }
}
