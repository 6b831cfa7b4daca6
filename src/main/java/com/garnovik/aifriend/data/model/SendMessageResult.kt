/*
 * Serializable reply bundling turn, session and wallet; absent JSON fields fall back to default
 * instances.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResult(
    val turn: ChatTurn = ChatTurn(),
    val session: ChatSession = ChatSession(),
    val wallet: WalletBalance = WalletBalance()
)
