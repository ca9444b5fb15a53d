/*
 * Turns one block of audio samples into PitchData: an RMS gate drops quiet blocks, the FFT
 * magnitude spectrum is Gaussian-smoothed, prominent local maxima between 150 Hz and 10 kHz become
 * candidates, and F0Detector groups them into fundamentals. The first fundamental may be doubled
 * back when it looks like an octave-down error against the one stored from the previous block.
 * State therefore carries across calls, and blocks should arrive in time order. detectPitchStream
 * runs the same path for each flow element.
 */
package com.soldavan.tuner.shared.pitch

import com.soldavan.tuner.shared.model.AudioSample
import com.soldavan.tuner.shared.model.PitchData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 简单音高检测器实现
 */
class SimplePitchDetector : PitchDetector {
    
    private val fftUtils = FFTUtils()
    
    /** RMS 幅度门限 */
    @Volatile
    private var amplitudeThreshold: Double = 0.1
    
    private val f0Detector = F0Detector()

    /** 上一帧稳定基频（Hz），用于半频纠偏 */
    @Volatile
    private var lastStableFundamentalHz: Double = 0.0
    
    /**
     * 设置 RMS 门限（限制在 0～1）
     */
    fun setAmplitudeThreshold(threshold: Double) {
        // Out-of-range values are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        amplitudeThreshold = threshold.coerceIn(0.0, 1.0)
    }

    /** 近似 MIDI 音名类索引（0–11），用于判断是否同一键（八度不同仍视为同类） */
    private fun chromaPitchClass(freqHz: Double): Int {
        if (freqHz <= 0.0) return -1
        // Example: 261.63 Hz gives MIDI about 60.0, class 0; adding 12 before the second modulo
        // keeps results for negative MIDI numbers in 0..11.
        val midi = log2(freqHz / 440.0) * 12.0 + 69.0
        return ((midi.roundToInt() % 12) + 12) % 12
    }

    /**
     * 若当前检测 ≈ 上一稳定基频的一半且音名类相同，其二倍频落在 65～2200Hz，
     * 且二倍频明显更接近上一稳定基频，则纠正回二倍。
     */
    private fun correctSubharmonicHalvingArtifact(inputHz: Double): Double {
        var freq = inputHz
        val prev = lastStableFundamentalHz
        // lastStableFundamentalHz starts at 0.0, so no correction happens until a first
        // fundamental of at least 80 Hz has been stored.
        if (prev < 80.0 || freq < 80.0) return freq
        val ratio = inputHz / prev
        if (ratio !in 0.42..0.62) return freq
        if (chromaPitchClass(freq) != chromaPitchClass(prev)) return freq
        val doubled = freq * 2.0
        if (doubled !in 65.0..2200.0) return freq
        val cents1 = abs(log2(ratio) * 1200.0)
        val cents2 = abs(log2(doubled / prev) * 1200.0)
        // Example: prev 440 Hz, input 220 Hz gives ratio 0.5, both class A, doubled 440, cents1
        // 1200, cents2 0, so 440 is returned; doubling must be over 12 cents closer and within 85
        // cents.
        if (cents2 + 12.0 < cents1 && cents2 < 85.0) {
            freq = doubled
        }
        return freq
    }
    
