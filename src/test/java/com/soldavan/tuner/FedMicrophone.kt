/*
 * Holds the app's reading thread at each read until the test lets it through, so the test decides
 * how much sound the app hears and when. A read records its AudioRecord, marks itself as waiting
 * and blocks on the shared lock. step waits for such a read, raises pass, and waits until that
 * read has copied its samples and the next read is waiting. Only then does it advance the main
 * looper by the length just delivered.
 */
package com.soldavan.tuner

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The microphone under Robolectric: ShadowAudioRecord reads [audio], 16-bit PCM, one read a step,
 * and each step moves Robolectric's clock on by the length of that read, so the app meets the
 * sound as it would in real time. A read on a stopped recorder, or past the end of audio that does
 * not loop, fails as a stopped AudioRecord's does.
 */
class FedMicrophone(@Volatile var audio: ShortArray, private val loop: Boolean = true) :
    ShadowAudioRecord.AudioRecordSourceProvider {
    /**
     * Every write to the handshake fields below happens under this lock. The reading thread and
     * the test thread meet on it through wait and notifyAll.
     */
    private val lock = Object()
    private var position = 0
    private var waiting = false
    private var pass = false
    private var chunkMillis = 0L
    private var recorder: AudioRecord? = null

    init {
        ShadowAudioRecord.setSourceProvider(this)
    }

    /**
     * Every AudioRecord gets a source bound to the same lock and position, so a recording started
     * after a resume continues where the last one stopped.
     */
    override fun get(audioRecord: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int =
            synchronized(lock) {
                recorder = audioRecord
                waiting = true
                lock.notifyAll()
                while (!pass) {
                    // A recorder stopped while its read waits gets an error back, so a pause never
                    // leaves the reading thread blocked.
                    if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        waiting = false
                        return AudioRecord.ERROR_INVALID_OPERATION
                    }
                    lock.wait(10)
                }
                pass = false
                waiting = false
                // A looping source always fills the request, wrapping by modulo. Otherwise the
                // read is cut to what remains, and nothing remaining gives an error.
                val count = if (loop) sizeInShorts else minOf(sizeInShorts, audio.size - position)
                if (count <= 0) return AudioRecord.ERROR_INVALID_OPERATION
                for (i in 0 until count) audioData[offsetInShorts + i] = audio[(position + i) % audio.size]
                position = if (loop) (position + count) % audio.size else position + count
                // Integer milliseconds: 2048 shorts at 44100 Hz give 2048000 / 44100 = 46.
                chunkMillis = count * 1000L / audioRecord.sampleRate
                count
            }
    }

    /** Lets one read through and runs the main looper for its length; false when nothing records. */
    fun step(): Boolean {
        synchronized(lock) {
            // Fails when no read is waiting on a recording recorder within the wait, as after a
            // pause.
            if (!await { waiting && recorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING }) return false
            pass = true
            lock.notifyAll()
            // The recorder is back for the next read once it has sent this one on.
            await { !pass && waiting }
        }
        // Advances the looper by the length of the read just let through, not the next one.
        ShadowLooper.idleMainLooper(chunkMillis, TimeUnit.MILLISECONDS)
        return true
    }

    /** Waits up to five seconds, counted in turns since Robolectric may hold the clocks. */
    private fun await(condition: () -> Boolean): Boolean {
        repeat(500) {
            if (condition()) return true
            lock.wait(10)
        }
        return condition()
    }
}

/**
 * Maps floats in −1..1 to 16-bit values, so 0.5 becomes 16383. Values beyond ±1 are not clamped
 * and wrap when cut to a Short.
 */
fun FloatArray.toPcm() = ShortArray(size) { (this[it] * 32767).toInt().toShort() }
