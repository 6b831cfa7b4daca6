/*
 * Holds one user's account record as an immutable serializable value: identifiers, profile fields,
 * gold, silver and total balances, and flags and timestamps for age, policy and privacy
 * confirmation.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input missing any field, e.g. an
 * absent isAuthorized becomes true and absent balances become 0.
 */
@Serializable
data class UserInfo(
    val id: Long = 0,
    val openId: String = "",
    val nickname: String? = null,
    val phoneNumber: String? = null,
    val goldBalance: Int = 0,
    val silverBalance: Int = 0,
    val totalBalance: Int = 0,
    val ageConfirmed: Boolean = false,
    val ageConfirmedAt: String? = null,
    val realName: String? = null,
    val idCardNumberMasked: String? = null,
    val isAuthorized: Boolean = true,
    val gender: String? = null,
    val acceptedPolicyAt: String? = null,
    val aiChatPrivacyConfirmed: Boolean = false,
    val hasPassword: Boolean = false
)
