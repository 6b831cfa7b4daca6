/*
 * Checks the byte-level helpers of the two BLE protocols on fixed hex frames. The Dingfu tests
 * cover command building, reply validation, state parsing and manufacturer-data parsing. The
 * Laguna test covers feature parsing. The last test covers the hex-string helper that all the
 * others use to write their frames.
 */
package com.garnovik.aifriend.hardware.ble

import com.garnovik.aifriend.ui.feature.hardware.toHexBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The frame rules both BLE protocols rest on. */
class BleProtocolTest {
    @Test
    fun dingfuFramesAreClampedAndRepliesMustCarryTheirChecksumAndCommand() {
        // Pins the exact frame built for mode 12 and strength 30.
        assertEquals("A5 02 03 00 09 14 22", DingfuBleProtocol.vibrationCommand(mode = 12, strength = 30).toHexString())
        val reply = "5A 07 04 01 02 00 01 0F".toHexBytes()
        assertEquals(7, DingfuBleProtocol.responseCommand(reply))
        assertTrue(DingfuBleProtocol.parseSuctionState(reply).enabled)
        // The same reply with only its last byte changed fails validation.
        assertFalse(DingfuBleProtocol.isValidResponse("5A 07 04 01 02 00 01 10".toHexBytes()))
        // The reply with one byte fewer also fails validation.
        assertFalse(DingfuBleProtocol.isValidResponse("5A 07 04 01 02 00 0F".toHexBytes()))
        // A reply whose command is not the vibration one is refused with IllegalArgumentException
        // rather than parsed.
        assertThrows(IllegalArgumentException::class.java) { DingfuBleProtocol.parseVibrationState(reply) }
    }

    @Test
    fun manufacturerDataIsDingfuOnlyBehindItsMarker() {
        val data = "44 46 01 06 01 C0 FF EE 00 00 01 02".toHexBytes()
        val parsed = DingfuBleProtocol.parseManufacturerData(0xFFFF, data)!!
        assertEquals(0x0106, parsed.productCode)
        assertEquals("C0:FF:EE:00:00:01", parsed.macBytes.toHexString(":"))
        assertTrue(parsed.supportsSuction && !parsed.supportsVibration && !parsed.hasFeatureByte2)
        // The same payload with only its first byte changed yields null.
        assertNull(DingfuBleProtocol.parseManufacturerData(0xFFFF, "58 46 01 06 01 C0 FF EE 00 00 01 02".toHexBytes()))
    }

    @Test
    fun lagunaFunctionsEndAtTheFirstEmptySlot() {
        // copyOf(18) pads the frame with zero bytes, so the slots after the first one are empty
        // and parsing stops there.
        val functions = LagunaBleProtocol.parseFeatureInfo("55 02 01 0A 00 00 03 05".toHexBytes().copyOf(18)).functions
        assertEquals(listOf(LagunaDeviceFunction(1, 1, 10)), functions)
    }

    @Test
    fun rawHexTakesSeparatorsAndRejectsOddOrForeignDigits() {
        // Lower-case digits and the ':' and '-' separators are accepted, and output is upper case
        // separated by spaces.
        assertEquals("AA 01 0F", "aa:01-0f".toHexBytes().toHexString())
        // An odd digit count and a non-hex character each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { "AA 0".toHexBytes() }
        assertThrows(IllegalArgumentException::class.java) { "AG".toHexBytes() }
    }
}
