/*
 * Holds one log record with id, time, type, title, hex text and detail.
 */
package com.garnovik.aifriend.ui.feature.hardware

data class DingfuBleLogEntry(
    val id: Long,
    val time: String,
    val type: DingfuBleLogType,
    val title: String,
    val hex: String,
    val detail: String,
)
