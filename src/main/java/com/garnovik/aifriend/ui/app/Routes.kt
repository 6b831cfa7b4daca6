/*
 * Central route table: the constants are navigation patterns with {placeholder} arguments, and the
 * builder functions fill those placeholders in the same segment order to produce concrete routes.
 * Changing a pattern's segments means changing its builder to match.
 */
package com.garnovik.aifriend.ui.app

import java.net.URLEncoder

object Routes {
    const val ImageEdit = "image-edit"
    const val RoleList = "role-list"
    const val Chat = "chat/{roleId}/{personalityId}/{personalityName}/{displayName}"
    const val Naming = "naming/{roleId}/{personalityId}/{personalityName}"
    const val Messages = "messages"
    const val RoleDetail = "role-detail/{roleId}"
    const val VoiceCall     = "voice-call"
    const val Settings      = "settings"
    const val Report        = "report"
    const val HardwareDevices      = "hardware-devices"
    const val HardwareScanner      = "hardware-scanner"
    const val HardwareVoiceCall    = "hardware-voice-call/{deviceId}/{deviceName}"
    const val HardwareAdd          = "hardware-add"
    const val HardwareTransition   = "hardware-transition/{deviceId}/{deviceName}"
    const val DingfuBleTest        = "dingfu-ble-test"
    const val LagunaBleTest        = "laguna-ble-test"
    const val BleTestDeviceSelect  = "ble-test-device-select"
    const val SessionList   = "session-list"
    const val Download      = "download"
    const val Welcome       = "welcome"
    const val Policy        = "policy/{policyType}"
    const val UserFeedback  = "user-feedback"
    const val ResetPassword = "reset-password"
    const val Login         = "login"
    const val Register      = "register"

    /**
     * Long ids print as plain digits, so they need no encoding.
     */
    fun roleDetail(roleId: Long) = "role-detail/$roleId"

    /**
     * Example: naming(3, 7, "a b") gives "naming/3/7/a+b", because only the name text is encoded.
     */
    fun naming(roleId: Long, personalityId: Long, personalityName: String): String {
        return "naming/$roleId/$personalityId/${personalityName.urlSafe()}"
    }

    fun chat(roleId: Long, personalityId: Long, personalityName: String, displayName: String): String {
        return "chat/$roleId/$personalityId/${personalityName.urlSafe()}/${displayName.urlSafe()}"
    }

    /**
     * The policy type is encoded even though it is a single segment, so unusual characters cannot
     * break the route.
     */
    fun policy(policyType: String) = "policy/${policyType.urlSafe()}"

    fun hardwareVoiceCall(deviceId: Long, deviceName: String) =
        "hardware-voice-call/$deviceId/${deviceName.urlSafe()}"

    fun hardwareTransition(deviceId: Long, deviceName: String) =
        "hardware-transition/$deviceId/${deviceName.urlSafe()}"

    /**
     * Uses form encoding, so a space becomes "+" and "/" becomes "%2F". This keeps a name
     * containing a slash from splitting into extra route segments.
     */
    private fun String.urlSafe(): String =
        URLEncoder.encode(this, "UTF-8")
}
