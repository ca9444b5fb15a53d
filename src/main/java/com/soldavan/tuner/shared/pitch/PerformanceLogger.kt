/*
 * Writes debug lines under the PitchDetector tag: one per timed step and, for peak lists, a count,
 * up to twenty entries, then how many were left out.
 */
package com.soldavan.tuner.shared.pitch

import android.util.Log

/**
 * 性能和峰值日志工具
 */
object PerformanceLogger {
    
    /**
     * 记录当前步骤耗时
     */
    fun logStep(stepName: String, durationMs: Long) {
        Log.d("PitchDetector", "[性能] $stepName: ${durationMs}ms")
    }
    
    /**
     * 打印峰值详细信息
     */
    fun logPeaks(freqArray: DoubleArray, magArray: DoubleArray) {
        if (freqArray.isEmpty()) {
            Log.d("PitchDetector", "[峰值] 未找到峰值")
            return
        }
        
        Log.d("PitchDetector", "[峰值] 找到 ${freqArray.size} 个峰值:")
        
        // 最多打印前20个峰值
        val displayCount = minOf(20, freqArray.size)
        for (i in 0 until displayCount) {
            // Indexes magArray over freqArray's range, so magArray must be at least as long as
            // freqArray.
            Log.d("PitchDetector", "[峰值]  峰值${i + 1}: 频率=${String.format("%.2f", freqArray[i])}Hz, 幅值=${String.format("%.4f", magArray[i])}")
        }
        
        if (freqArray.size > displayCount) {
            Log.d("PitchDetector", "[峰值]  ... 还有 ${freqArray.size - displayCount} 个峰值未显示")
        }
    }
}
