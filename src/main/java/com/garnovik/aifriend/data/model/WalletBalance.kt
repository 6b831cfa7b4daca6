/*
 * Serializable wallet balances for gold, silver and a total, each defaulting to zero when absent
 * from decoded data.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WalletBalance(
    val goldBalance: Int = 0,
    val silverBalance: Int = 0,
    val totalBalance: Int = 0
)
