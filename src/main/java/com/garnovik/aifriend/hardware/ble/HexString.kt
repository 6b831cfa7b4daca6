package com.garnovik.aifriend.hardware.ble

/**
 * Upper-case hex bytes joined by the separator: bytes 0x0A, 0xFF give "0A FF".
 */
fun ByteArray.toHexString(separator: String = " "): String =
    joinToString(separator) { "%02X".format(it.toInt() and 0xFF) }
