package com.garnovik.aifriend.ui.state

/**
 * One message for the snackbar; type is "error" unless a caller says "success".
 */
data class ToastState(val message: String, val type: String = "error")
