/*
 * Serializable result holding one success flag, which is false when the field is missing.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeleteResult(
    val success: Boolean = false
)
