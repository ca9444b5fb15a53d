/*
 * Picks fundamental-frequency candidates from a list of spectral peaks by grouping later peaks
 * that sit near integer multiples of each candidate. findF0s walks the peaks in order and may
 * treat a peak as the second harmonic of an absent fundamental at half its frequency, probing the
 * full spectrum through getMagAtFreq. It then collects aligned harmonics into a Peak and passes
 * the group to validatePeak. The frequencies of accepted groups are remembered so their harmonics
 * are not retried as fundamentals, and the groups come back sorted by magPlus.
 */
package com.soldavan.tuner.shared.pitch

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Validates and selects the correct fundamental frequency (F0) from raw FFT peaks.
 * Identifies harmonics and applies rules to find the true F0.
 */
class F0Detector {
    companion object {
        private const val THRESHOLD_F0_1ST_PEAK = 0.2       // minimum magnitude of a candidate peak
        private const val THRESHOLD_OVERTONE_SHIFT = 0.05 // allowed weighted deviation for harmonic alignment
        /**
         * Minimum spectrum magnitude at half frequency for peaks between 700 and 1010 Hz; the 1500
         * Hz constant bounds the top band of the same rule.
         */
        private const val THRESHOLD_LOSS_HALF_F0_PEAK = 1.0
        private const val MAX_FREQ_OF_LOSS_HALF_F0_PEAK = 1500.0
    }

