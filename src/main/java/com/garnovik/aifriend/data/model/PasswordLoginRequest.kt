/*
 * Serializable body for password login: an encrypted password plus its keyId, with username, phone
 * number and algorithm optional.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordLoginRequest(
    val username: String? = null,
    val encryptedPassword: String,
    val keyId: String,
    val phoneNumber: String? = null,
    val algorithm: String? = null,
    val acceptedPolicy: Boolean = false
)
