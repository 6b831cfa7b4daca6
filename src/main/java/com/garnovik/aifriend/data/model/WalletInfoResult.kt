package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * 钱包信息。
 */
@Serializable
data class WalletInfoResult(
    val goldBalance: Int = 0,
    val silverBalance: Int = 0,
    val totalBalance: Int = 0,
    /** 规则说明 */
    val rules: String = "",
)
