/*
 * Persists the signed-in session in a Preferences DataStore: tokens and expiry strings as plain
 * text, the user, wallet and last-session objects as JSON, and per-user privacy flags as booleans.
 * Each setter is one atomic edit. The session flow rebuilds a StoredSession from every snapshot,
 * and a JSON entry that fails to decode becomes null or a fallback instead of an error. Storing a
 * user also rewrites the wallet, so a setWallet value lasts only until the next setUser or
 * setLoginSession.
 */
package com.garnovik.aifriend.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import com.garnovik.aifriend.data.model.LastSessionPayload
import com.garnovik.aifriend.data.model.LoginResult
import com.garnovik.aifriend.data.model.UserInfo
import com.garnovik.aifriend.data.model.WalletBalance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Declared at top level so every Context reaches the single DataStore that the delegate creates
 * for the "session" file.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * Negative coin counts are clamped to 0. A positive reported total is kept; otherwise the raw sum
 * is used, e.g. gold 3, silver 4, total 0 gives total 7.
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
 * When the total is not positive it is rebuilt from the clamped parts, e.g. gold -2, silver 6,
 * total 0 becomes 0, 6 and 6.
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

class SessionStore(
    context: Context,
    private val json: Json
) {
    private val dataStore: DataStore<Preferences> = context.sessionDataStore

    /**
     * Re-runs on every DataStore emission, so collectors see each committed edit as a freshly
     * decoded StoredSession.
     */
    val session: Flow<StoredSession> = dataStore.data.map { preferences ->
        val user = preferences[Keys.user]?.let { rawUser ->
            runCatching { json.decodeFromString<UserInfo>(rawUser) }.getOrNull()
        }
        // Fallback order: stored wallet JSON, then a wallet derived from the decoded user, then a
        // default WalletBalance.
        val wallet = preferences[Keys.wallet]?.let { raw ->
            runCatching { json.decodeFromString<WalletBalance>(raw) }.getOrNull()
        } ?: user?.toWalletBalance() ?: WalletBalance()
        val lastSession = preferences[Keys.lastSession]?.let { raw ->
            runCatching { json.decodeFromString<LastSessionPayload>(raw) }.getOrNull()
        }
        // A true flag on the user object wins; otherwise the local per-user key decides; with no
        // user this is false.
        val aiChatPrivacyConfirmed = user?.let { current ->
            if (current.aiChatPrivacyConfirmed) true else preferences[Keys.aiChatPrivacyConfirmed(current.id)] ?: false
        } ?: false
        // Absent token and expiry keys surface as empty strings, never null.
        StoredSession(
            token = preferences[Keys.token] ?: "",
            tokenExpiresAt = preferences[Keys.tokenExpiresAt] ?: "",
            refreshToken = preferences[Keys.refreshToken] ?: "",
            refreshExpiresAt = preferences[Keys.refreshExpiresAt] ?: "",
            user = user,
            wallet = wallet,
            lastSession = lastSession,
            aiChatPrivacyConfirmed = aiChatPrivacyConfirmed
        )
    }

    /**
     * Keyed by user id, so another account on the same device starts unconfirmed.
     */
    suspend fun setAiChatPrivacyConfirmed(userId: Long) {
        dataStore.edit { it[Keys.aiChatPrivacyConfirmed(userId)] = true }
    }

    /**
     * Reads only the local key and ignores the user object's own flag, unlike the session flow.
     */
    suspend fun isAiChatPrivacyConfirmed(userId: Long): Boolean {
        return dataStore.data.first()[Keys.aiChatPrivacyConfirmed(userId)] ?: false
    }

    /**
     * Takes one snapshot of the current data instead of collecting.
     */
    suspend fun currentToken(): String = dataStore.data.first()[Keys.token] ?: ""

    suspend fun currentRefreshToken(): String = dataStore.data.first()[Keys.refreshToken] ?: ""

    /**
     * Replaces only the access token; both expiry strings and the refresh token keep their old
     * values.
     */
    suspend fun setToken(token: String) {
        dataStore.edit { prefs ->
            prefs[Keys.token] = token
        }
    }

    /**
     * All fields change in one edit, so collectors never observe old tokens paired with a new
     * user.
     */
    suspend fun setLoginSession(result: LoginResult) {
        dataStore.edit { prefs ->
            prefs[Keys.token] = result.accessToken
            prefs[Keys.tokenExpiresAt] = result.expiresAt
            prefs[Keys.refreshToken] = result.refreshToken
            prefs[Keys.refreshExpiresAt] = result.refreshExpiresAt
            prefs[Keys.user] = json.encodeToString(result.user)
            prefs[Keys.wallet] = json.encodeToString(result.user.toWalletBalance())
            // A stale last session is dropped for accounts without a profile and kept otherwise.
            if (!result.hasProfile) {
                prefs.remove(Keys.lastSession)
            }
        }
    }

    suspend fun setUser(user: UserInfo) {
        dataStore.edit { prefs ->
            prefs[Keys.user] = json.encodeToString(user)
            // Overwrites any wallet set earlier with one derived from this user.
            prefs[Keys.wallet] = json.encodeToString(user.toWalletBalance())
        }
    }

    /**
     * Saved in normalized form, so stored coin counts are never negative.
     */
    suspend fun setWallet(wallet: WalletBalance) {
        dataStore.edit { prefs ->
            prefs[Keys.wallet] = json.encodeToString(wallet.normalized())
        }
    }

    suspend fun setLastSession(lastSession: LastSessionPayload) {
        dataStore.edit { prefs ->
            prefs[Keys.lastSession] = json.encodeToString(lastSession)
        }
    }

    suspend fun clearLastSession() {
        dataStore.edit { prefs ->
            prefs.remove(Keys.lastSession)
        }
    }

    /**
     * Removes every key, including the per-user privacy flags.
     */
    suspend fun clear() {
        dataStore.edit { prefs ->
            prefs.clear()
        }
    }

    /**
     * These strings are the names on disk; renaming one leaves existing values unreadable.
     */
    private object Keys {
        val token = stringPreferencesKey("accessToken")
        val tokenExpiresAt = stringPreferencesKey("accessTokenExpiresAt")
        val refreshToken = stringPreferencesKey("refreshToken")
        val refreshExpiresAt = stringPreferencesKey("refreshTokenExpiresAt")
        val user = stringPreferencesKey("currentUser")
        val wallet = stringPreferencesKey("wallet")
        val lastSession = stringPreferencesKey("lastSession")
        /** 本机按用户记录是否已同意 AI 陪聊隐私说明 */
        fun aiChatPrivacyConfirmed(userId: Long) =
            booleanPreferencesKey("aiChatPrivacyConfirmed_$userId")
    }
}
