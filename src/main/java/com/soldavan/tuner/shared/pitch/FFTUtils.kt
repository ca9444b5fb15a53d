/*
 * Computes a spectrum of float samples through a native routine from the "fftutils" library,
 * loaded when the companion initializes.
 */
package com.soldavan.tuner.shared.pitch

class FFTUtils {
    fun performFFT(samples: FloatArray, sampleRate: Int): Pair<DoubleArray, DoubleArray> {
        return performFFTW(samples, sampleRate)
    }

    private external fun performFFTW(samples: FloatArray, sampleRate: Int): Pair<DoubleArray, DoubleArray>

    companion object {
        init {
            System.loadLibrary("fftutils")
        }
    }
}
