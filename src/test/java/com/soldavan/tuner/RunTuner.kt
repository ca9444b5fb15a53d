/*
 * Plays one recorded clip through the real app and prints its semantics trees, so a tone can be
 * checked by hand. The WAV becomes samples for a non-looping FedMicrophone, the app is started and
 * clicked, and step runs until the clip is used up.
 */
package com.soldavan.tuner

import android.Manifest
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.soldavan.tuner.android.MainActivity
import java.io.File
import javax.sound.sampled.AudioSystem
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command's host, left out of the plain test run:
 * `mvn -q test -Dtest=RunTuner -Dtuner.wav=tone.wav -Dtuner.click=High,About`.
 * Starts MainActivity under Robolectric with RECORD_AUDIO granted, taps the controls named in
 * tuner.click in order, plays the WAV (16-bit mono PCM at 44100 Hz) to the microphone on
 * Robolectric's clock, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunTuner {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // The bytes are the frames as the file stores them, with no format conversion, so the file
        // must match the layout decoded below.
        val pcm = AudioSystem.getAudioInputStream(File(System.getProperty("tuner.wav"))).use { it.readAllBytes() }
        // Decodes little-endian 16-bit samples: the low byte is masked to 0..255 and the signed
        // high byte is shifted up, so bytes 0x34 then 0x12 give 0x1234. An odd last byte is
        // dropped.
        val microphone = FedMicrophone(
            ShortArray(pcm.size / 2) { ((pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xFF)).toShort() },
            loop = false
        )
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // An unset property yields one blank name, which is filtered out. Clicks run before any
        // audio, so a chosen sensitivity covers the whole clip.
        System.getProperty("tuner.click", "").split(',').filter { it.isNotBlank() }.forEach {
            compose.onNodeWithText(it).performClick()
        }
        // Ends once the clip is used up and no read is waiting on a recording recorder.
        while (microphone.step()) continue
        compose.waitForIdle()
        val roots = compose.onAllNodes(isRoot())
        repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString()) }
    }
}
