package com.garnovik.aifriend.hardware.ble

/**
 * Frames are [header, command, payload length N, payload × N, checksum]: the header is APP_HEADER
 * when sent and DEVICE_HEADER when received, and the checksum is the low byte of the sum of the
 * command, the length and the payload.
 *
 * Commands: 0x00 device info, 0x01 vibration state, 0x02 set vibration, 0x03 stop vibration,
 * 0x05 action strength, 0x06 set suction, 0x07 suction state, 0x09 mode info. Queries are
 * answered with a frame of the same command.
 */
object DingfuBleProtocol {
    const val APP_HEADER = 0xA5
    const val DEVICE_HEADER = 0x5A

    const val CMD_DEVICE_INFO = 0x00
    const val CMD_VIBRATION_STATE = 0x01
    const val CMD_VIBRATION = 0x02
    const val CMD_STOP_VIBRATION = 0x03
    const val CMD_ACTION = 0x05
    const val CMD_SUCTION = 0x06
    const val CMD_SUCTION_STATE = 0x07
    const val CMD_MODE_INFO = 0x09

    /** Manufacturer data starts with these two ASCII bytes. */
    const val MANUFACTURER_MARKER = "DF"

    fun deviceInfoCommand(): ByteArray = frame(CMD_DEVICE_INFO)

    fun modeInfoCommand(): ByteArray = frame(CMD_MODE_INFO)

    fun queryVibrationStateCommand(): ByteArray = frame(CMD_VIBRATION_STATE)

    fun querySuctionStateCommand(): ByteArray = frame(CMD_SUCTION_STATE)

    fun stopVibrationCommand(): ByteArray = frame(CMD_STOP_VIBRATION)

    /** Mode 0..9 and strength 0..20 are clamped; motor 0 drives every motor. */
    fun vibrationCommand(motor: Int = 0, mode: Int, strength: Int): ByteArray =
        frame(CMD_VIBRATION, motor.coerceIn(0, 255), mode.coerceIn(0, 9), strength.coerceIn(0, 20))

    fun actionCommand(strength: Int): ByteArray = frame(CMD_ACTION, strength.coerceIn(0, 20))

    fun suctionCommand(enabled: Boolean, mode: Int): ByteArray = frame(CMD_SUCTION, if (enabled) 1 else 0, mode.coerceIn(0, 9))

    /** Payload: motor count, firmware major, firmware minor, battery percent. */
    fun parseDeviceInfo(packet: ByteArray): DingfuDeviceInfo {
        val payload = payload(packet, CMD_DEVICE_INFO, 4)
        return DingfuDeviceInfo(payload[0], "${payload[1]}.${payload[2]}", payload[3].coerceIn(0, 100))
    }

    /** Payload: vibration mode count, vibration strength adjustable, suction mode count, suction strength adjustable. */
    fun parseModeInfo(packet: ByteArray): DingfuModeInfo {
        val payload = payload(packet, CMD_MODE_INFO, 4)
        return DingfuModeInfo(payload[0], payload[1] == 1, payload[2], payload[3] == 1, packet.copyOf())
    }

    /** Payload: motor index, mode, strength, status. */
    fun parseVibrationState(packet: ByteArray): DingfuVibrationState {
        val payload = payload(packet, CMD_VIBRATION_STATE, 4)
        return DingfuVibrationState(payload[0], payload[1], payload[2], DingfuDeviceStatus.fromCode(payload[3]), packet.copyOf())
    }

    /** Payload: enabled, mode, strength, status. */
    fun parseSuctionState(packet: ByteArray): DingfuSuctionState {
        val payload = payload(packet, CMD_SUCTION_STATE, 4)
        return DingfuSuctionState(payload[0] == 1, payload[1], payload[2], DingfuDeviceStatus.fromCode(payload[3]), packet.copyOf())
    }

    /**
     * "DF", protocol version, product code (little-endian 16 bits), the 6 MAC bytes, feature byte 1
     * and an optional feature byte 2. Anything else is not Dingfu data and gives null.
     */
    fun parseManufacturerData(companyId: Int, data: ByteArray): DingfuManufacturerData? {
        if (data.size < 12 || data.copyOfRange(0, 2).decodeToString() != MANUFACTURER_MARKER) return null
        val hasFeatureByte2 = data.size >= 13
        return DingfuManufacturerData(
            manufacturerId = companyId,
            protocolMarker = MANUFACTURER_MARKER,
            protocolVersion = data.u8(2),
            productCode = data.u8(3) or (data.u8(4) shl 8),
            macBytes = data.copyOfRange(5, 11),
            featureByte1 = data.u8(11),
            hasFeatureByte2 = hasFeatureByte2,
            featureByte2 = if (hasFeatureByte2) data.u8(12) else null,
            raw = data.copyOf(),
        )
    }

    /** A whole device frame: header, a length that fits, and a matching checksum. */
    fun isValidResponse(packet: ByteArray): Boolean {
        if (packet.size < 4 || packet.u8(0) != DEVICE_HEADER) return false
        val length = packet.u8(2)
        if (packet.size != length + 4) return false
        return checksum(packet, length) == packet.u8(length + 3)
    }

    fun responseCommand(packet: ByteArray): Int? = if (isValidResponse(packet)) packet.u8(1) else null

    private fun frame(command: Int, vararg payload: Int): ByteArray {
        val packet = ByteArray(payload.size + 4)
        packet[0] = APP_HEADER.toByte()
        packet[1] = command.toByte()
        packet[2] = payload.size.toByte()
        payload.forEachIndexed { index, value -> packet[3 + index] = value.toByte() }
        packet[payload.size + 3] = checksum(packet, payload.size).toByte()
        return packet
    }

    private fun checksum(packet: ByteArray, length: Int): Int = (1..length + 2).sumOf { packet.u8(it) } and 0xFF

    /** Throws IllegalArgumentException unless the packet is a valid reply to this command with enough payload. */
    private fun payload(packet: ByteArray, command: Int, size: Int): List<Int> {
        require(isValidResponse(packet)) { "Invalid Dingfu response: ${packet.toHexString()}" }
        require(packet.u8(1) == command) { "Unexpected Dingfu command: expected=$command actual=${packet.u8(1)}" }
        require(packet.u8(2) >= size) { "Dingfu payload too short: ${packet.u8(2)}" }
        return (0 until size).map { packet.u8(3 + it) }
    }
}

private fun ByteArray.u8(index: Int): Int = this[index].toInt() and 0xFF
