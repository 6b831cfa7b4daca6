/*
 * Holds the fields parsed from one manufacturer-data block, with the feature flags read from bits
 * of featureByte1.
 */
package com.garnovik.aifriend.hardware.ble

data class DingfuManufacturerData(
    val manufacturerId: Int,
    val protocolMarker: String,
    val protocolVersion: Int,
    val productCode: Int,
    val macBytes: ByteArray,
    val featureByte1: Int,
    val hasFeatureByte2: Boolean,
    val featureByte2: Int?,
    val raw: ByteArray
) {
    /**
     * Bit 0x01 means vibration and 0x02 means suction, so 0x03 sets both and 0x02 sets only
     * suction.
     */
    val supportsVibration: Boolean get() = (featureByte1 and 0x01) != 0
    val supportsSuction: Boolean get() = (featureByte1 and 0x02) != 0
}