    /**
     * 检测音高
     */
    override suspend fun detectPitch(samples: FloatArray, sampleRate: Int): List<PitchData> {
        val totalStartTime = System.currentTimeMillis()
        
        if (samples.isEmpty()) return emptyList()
        
        // RMS 检查
        val rms = sqrt(samples.sumOf { it.toDouble() * it.toDouble() } / samples.size)
        // Example: a block of constant 0.05 has RMS 0.05 and returns an empty list under the
        // default 0.1 threshold.
        if (rms < amplitudeThreshold) {
            return emptyList()
        }
        
        // FFT 计算
        val fftStartTime = System.currentTimeMillis()
        val (freqAxis, magAxis) = performFFT(samples, sampleRate)
        val fftDuration = System.currentTimeMillis() - fftStartTime
        PerformanceLogger.logStep("FFT计算", fftDuration)
        
        // 频谱平滑处理
        val smoothingStartTime = System.currentTimeMillis()
        val smoothedMag = smoothSpectrum(magAxis)
        val smoothingDuration = System.currentTimeMillis() - smoothingStartTime
        PerformanceLogger.logStep("频谱平滑", smoothingDuration)
        
        // 峰值查找
        val peakStartTime = System.currentTimeMillis()
        val (fMarks, magMarks) = findPeaks(freqAxis, smoothedMag)
        val peakDuration = System.currentTimeMillis() - peakStartTime
        PerformanceLogger.logStep("峰值查找", peakDuration)
        
        // 打印峰值详细信息
        PerformanceLogger.logPeaks(fMarks, magMarks)
        
        if (fMarks.isEmpty()) return emptyList()
        
        // F0 基频检测
        val f0StartTime = System.currentTimeMillis()
        // Peaks come from the smoothed spectrum, but the unsmoothed freqAxis and magAxis are also
        // passed, with bounds of 150 to 3000 Hz.
        val peaks = f0Detector.findF0s(fMarks, magMarks, 150.0, 3000.0, freqAxis, magAxis)
        val f0Duration = System.currentTimeMillis() - f0StartTime
        PerformanceLogger.logStep("F0基频检测", f0Duration)
        
        // 转换为 PitchData
        val convertStartTime = System.currentTimeMillis()
        val result = peaks.mapIndexed { index, peak ->
            var fundamental = if (peak.freq.isNotEmpty()) peak.freq[0] else 0.0
            // 仅对主基音做半频纠偏
            if (index == 0 && fundamental > 0.0) {
                // Only index 0 is corrected, and its corrected value becomes the reference for the
                // next block, so one wrong doubling can carry forward.
                fundamental = correctSubharmonicHalvingArtifact(fundamental)
                lastStableFundamentalHz = fundamental
            }
            val noteName = frequencyToNoteName(fundamental)
            val deviation = calculateDeviation(fundamental, noteName)
            // Confidence divides the first peak magnitude by 50 and caps it at 1.0: a magnitude of
            // 25 gives 0.5, and anything from 50 up gives 1.0.
            val magnitude = if (peak.mag.isNotEmpty()) min(1.0, peak.mag[0] / 50.0) else 0.0
            
            PitchData(
                timestamp = System.currentTimeMillis(),
                frequency = fundamental,
                noteName = noteName,
                deviation = deviation,
                confidence = magnitude
            )
        }
        val convertDuration = System.currentTimeMillis() - convertStartTime
        PerformanceLogger.logStep("结果转换", convertDuration)
        
        val totalDuration = System.currentTimeMillis() - totalStartTime
        PerformanceLogger.logStep("总耗时", totalDuration)
        
        return result
    }
    
    /**
     * 执行 FFT 计算
     */
    private fun performFFT(samples: FloatArray, sampleRate: Int): Pair<DoubleArray, DoubleArray> {
        return fftUtils.performFFT(samples, sampleRate)
    }
    
    /**
     * 频谱平滑
     */
    private fun smoothSpectrum(magAxis: DoubleArray, sigma: Double = 8.0): DoubleArray {
        // With the default sigma of 8 the size is 48, made odd as 49, so mid is 24 and the kernel
        // spans ±24 bins.
        val kernelSize = (6 * sigma).toInt().let { if (it % 2 == 0) it + 1 else it }
        val kernel = DoubleArray(kernelSize)
        val mid = kernelSize / 2
        var sum = 0.0
        
        // 生成高斯核
        for (i in kernel.indices) {
            val x = i - mid
            kernel[i] = kotlin.math.exp(-(x * x) / (2 * sigma * sigma))
            sum += kernel[i]
        }
        
        // 归一化
        for (i in kernel.indices) {
            kernel[i] /= sum
        }
        
        // 应用卷积
        val smoothed = DoubleArray(magAxis.size)
        for (i in magAxis.indices) {
            var value = 0.0
            for (j in kernel.indices) {
                val idx = i + j - mid
                if (idx < 0) {
                    // Indices before the start are mirrored about bin 0 without repeating it: idx
                    // -3 reads bin 3.
                    value += kernel[j] * magAxis[-idx.coerceAtMost(magAxis.size - 1)]
                } else if (idx >= magAxis.size) {
                    // Indices past the end are mirrored including the last bin: with size 100, idx
                    // 100 reads bin 99 and idx 101 reads bin 98.
                    value += kernel[j] * magAxis[magAxis.size * 2 - idx - 1]
                } else {
                    value += kernel[j] * magAxis[idx]
                }
            }
            smoothed[i] = value
        }
        
        return smoothed
    }
    