    /**
     * Find fundamental frequencies (F0s) from detected peaks.
     *
     * @param freq frequency array of the detected peaks
     * @param mag magnitude array of the detected peaks
     * @param fmin minimum frequency (default 150 Hz)
     * @param fmax maximum frequency (default 3000 Hz)
     * @param freqAxis frequency axis of the spectrum (optional)
     * @param magAxis magnitude axis of the spectrum (optional)
     * @param dt not used by the detection
     * @return list of detected F0 Peaks
     */
    fun findF0s(
        freq: DoubleArray,
        mag: DoubleArray,
        fmin: Double = 150.0,
        fmax: Double = 3000.0,
        freqAxis: DoubleArray? = null,
        magAxis: DoubleArray? = null,
        dt: Int = -1,
    ): List<Peak> {
        val allPeaks = mutableListOf<Peak>()
        // Holds every frequency already placed in an accepted group; later peaks equal to one of
        // them are skipped by exact Double comparison.
        val F0Candidates = mutableListOf<Double>()

        // The break on fmax assumes freq is in ascending order.
        for (i in 0 until freq.size - 1) {
            // Skip peaks out of range
            if (freq[i] < fmin || mag[i] < THRESHOLD_F0_1ST_PEAK) continue
            if (freq[i] in F0Candidates) continue
            if (freq[i] > fmax) break

            val f0 = Peak()
            // lowF0 is the reference fundamental; k0 = 2 means the peak itself is the fundamental,
            // and k0 = 3 means it is taken as harmonic 2 of lowF0.
            var lowF0 = freq[i]
            var k0 = 2

            // Rule: if the spectrum has enough energy at half the frequency, use half as reference
            val lossHalf = freq[i] / 2.0
            // With no spectrum arrays this is 0.0, so none of the positive half-frequency
            // thresholds below can pass.
            val mag1 = getMagAtFreq(lossHalf, freqAxis, magAxis).second

            // Each band has its own minimum magnitude at half frequency. For example, a peak at
            // 800 Hz with 1.5 at 400 Hz gives lowF0 = 400 and k0 = 3, while peaks between 650 and
            // 700 Hz keep their own frequency.
            if (MAX_FREQ_OF_LOSS_HALF_F0_PEAK > freq[i] && freq[i] > 1010.0 && 2.0 < mag1) {
                lowF0 = lossHalf
                k0 = 3
            } else if (1010.0 >= freq[i] && freq[i] > 700.0 && THRESHOLD_LOSS_HALF_F0_PEAK < mag1) {
                lowF0 = lossHalf
                k0 = 3
            } else if (650.0 >= freq[i] && freq[i] > 500.0 && THRESHOLD_F0_1ST_PEAK < mag1) {
                lowF0 = lossHalf
                k0 = 3
            } else if (500.0 >= freq[i] && freq[i] > 380.0 && 1.0 / 7 < mag1) {
                lowF0 = lossHalf
                k0 = 3
            }

            // Find harmonics of the F0
            for (j in i + 1 until freq.size) {
                // Skips peaks below about the k0-th harmonic; with lowF0 = 200 and k0 = 2 that
                // limit is 380 Hz.
                if (freq[j] < lowF0 * (k0 - 0.1)) continue

                // Starts from the floor of the ratio. For 590 / 200, k = 2 gives deviation (400 -
                // 590) / 400 * √2 ≈ -0.67, which matches neither branch, so k advances. k = 3
                // gives ≈ 0.029, which is a match, and k = 4 gives ≈ 0.53, which ends the search.
                var k = (freq[j] / lowF0).toInt()
                var searching = true

                while (searching && k < 50) {
                    // Signed relative gap between the k-th harmonic and the peak, weighted by √k
                    // so higher harmonics must align more tightly; a positive value means k *
                    // lowF0 lies above the peak.
                    val deviation = (k * lowF0 - freq[j]) / (k * lowF0) * k.toDouble().pow(0.5)

                    when {
                        // Stop if this isn't an overtone
                        deviation >= THRESHOLD_OVERTONE_SHIFT -> {
                            searching = false

                            // Special case for high harmonics: search for the 4th harmonic
                            if (k > 4 && k0 == 3 && f0.idx.isEmpty() && mag[i] > 40) {
                                val h4pos = 4 * lowF0
                                val h4mag = getMagAtFreq(h4pos, freqAxis, magAxis).second
                                if (h4mag > 0.5) {
                                    f0.idx.add(-i)
                                    f0.k.add(1)
                                    f0.freq.add(lowF0)
                                    f0.mag.add(0.0)

                                    f0.idx.add(i)
                                    f0.k.add(2)
                                    f0.freq.add(freq[i])
                                    f0.mag.add(mag[i])

                                    f0.idx.add(-j)
                                    f0.k.add(4)
                                    f0.freq.add(h4pos)
                                    f0.mag.add(h4mag)
                                }
                            }

                            // Same probe for a direct fundamental, checking the spectrum at its
                            // second harmonic.
                            if (k > 2 && k0 == 2 && f0.idx.isEmpty() && mag[i] > 40) {
                                val h2pos = 2 * lowF0
                                val h2mag = getMagAtFreq(h2pos, freqAxis, magAxis).second
                                if (h2mag > 0.5) {
                                    f0.idx.add(i)
                                    f0.k.add(1)
                                    f0.freq.add(freq[i])
                                    f0.mag.add(mag[i])

                                    f0.idx.add(-j)
                                    f0.k.add(2)
                                    f0.freq.add(h2pos)
                                    f0.mag.add(h2mag)
                                }
                            }
                        }

                        // Harmonic found
                        abs(deviation) < THRESHOLD_OVERTONE_SHIFT -> {
                            // The first match with k0 = 3 seeds the group with three entries: the
                            // half-frequency fundamental with mag1, the peak as harmonic 2, and
                            // the matched peak.
                            if (k0 == 3 && f0.idx.isEmpty()) {
                                f0.idx.add(-i)
                                f0.k.add(1)
                                f0.freq.add(lowF0)
                                f0.mag.add(mag1)

                                f0.idx.add(i)
                                f0.k.add(2)
                                f0.freq.add(freq[i])
                                f0.mag.add(mag[i])

                                f0.idx.add(j)
                                f0.k.add(k)
                                f0.freq.add(freq[j])
                                f0.mag.add(mag[j])
                            } else if (k0 == 2 && f0.idx.isEmpty()) {
                                f0.idx.add(i)
                                f0.k.add(1)
                                f0.freq.add(freq[i])
                                f0.mag.add(mag[i])

                                f0.idx.add(j)
                                f0.k.add(k)
                                f0.freq.add(freq[j])
                                f0.mag.add(mag[j])
                                // Refines the reference from the first matched harmonic, e.g. 590
                                // / 3 ≈ 196.67, and the remaining peaks are tested against it.
                                lowF0 = freq[j] / k
                            } else {
                                f0.idx.add(j)
                                f0.k.add(k)
                                f0.freq.add(freq[j])
                                f0.mag.add(mag[j])
                            }
                        }
                    }
                    k++
                }
            }

            // Validate and add peak if valid
            if (f0.idx.isNotEmpty() && validatePeak(f0, k0, freqAxis, magAxis)) {
                // Records all member frequencies, including the synthetic ones, so these peaks are
                // not re-examined as fundamentals.
                F0Candidates.addAll(f0.freq)
                allPeaks.add(f0)
            }
        }

        // Sort by magPlus (descending)
        return allPeaks.sortedByDescending { it.magPlus() }
    }

