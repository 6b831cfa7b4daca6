package com.garnovik.aifriend.data.repository

/**
 * 端上 VAD 对话 socket 的会话句柄：
 * - [sendSpeechSegment]：发送完整语音段；
 * - [close]：关闭连接。
 */
data class ClientVadSocketSession(
    val sendSpeechSegment: (ByteArray) -> Boolean,
    val close: () -> Unit,
)
