/*
 * Holds the locally kept session state: access and refresh tokens with their expiry strings, the
 * user, wallet balance, last session and a privacy-consent flag.
 */
package com.garnovik.aifriend.data.local

import com.garnovik.aifriend.data.model.LastSessionPayload
import com.garnovik.aifriend.data.model.UserInfo
import com.garnovik.aifriend.data.model.WalletBalance

/**
 * Every field has a default, so StoredSession() gives blank tokens, no user and no last session.
 */
data class StoredSession(
    val token: String = "",
    val tokenExpiresAt: String = "",
    val refreshToken: String = "",
    val refreshExpiresAt: String = "",
    val user: UserInfo? = null,
    val wallet: WalletBalance = WalletBalance(),
    val lastSession: LastSessionPayload? = null,
    val aiChatPrivacyConfirmed: Boolean = false
)
