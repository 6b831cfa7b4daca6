package com.garnovik.aifriend.hardware.ble

/**
 * Generated equals compares data by array reference, not by its contents.
 */
data class DingfuRawManufacturerData(
    val manufacturerId: Int,
    val data: ByteArray
) {
    /** What this block says, read as Dingfu data when it is the block that parsed as such. */
    fun detailText(manufacturerData: DingfuManufacturerData?): String {
        val parsed = manufacturerData?.takeIf { it.manufacturerId == manufacturerId && it.raw.contentEquals(data) }
            ?: return "厂商 0x%04X，${data.size} 字节，非鼎富格式".format(manufacturerId)
        val features = listOfNotNull("振动".takeIf { parsed.supportsVibration }, "吹吸".takeIf { parsed.supportsSuction })
        return "鼎富 v${parsed.protocolVersion}，产品 0x%04X，MAC ${parsed.macBytes.toHexString(":")}，功能 ${features.ifEmpty { listOf("无") }.joinToString("+")}"
            .format(parsed.productCode)
    }
}
