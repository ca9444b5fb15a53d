package com.soldavan.tuner.shared.pitch

import com.soldavan.tuner.shared.model.AudioSample
import com.soldavan.tuner.shared.model.PitchData
import kotlinx.coroutines.flow.Flow

/**
 * 音高检测器接口
 */
interface PitchDetector {
    /**
     * 检测音高
     * @param samples 音频采样数据
     * @param sampleRate 采样率
     * @return 音高检测结果列表
     */
    suspend fun detectPitch(samples: FloatArray, sampleRate: Int): List<PitchData>
    
    /**
     * 流式处理音频采样
     * @param audioSamples 音频采样流
     * @return 音高检测结果流
     */
    fun detectPitchStream(audioSamples: Flow<AudioSample>): Flow<List<PitchData>>
}
