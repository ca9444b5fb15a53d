package com.soldavan.tuner.shared.audio

/**
 * 录音状态枚举类型
 * 定义录音过程中可能出现的各状态
 */
enum class RecordingState {
    /**
     * Initial value; no transition in AudioRecorder returns to it.
     */
    IDLE,           // 空闲状态，未开始录音
    RECORDING,      // 正在录音状态
    PAUSED,         // 录音已暂停状态
    STOPPED,        // 录音已停止状态
    ERROR           // 录音过程中发生错误状态
}
