package com.garnovik.aifriend.ui.state

// 语音回复调试日志，当前不输出任何内容
private fun debugVoiceReplyLog(message: () -> String) {}
