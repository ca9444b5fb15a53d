package com.soldavan.tuner.shared.model

/**
 * Represents a short audio chunk captured from the microphone.
 *
 * @param samples  PCM samples.
 * @param sampleRate  Sample rate in Hz.
 * @param timestamp  Time at which the chunk was captured.
 */
data class AudioSample(
    val samples: FloatArray,
    val sampleRate: Int,
    val timestamp: Long,
) {
    /**
     * A generated data class equals would compare the FloatArray by reference. This compares
     * contents, and hashCode uses contentHashCode so equal chunks hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AudioSample

        if (!samples.contentEquals(other.samples)) return false
        if (sampleRate != other.sampleRate) return false
        return timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        var result = samples.contentHashCode()
        result = 31 * result + sampleRate
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
