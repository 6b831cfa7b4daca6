/*
 * Serializable entry result; absent fields decode to showing login with no settings.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicEntryResult(
    val showLoginPage: Boolean = true,
    val settings: Map<String, String> = emptyMap(),
)
