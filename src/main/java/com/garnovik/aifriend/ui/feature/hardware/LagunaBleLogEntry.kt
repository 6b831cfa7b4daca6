/*
 * Describes one entry in the BLE test log, tagged with a LagunaBleLogType.
 */
package com.garnovik.aifriend.ui.feature.hardware

data class LagunaBleLogEntry(
    val id: Long,
    val time: String,
    val type: LagunaBleLogType,
    val title: String,
    val hex: String,
    val detail: String,
)
