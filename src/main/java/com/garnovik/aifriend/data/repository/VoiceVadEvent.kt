package com.garnovik.aifriend.data.repository

/**
 * 本地 VAD 语音活动检测服务的事件。
 */
sealed interface VoiceVadEvent {
    /** VAD 服务已开启。 */
    data object Open : VoiceVadEvent

    /** VAD 服务已停止。 */
    data object Closed : VoiceVadEvent

    /** 本地 VAD 检测到说话结束。 */
    data object SpeechEnd : VoiceVadEvent

    /** ASR 识别结果。 */
    data class AsrResult(val text: String) : VoiceVadEvent

    /** ASR 返回空结果。 */
    data class AsrEmpty(val message: String) : VoiceVadEvent

    /** 本地 VAD 确认说话已经开始。 */
    data object SpeechRealStart : VoiceVadEvent

    /** 本地 VAD 检测到说话开始。 */
    data object SpeechStart : VoiceVadEvent

    /** 未识别的事件。 */
    data object Unknown : VoiceVadEvent

    /** 错误消息。 */
    data class Error(val message: String) : VoiceVadEvent
}
