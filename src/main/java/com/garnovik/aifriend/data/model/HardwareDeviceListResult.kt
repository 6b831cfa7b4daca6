package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HardwareDeviceListResult(
    val items: List<HardwareDeviceItem> = emptyList(),
)