    /**
     * Returns true to accept the group. The rules read entry 0 as the fundamental and, for k0 = 3,
     * entry 1 as harmonic 2.
     */
    private fun validatePeak(f0: Peak, k0: Int, freqAxis: DoubleArray?, magAxis: DoubleArray?): Boolean {
        // Check: three peaks without the 2nd harmonic
        if (k0 == 2 && f0.idx.size > 2 && f0.idx.size < 4) {
            if (2 !in f0.k) return false
        }

        // Check: strong fundamental with no harmonics
        if (k0 == 2 && f0.idx.size == 1 && f0.mag[0] > 20) return true
        if (k0 == 3 && f0.idx.size == 2 && f0.mag[1] > 20) return true

        // Check: required harmonics present
        if (k0 == 2 && 2 !in f0.k && 3 !in f0.k && 4 !in f0.k) return false
        if (k0 == 3 && 2 in f0.k && f0.mag[1] < 20) {
            if (3 !in f0.k && 4 !in f0.k && 5 !in f0.k && 6 !in f0.k) {
                return false
            }
        }

        // Check: odd vs even harmonic balance
        if (f0.mag[0] < 8 && f0.idx.size >= 3) {
            if (3 !in f0.k || 5 !in f0.k) {
                val magByParity = DoubleArray(2)
                val countByParity = IntArray(2)

                for (i in f0.idx.indices) {
                    if (f0.k[i] % 2 == 0) {
                        magByParity[0] += f0.mag[i]
                        countByParity[0]++
                    } else {
                        magByParity[1] += f0.mag[i]
                        countByParity[1]++
                    }
                }

                if (magByParity[1] != 0.0) {
                    if (!(magByParity[0] / magByParity[1] > 10)) return true
                    if (countByParity[1] >= 3 && !(countByParity[0].toDouble() / countByParity[1] >= 1.5)) return true
                }
                return false
            }
        }

        return true
    }

    private fun getMagAtFreq(freq: Double, freqAxis: DoubleArray?, magAxis: DoubleArray?): Pair<Int, Double> {
        if (freqAxis == null || magAxis == null || freqAxis.isEmpty()) {
            return Pair(0, 0.0)
        }

        // Assumes evenly spaced bins starting at 0 Hz with width freqAxis[1]; with a 5 Hz width,
        // 392 Hz maps to bin 78.
        val idx = (freq / freqAxis[1]).roundToInt()
        return if (idx in magAxis.indices) {
            Pair(idx, magAxis[idx])
        } else {
            // Out-of-range bins read as zero magnitude, so the threshold checks that use this
            // value fail.
            Pair(0, 0.0)
        }
    }

    private fun Peak.insertPeak(idx: Int, harm: Int, freq: Double, mag: Double): Peak {
        val result = Peak()
        var done = false

        for (n in this.k.indices) {
            if (harm <= this.k[n] && !done) {
                if (harm < this.k[n]) {
                    result.idx.add(idx)
                    result.k.add(harm)
                    result.freq.add(freq)
                    result.mag.add(mag)
                    done = true
                }
            } else {
                result.idx.add(this.idx[n])
                result.k.add(this.k[n])
                result.freq.add(this.freq[n])
                result.mag.add(this.mag[n])
            }
        }

        return result
    }
}
