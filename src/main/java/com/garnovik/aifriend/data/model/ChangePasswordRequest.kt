/*
 * Serializable password-change body: the old password is optional, while the new password and its
 * confirmation are required.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val oldPassword: String? = null,
    val newPassword: String,
    val confirmPassword: String
)
