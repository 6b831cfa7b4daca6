/*
 * Bundles registration fields and the policy-acceptance flag into one value; nothing here
 * validates them.
 */
package com.garnovik.aifriend.ui.state

data class RegisterForm(
    val phoneNumber: String,
    val code: String,
    val nickname: String,
    val gender: String,
    val password: String,
    val confirmPassword: String,
    val acceptedPolicy: Boolean
)
