/*
 * Checks SimplePitchDetector on synthetic violin tones of 2048 samples at 44100 Hz. It covers the
 * note and frequency of each open string, the amplitude threshold and its clamping, and the
 * octave-down correction against the previous reading. It also covers the stream form, which
 * yields one list per sample.
 */
package com.soldavan.tuner.shared.pitch

import com.soldavan.tuner.shared.model.AudioSample
import com.soldavan.tuner.violinTone
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric, because PerformanceLogger logs through android.util.Log, and because one class
// loader alone may load the native library in a JVM.
@RunWith(RobolectricTestRunner::class)
class SimplePitchDetectorTest {
    /**
     * Returns the detector's list of readings for one block. Tests pass a fresh detector unless
     * they need a previous reading or a changed threshold.
     */
    private fun detect(detector: SimplePitchDetector, frequency: Double, peak: Double = 0.5) =
        runBlocking { detector.detectPitch(violinTone(frequency, peak, 2048), 44100) }

    @Test
    fun findsTheFundamentalAndNoteOfEachOpenString() {
        mapOf(196.0 to "G3", 293.66 to "D4", 440.0 to "A4", 659.25 to "E5").forEach { (frequency, note) ->
            val pitch = detect(SimplePitchDetector(), frequency).first()
            assertEquals(note, pitch.noteName)
            assertEquals(frequency, pitch.frequency, frequency * 0.005)
        }
    }

    @Test
    fun silenceAndTonesBelowTheThresholdGiveNothing() {
        val detector = SimplePitchDetector()
        // All-zero input has zero RMS, below any threshold, so the list is empty.
        assertTrue(runBlocking { detector.detectPitch(FloatArray(2048), 44100) }.isEmpty())
        // A peak of 0.1 has an RMS of about 0.05, under the default 0.1.
        assertTrue(detect(detector, 440.0, peak = 0.1).isEmpty())
        detector.setAmplitudeThreshold(0.02)
        assertEquals("A4", detect(detector, 440.0, peak = 0.1).first().noteName)
        // Thresholds are clamped to 0..1, so above 1 nothing passes.
        detector.setAmplitudeThreshold(5.0)
        // Even a full-scale tone stays under a threshold of 1, because its RMS is below its peak.
        assertTrue(detect(detector, 440.0, peak = 1.0).isEmpty())
    }

    @Test
    fun aReadingAnOctaveBelowTheLastOneIsCorrectedBack() {
        val detector = SimplePitchDetector()
        // The same detector is kept for the next call, so 440 Hz becomes its previous reading.
        assertEquals(440.0, detect(detector, 440.0).first().frequency, 2.2)
        // 222 Hz right after 440 Hz is taken for a halving artifact and doubled.
        assertEquals(444.0, detect(detector, 222.0).first().frequency, 2.2)
        // Without a previous reading it stands.
        assertEquals(222.0, detect(SimplePitchDetector(), 222.0).first().frequency, 1.2)
    }

    @Test
    fun detectPitchStreamGivesOneListPerSampleInOrder() {
        val samples = listOf(440.0, 0.0, 293.66).mapIndexed { i, frequency ->
            AudioSample(if (frequency == 0.0) FloatArray(2048) else violinTone(frequency, 0.5, 2048), 44100, i.toLong())
        }
        val results = runBlocking { SimplePitchDetector().detectPitchStream(flowOf(*samples.toTypedArray())).toList() }
        // The silent block yields an empty list, mapped to null, so a block without a pitch still
        // keeps its place in the output.
        assertEquals(listOf("A4", null, "D4"), results.map { it.firstOrNull()?.noteName })
    }
}
