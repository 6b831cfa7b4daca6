package com.garnovik.aifriend.util

/**
 * Failed is set when retries run out or on an SCO error broadcast.
 */
enum class BluetoothScoState {
    Disconnected,   // 未连接，使用手机麦克风
    Connecting,     // SCO 音频通道正在建立
    Connected,      // 蓝牙耳机麦克风已激活！
    Failed          // 建立失败，回退手机麦克风
}
