package com.garnovik.aifriend.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.garnovik.aifriend.data.model.UserInfo
import com.garnovik.aifriend.data.model.WalletBalance

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * Clamps negative gold and silver to 0. A positive totalBalance is kept; otherwise the total is
 * the raw gold plus silver clamped at 0, so gold -5 and silver 10 give 5.
 */
internal fun UserInfo.toWalletBalance(): WalletBalance {
    val normalizedGold = goldBalance.coerceAtLeast(0)
    val normalizedSilver = silverBalance.coerceAtLeast(0)
    return WalletBalance(
        goldBalance = normalizedGold,
        silverBalance = normalizedSilver,
        totalBalance = if (totalBalance > 0) totalBalance else (goldBalance + silverBalance).coerceAtLeast(0)
    )
}

/**
 * The fallback total sums the already clamped values, so gold -5, silver 10 and total 0 give 10.
 */
internal fun WalletBalance.normalized(): WalletBalance {
    val normalizedGold = goldBalance.coerceAtLeast(0)
    val normalizedSilver = silverBalance.coerceAtLeast(0)
    return copy(
        goldBalance = normalizedGold,
        silverBalance = normalizedSilver,
        totalBalance = if (totalBalance > 0) totalBalance else normalizedGold + normalizedSilver
    )
}
