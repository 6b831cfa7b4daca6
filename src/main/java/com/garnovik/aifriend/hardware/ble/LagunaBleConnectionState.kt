/*
 * Models a BLE link's lifecycle as a closed set of states, so an exhaustive when must cover each
 * one; Connecting and Ready carry a nullable name and address.
 */
package com.garnovik.aifriend.hardware.ble

sealed interface LagunaBleConnectionState {
    data object Idle : LagunaBleConnectionState
    data object Scanning : LagunaBleConnectionState
    data class Connecting(
        val deviceName: String?,
        val address: String?
    ) : LagunaBleConnectionState

    data object DiscoveringServices : LagunaBleConnectionState
    data object EnablingNotify : LagunaBleConnectionState
    data class Ready(
        val deviceName: String?,
        val address: String?
    ) : LagunaBleConnectionState

    data class Disconnected(
        val reason: String? = null
    ) : LagunaBleConnectionState

    /**
     * Failed needs a message; its cause, like Disconnected's reason, defaults to null.
     */
    data class Failed(
        val message: String,
        val cause: Throwable? = null
    ) : LagunaBleConnectionState
}
