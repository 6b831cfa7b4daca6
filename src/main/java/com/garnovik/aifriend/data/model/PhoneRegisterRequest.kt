/*
 * Holds a phone sign-up with code, repeated password, nickname, gender and consent; having no
 * defaults, every property is required when decoding.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRegisterRequest(
    val phoneNumber: String,
    val code: String,
    val password: String,
    val confirmPassword: String,
    val nickname: String,
    val gender: String,
    val acceptedPolicy: Boolean
)
