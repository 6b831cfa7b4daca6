/*
 * Holds a key id, an algorithm name and a PEM-encoded public key, read through kotlinx
 * serialization.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordLoginPublicKeyResult(
    val keyId: String = "",
    val algorithm: String = "RSA-PKCS1-v1_5",
    val publicKeyPem: String = "",
)