    /**
     * 查找峰值
     */
    private fun findPeaks(freqAxis: DoubleArray, magAxis: DoubleArray): Pair<DoubleArray, DoubleArray> {
        val minFreq = 150.0
        val maxFreq = 10000.0
        
        // Clamping startBin to at least 1 and endBin to at most size - 2 keeps i - 1 and i + 1
        // inside the array; until excludes endBin itself.
        val startBin = freqAxis.indexOfFirst { it >= minFreq }.coerceAtLeast(1)
        val endBin = freqAxis.indexOfLast { it <= maxFreq }.coerceAtMost(magAxis.size - 2)
        
        if (startBin >= endBin) return Pair(DoubleArray(0), DoubleArray(0))
        
        val fMarks = mutableListOf<Double>()
        val magMarks = mutableListOf<Double>()
        
        // 查找局部极大值
        for (i in startBin until endBin) {
            if (magAxis[i] > magAxis[i - 1] && magAxis[i] > magAxis[i + 1]) {
                // 计算两侧局部最小值
                val localMinRange = 100
                val leftMin = (max(0, i - localMinRange) until i).minOfOrNull { magAxis[it] } ?: 0.0
                val rightMin = (i + 1 until min(magAxis.size, i + localMinRange + 1)).minOfOrNull { magAxis[it] } ?: 0.0
                // Taking the higher of the two side minima within 100 bins means a peak must stand
                // 0.03 above the shallower valley, measured on the smoothed magnitude scale.
                val localMin = max(leftMin, rightMin)
                
                // 计算突出度
                val peakProminence = 0.03
                if (magAxis[i] - localMin > peakProminence) {
                    fMarks.add(freqAxis[i])
                    magMarks.add(magAxis[i])
                }
            }
        }
        
        return Pair(fMarks.toDoubleArray(), magMarks.toDoubleArray())
    }
    
    /**
     * 频率转音名（简化版）
     */
    private fun frequencyToNoteName(frequency: Double): String {
        if (frequency <= 0) return "--"
        
        val noteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        
        // 计算MIDI音符号（A4 = 69）
        val midiNote = 69 + 12 * log2(frequency / 440.0)
        val noteIndex = ((midiNote.roundToInt() % 12) + 12) % 12
        // Example: 440 Hz gives MIDI 69, index 9 and octave 69 / 12 - 1 = 4, so A4.
        val octave = (midiNote.roundToInt() / 12) - 1
        
        return "${noteNames[noteIndex]}$octave"
    }
    
    /**
     * 计算音分偏差
     */
    private fun calculateDeviation(frequency: Double, noteName: String): Double {
        if (frequency <= 0 || noteName == "--") return 0.0
        
        val noteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        val midiNote = 69 + 12 * log2(frequency / 440.0)
        
        // 计算标准音符频率
        val targetMidiNote = midiNote.roundToInt()
        // Rounds to the nearest semitone and measures cents from its equal-tempered frequency, so
        // results stay near -50..+50; 445 Hz gives about +19.6 cents.
        val targetFrequency = 440.0 * 2.0.pow((targetMidiNote - 69) / 12.0)
        
        // 计算音分偏差（100音分 = 1个半音）
        return 1200.0 * log2(frequency / targetFrequency)
    }
    
    /**
     * 流式处理音频采样
     */
    override fun detectPitchStream(audioSamples: Flow<AudioSample>): Flow<List<PitchData>> {
        // Blocks are processed one at a time in flow order, which the halving correction relies on
        // because each block updates lastStableFundamentalHz.
        return audioSamples
            .map { sample ->
                detectPitch(sample.samples, sample.sampleRate)
            }
    }
}
