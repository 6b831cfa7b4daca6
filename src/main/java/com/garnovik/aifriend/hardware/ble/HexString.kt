package com.garnovik.aifriend.hardware.ble

/**
 * Upper-case hex bytes joined by the separator: bytes 0x0A, 0xFF give "0A FF".
 */
fun ByteArray.toHexString(separator: String = " "): String =
    joinToString(separator) { "%02X".format(it.toInt() and 0xFF) }

/** The same text as bytes.toHexString(), for callers that pass the bytes. */
fun toHexString(bytes: ByteArray): String = bytes.toHexString()
