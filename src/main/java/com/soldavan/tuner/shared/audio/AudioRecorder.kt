/*
 * Captures microphone audio as 16-bit PCM through one AudioRecord and streams it as float
 * AudioSample chunks. startRecording creates and starts the record, while pause, resume and stop
 * turn capture off and on. Every transition updates both recordingState and the volatile
 * isRecording flag. getAudioSamples reads only while isRecording is set, so it must be collected
 * after recording starts, and closing that flow stops recording.
 */
package com.soldavan.tuner.shared.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.soldavan.tuner.shared.model.AudioSample
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 音频录制器类，负责处理设备的音频输入录制功能
 *
 * 该类提供了开始、停止、暂停和恢复录制功能，
 * 以及音频样本流的实时提供。
 */
class AudioRecorder(private val context: Context) {

    // Android音频录制对象，可空，在未开始录制前为null
    private var audioRecord: AudioRecord? = null

    // 录制状态标志，表示当前是否正在录制
    @Volatile private var isRecording: Boolean = false

    // 用于录制的缓冲区大小，影响延迟和稳定性
    private val bufferSize: Int = 2048

    /**
     * 录制状态的可观察流，用于通知外部（如UI）当前的录制状态
     */
    private val _recordingState = MutableStateFlow(RecordingState.IDLE)
    /**
     * MainActivity compares it with IDLE to tell whether startRecording has been reached.
     */
    val recordingState: StateFlow<RecordingState> = _recordingState

    /**
     * 开始录制音频
     *
     * @param sampleRate 采样率，默认为44100Hz
     * @param channelCount 通道数，1为单声道，其他为立体声
     * @param bitDepth 比特深度（录制始终使用16位PCM格式）
     */
    fun startRecording(
        sampleRate: Int = 44100,
        channelCount: Int = 1,
        bitDepth: Int = 16
    ) {
        // 确定AudioRecord通道配置
        val channelConfig = if (channelCount == 1) {
            AudioFormat.CHANNEL_IN_MONO  // 单声道
        } else {
            AudioFormat.CHANNEL_IN_STEREO  // 立体声
        }

        // 音频编码格式：16位PCM
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        // 计算最小缓冲区大小，并使用配置的bufferSize进行调整
        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            channelConfig,
            audioFormat)

        // Each read takes bufferSize shorts, which is 4096 bytes of 16-bit PCM, so the internal
        // buffer is never smaller than that. If getMinBufferSize returns 3528, 4096 is used, and a
        // negative error code also yields 4096.
        val actualBufferSize = maxOf(minBufferSize, bufferSize * 2)

        // 初始化AudioRecord对象
        try {
            // The constructor's IllegalArgumentException and the IllegalStateException that
            // startRecording raises on an uninitialized record both reach the catch, which sets
            // ERROR.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,  // 使用麦克风输入
                sampleRate,
                channelConfig,
                audioFormat,
                actualBufferSize
            )

            // 开始录制并更新状态
            audioRecord?.startRecording()
            // Set only after startRecording returns, so a sample loop launched before this point
            // sees false and exits at once.
            isRecording = true
            _recordingState.value = RecordingState.RECORDING
        } catch (e: Exception) {
            e.printStackTrace()
            _recordingState.value = RecordingState.ERROR
        }
    }

    /**
     * 停止录制音频
     */
    fun stopRecording() {
        try {
            audioRecord?.stop()
            isRecording = false
            _recordingState.value = RecordingState.STOPPED
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 暂停录制音频
     */
    fun pauseRecording() {
        try {
            // Same as stopRecording except that the state becomes PAUSED; the AudioRecord is kept,
            // so resumeRecording restarts that same instance.
            audioRecord?.stop()
            isRecording = false
            _recordingState.value = RecordingState.PAUSED
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 恢复录制音频
     */
    fun resumeRecording() {
        try {
            // A sample loop that ended on pause is not restarted here; getAudioSamples must be
            // collected again.
            audioRecord?.startRecording()
            isRecording = true
            _recordingState.value = RecordingState.RECORDING
        } catch (e: Exception) {
            e.printStackTrace()
            _recordingState.value = RecordingState.ERROR
        }
    }

    /**
     * 获取音频样本流
     *
     * 该函数创建一个Flow，它会在录制过程中持续产生音频样本数据
     *
     * @return Flow<AudioSample> 音频样本的Flow
     */
    fun getAudioSamples(): Flow<AudioSample> = callbackFlow {
        // Reused by every read; each chunk is copied into a new FloatArray, so emitted samples are
        // not overwritten.
        val audioData = ShortArray(bufferSize)
        var consecutiveErrors = 0
        val maxConsecutiveErrors = 10

        // 在IO线程上执行录制循环，确避免阻塞主线程
        launch(Dispatchers.IO) {
            // Pause or stop clears isRecording and ends the loop; the flow then emits nothing
            // until cancelled. Cancelling the collector ends it too, and awaitClose stops recording.
            while (isActive && isRecording && consecutiveErrors < maxConsecutiveErrors) {
                try {
                    // 从AudioRecord读取音频数据
                    val readResult = audioRecord?.read(audioData, 0, bufferSize) ?: -1

                    // 处理读取结果
                    if (readResult > 0) {
                        // Only ten failures in a row end the loop. Each short is divided by 32768,
                        // so -32768 becomes -1.0 and 16384 becomes 0.5.
                        consecutiveErrors = 0

                        // 将16位整数PCM数据转换为浮点数
                        val floatData = FloatArray(readResult) { i ->
                            audioData[i] / 32768.0f  // 转换为[-1, 1]范围
                        }

                        // 创建音频样本对象
                        val audioSample = AudioSample(
                            samples = floatData,
                            sampleRate = audioRecord?.sampleRate ?: 44100,
                            timestamp = System.currentTimeMillis()
                        )

                        // 发送音频样本到Flow
                        trySend(audioSample)
                    } else if (readResult < 0) {
                        // Negative values are AudioRecord error codes, or -1 when audioRecord is
                        // null; a zero-length read neither emits nor counts as an error.
                        consecutiveErrors++
                        if (consecutiveErrors >= maxConsecutiveErrors) {
                            Log.e("AudioRecorder", "连续读取错误过多，停止音频流")
                            break
                        }
                    }
                } catch (e: Exception) {
                    consecutiveErrors++
                    delay(10) // 短暂延迟后重试

                    // 如果连续错误过多，停止读取
                    if (consecutiveErrors >= maxConsecutiveErrors) {
                        break
                    }
                }
            }
        }

        // 当Flow关闭时，停止录制
        awaitClose {
            // Runs when the collector cancels or the channel closes; the read loop is a child of
            // this scope and is cancelled with it.
            stopRecording()
        }
    }.flowOn(Dispatchers.IO)  // 在IO线程上运行Flow操作

    /**
     * 释放录制资源
     */
    fun release() {
        // Stops the record before freeing its native resources; the null reference then makes
        // later calls skip the record.
        stopRecording()
        audioRecord?.release()
        audioRecord = null
    }
}
