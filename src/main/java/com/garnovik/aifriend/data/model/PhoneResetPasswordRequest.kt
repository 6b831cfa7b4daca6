/*
 * Holds a phone password reset with code, repeated password and consent; decoding requires every
 * property, since none has a default.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhoneResetPasswordRequest(
    val phoneNumber: String,
    val code: String,
    val password: String,
    val confirmPassword: String,
    val acceptedPolicy: Boolean
)
