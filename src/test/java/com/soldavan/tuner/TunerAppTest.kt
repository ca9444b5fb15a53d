/*
 * Runs the whole app under Robolectric with a looping FedMicrophone. It checks the permission
 * request, the shown note, frequency, string and volume, hearing again after pause and resume, the
 * sensitivity buttons, the drawn arrow, the background and logo, and the About dialog. Each test
 * starts the activity with start and lets sound through with listen. It then reads either the
 * Compose semantics tree or the shapes Robolectric's legacy canvas recorded.
 */
package com.soldavan.tuner

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.soldavan.tuner.android.MainActivity
import com.soldavan.tuner.shared.audio.AudioRecorder
import com.soldavan.tuner.shared.audio.RecordingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowPath

@RunWith(RobolectricTestRunner::class)
class TunerAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * 2048 samples of A4 at half scale; the microphone loops them, so every read carries the same
     * tone.
     */
    private val a4 = violinTone(440.0, 0.5, 2048)
    /**
     * Built per test instance, which registers it as the AudioRecord source before any activity
     * starts.
     */
    private val microphone = FedMicrophone(a4.toPcm())

    private fun start(granted: Boolean = true): ActivityController<MainActivity> {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Every step must succeed, so listen also asserts that the recorder is recording. waitForIdle
     * then lets Compose apply what the collectors wrote.
     */
    private fun listen(steps: Int = 12) {
        repeat(steps) { assertTrue(microphone.step()) }
        compose.waitForIdle()
    }

    /** Draws the screen; Robolectric's legacy canvas records each shape, in its canvas's own coordinates. */
    private fun draw(activity: MainActivity): Pair<Canvas, Bitmap> {
        // The decor view must already be laid out, since its size sets the bitmap's size.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        return Canvas(bitmap).also { view.draw(it) } to bitmap
    }

    @Test
    fun withoutThePermissionItAsksAndRecordsNothing() {
        val activity = start(granted = false).get()
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        assertEquals(RecordingState.IDLE, activity.audioRecorder.recordingState.value)
        compose.onNodeWithText("Microphone is not recording").assertExists()
    }

    @Test
    fun aToneShowsItsNoteFrequencyStringAndVolume() {
        val activity = start().get()
        assertEquals(RecordingState.RECORDING, activity.audioRecorder.recordingState.value)
        listen()
        compose.onNodeWithText("A4").assertExists()
        // Takes the text of the node that contains " Hz" to compare its number within 2.2 Hz, that
        // is 0.5% of 440.
        val hertz = compose.onNodeWithText(" Hz", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text]
        assertEquals(440.0, hertz.single().text.removeSuffix(" Hz").toDouble(), 2.2)
        compose.onNodeWithText("String A4").assertExists()
        // Expects the volume as the truncated integer of calculateVolume(a4) × 100, the same scale
        // the screen passes to the volume display.
        compose.onNodeWithText("${(activity.calculateVolume(a4) * 100).toInt()}").assertExists()
        compose.onNodeWithText("Microphone is not recording").assertDoesNotExist()
    }

    @Test
    fun afterPauseAndResumeATuneIsHeardAgain() {
        val controller = start()
        listen()
        controller.pause()
        // After the pause no read waits on a recording recorder, so step gives up after its wait
        // and returns false.
        assertFalse(microphone.step())
        // Swapped while paused, so the resumed recording hears D4. position carries over and wraps
        // into the new array.
        microphone.audio = violinTone(293.66, 0.5, 2048).toPcm()
        controller.resume()
        // Resuming moves the state back to RECORDING, and the screen's effect answers with a fresh
        // shared sample flow.
        listen()
        compose.onNodeWithText("D4").assertExists()
        controller.pause().stop().destroy()
        assertEquals(RecordingState.STOPPED, controller.get().audioRecorder.recordingState.value)
    }

    @Test
    fun cancellingTheSampleCollectorStopsTheRecording() {
        val recorder = AudioRecorder(RuntimeEnvironment.getApplication())
        recorder.startRecording()
        val collector = CoroutineScope(Dispatchers.Default).launch { recorder.getAudioSamples().collect {} }
        // One step makes sure the collector is really reading before it is cancelled.
        assertTrue(microphone.step())
        runBlocking { withTimeout(5000) { collector.cancelAndJoin() } }
        assertEquals(RecordingState.STOPPED, recorder.recordingState.value)
    }

    @Test
    fun aQuietToneIsHeardOnlyAtHighSensitivity() {
        // A 0.1 peak lies between High's 0.02 and Medium's 0.1 thresholds, so only High hears it.
        // It is set before start, so every read carries it.
        microphone.audio = violinTone(440.0, 0.1, 2048).toPcm()
        start()
        listen()
        compose.onNodeWithText("A4").assertDoesNotExist()
        compose.onNodeWithText("High").performClick()
        listen()
        compose.onNodeWithText("A4").assertExists()
    }

    @Test
    fun theArrowSitsAtZeroWhenInTuneAndBelowItWhenFlat() {
        val activity = start().get()
        fun arrow(): Triple<Float, Float, Int> {
            val canvas = Shadow.extract<ShadowLegacyCanvas>(draw(activity).first)
            // The zero tick is the only line in the tick's color that is 20 px wide, and the arrow
            // is the only path with three points.
            val zeroTick = (0 until canvas.linePaintHistoryCount).map { canvas.getDrawnLine(it) }
                .single { it.paint.color == 0xFF666666.toInt() && it.stopX - it.startX == 20f }
            val (points, paint) = (0 until canvas.pathPaintHistoryCount)
                .map { Shadow.extract<ShadowPath>(canvas.getDrawnPath(it)).points to canvas.getDrawnPathPaint(it) }
                .single { (points, _) -> points.size == 3 }
            return Triple(points.first().y, zeroTick.startY, paint.color)
        }
        listen()
        val (inTuneY, zeroY, inTuneColor) = arrow()
        // In tune, the arrow's first point lies within 1 px of the zero tick.
        assertEquals(zeroY, inTuneY, 1f)
        // 415 Hz is A4's string about 100 cents flat.
        microphone.audio = violinTone(415.0, 0.5, 2048).toPcm()
        listen()
        val (flatY, _, flatColor) = arrow()
        // About −101 cents moves the scale position from 0.2 to about 0.61, further down, so y
        // grows.
        assertTrue(flatY > zeroY + 10)
        assertNotEquals(inTuneColor, flatColor)
    }

    @Test
    fun theBackgroundImageAndTheLogoAreDrawn() {
        val (canvas, bitmap) = draw(start().get())
        // Robolectric's bitmap description names each drawable drawn and its bounds; here the
        // background is drawn at 320 × 480 from the origin.
        assertTrue(shadowOf(bitmap).description.contains("drawable/violin_background at (0,0) with height=480 and width=320"))
        // The logo's ring, 0.475 of its 48 dp canvas.
        val legacy = Shadow.extract<ShadowLegacyCanvas>(canvas)
        // 22.8 is 0.475 × 48, which equals the radius in pixels only at one pixel per dp.
        assertTrue((0 until legacy.circlePaintHistoryCount).any { legacy.getDrawnCircle(it).radius == 22.8f })
    }

    @Test
    fun aboutOpensTheDialogAndDismissingClosesIt() {
        start()
        compose.onNodeWithText("About").performClick()
        // Matches a substring of the about text, so the rest of that text can change.
        compose.onNodeWithText("Play an open string", substring = true).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Play an open string", substring = true).assertDoesNotExist()
    }
}
