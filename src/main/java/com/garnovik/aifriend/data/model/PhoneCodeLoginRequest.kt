/*
 * Serializable body for login by phone number and code; acceptedPolicy has no default here and
 * must be passed.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhoneCodeLoginRequest(
    val phoneNumber: String,
    val code: String,
    val acceptedPolicy: Boolean
)
