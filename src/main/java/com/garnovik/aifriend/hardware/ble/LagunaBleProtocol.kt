/*
 * Builds and parses the fixed 18-byte frames exchanged with the BLE device. Outgoing frames start
 * with 0xAA followed by a command byte. Responses must start with 0x55 and repeat the expected
 * command byte. Every builder starts from the zero-filled frame returned by command() and clamps
 * each field into its allowed range. Every typed parser calls requireResponse first, then reads
 * unsigned bytes through u8 and keeps its own copy of the frame in raw.
 */
package com.garnovik.aifriend.hardware.ble

object LagunaBleProtocol {
    const val FRAME_SIZE = 18

    const val APP_HEADER = 0xAA
    const val DEVICE_HEADER = 0x55

    const val CMD_DEVICE_INFO = 0x01
    const val CMD_FEATURE_INFO = 0x02
    const val CMD_CONTROL_FUNCTION = 0x03
    const val CMD_WORK_STATE = 0x04
    const val CMD_CONTROL_MULTIPLE = 0x05

    fun deviceInfoCommand(): ByteArray = command(CMD_DEVICE_INFO)

    fun featureInfoCommand(): ByteArray = command(CMD_FEATURE_INFO)

    fun workStateCommand(): ByteArray = command(CMD_WORK_STATE)

    fun controlFunctionCommand(
        lockEnabled: Boolean,
        functionIndex: Int,
        gear: Int,
        strength: Int,
        powerOff: Boolean,
    ): ByteArray {
        val packet = command(CMD_CONTROL_FUNCTION)
        packet[2] = (if (lockEnabled) 1 else 0).toByte()
        // The function index is one-based and clamped to 1..8, so 0 becomes 1 and 12 becomes 8.
        packet[3] = functionIndex.coerceIn(1, 8).toByte()
        // A gear of 300 is clamped to 255; the byte is negative as a signed Kotlin value but reads
        // as 0xFF on the wire.
        packet[4] = gear.coerceIn(0, 255).toByte()
        packet[5] = strength.coerceIn(0, 20).toByte()
        packet[6] = (if (powerOff) 1 else 0).toByte()
        return packet
    }

    fun controlMultipleFunctionsCommand(values: List<Pair<Int, Int>>): ByteArray {
        val packet = command(CMD_CONTROL_MULTIPLE)
        // Only the first eight pairs are used, and pair i fills bytes 2+2i and 3+2i. The eighth
        // pair therefore lands on bytes 16 and 17, the last bytes of the frame, and unused slots
        // stay zero.
        values.take(8).forEachIndexed { index, (gear, strength) ->
            packet[2 + index * 2] = gear.coerceIn(0, 255).toByte()
            packet[3 + index * 2] = strength.coerceIn(0, 20).toByte()
        }
        return packet
    }

    fun parseDeviceInfo(packet: ByteArray): LagunaDeviceInfo {
        requireResponse(packet, CMD_DEVICE_INFO)
        return LagunaDeviceInfo(
            mac = packet.copyOfRange(2, 8).toHexString(":"),
            companyCode = littleEndian16(packet, 8),
            deviceCode = littleEndian16(packet, 10),
            firmwareVersion = littleEndian16(packet, 12),
            raw = packet.copyOf(),
        )
    }

    fun parseFeatureInfo(packet: ByteArray): LagunaFeatureInfo {
        requireResponse(packet, CMD_FEATURE_INFO)
        val functions = buildList {
            for (index in 0 until 8) {
                val type = packet.u8(2 + index * 2)
                val count = packet.u8(3 + index * 2)
                // A zero type ends the list, so any slots after it are ignored even if they are
                // non-zero.
                if (type == 0) {
                    break
                }
                add(
                    LagunaDeviceFunction(
                        index = index + 1,
                        type = type,
                        count = count,
                    )
                )
            }
        }
        return LagunaFeatureInfo(
            functions = functions,
            raw = packet.copyOf(),
        )
    }

    fun parseWorkState(packet: ByteArray): LagunaWorkState {
        requireResponse(packet, CMD_WORK_STATE)
        return LagunaWorkState(
            lockEnabled = packet.u8(2) == 1,
            status = LagunaDeviceStatus.fromCode(packet.u8(3)),
            batteryLevel = packet.u8(4).coerceIn(0, 100),
            gears = (5..12).map { packet.u8(it) },
            raw = packet.copyOf(),
        )
    }

    fun parseAck(packet: ByteArray): LagunaAck {
        // Any command byte is accepted here. If the frame is too short or has the wrong header,
        // responseCommand returns null and requireResponse throws on its size or header check.
        requireResponse(packet, responseCommand(packet) ?: -1)
        return LagunaAck(
            command = packet.u8(1),
            raw = packet.copyOf(),
        )
    }

    /**
     * Unlike requireResponse, this returns false instead of throwing and does not look at the
     * command byte.
     */
    fun isValidResponse(packet: ByteArray): Boolean {
        return packet.size >= FRAME_SIZE && packet.u8(0) == DEVICE_HEADER
    }

    fun responseCommand(packet: ByteArray): Int? {
        return if (isValidResponse(packet)) packet.u8(1) else null
    }

    /**
     * Unknown types are shown as two-digit uppercase hex, so 10 becomes 0A.
     */
    fun functionTypeName(type: Int): String {
        return when (type) {
            1 -> "震动马达"
            2 -> "伸缩马达"
            3 -> "吹吸马达"
            4 -> "磁冲马达"
            5 -> "加热"
            6 -> "语音"
            7 -> "电击"
            else -> "未知功能 0x${type.toString(16).padStart(2, '0').uppercase()}"
        }
    }

    private fun command(commandId: Int): ByteArray {
        // A new ByteArray is zero-filled, so payload bytes a builder does not set are sent as 0.
        return ByteArray(FRAME_SIZE).also { packet ->
            packet[0] = APP_HEADER.toByte()
            packet[1] = commandId.toByte()
        }
    }

    /**
     * Failures throw IllegalArgumentException. The size check runs first, so the later index reads
     * cannot go out of bounds.
     */
    private fun requireResponse(packet: ByteArray, expectedCommand: Int) {
        require(packet.size >= FRAME_SIZE) {
            "Laguna packet must be at least $FRAME_SIZE bytes, actual=${packet.size}"
        }
        require(packet.u8(0) == DEVICE_HEADER) {
            "Invalid Laguna response header: ${packet.u8(0)}"
        }
        require(packet.u8(1) == expectedCommand) {
            "Unexpected Laguna command: expected=$expectedCommand actual=${packet.u8(1)}"
        }
    }

    private fun littleEndian16(packet: ByteArray, offset: Int): Int {
        return packet.u8(offset) or (packet.u8(offset + 1) shl 8)
    }
}

// Unsigned value of the byte at the given index.
private fun ByteArray.u8(index: Int): Int = this[index].toInt() and 0xFF
