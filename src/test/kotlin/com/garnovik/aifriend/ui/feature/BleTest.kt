package com.garnovik.aifriend.ui.feature

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.garnovik.aifriend.AppTest
import com.garnovik.aifriend.hardware.ble.DingfuBleClient
import com.garnovik.aifriend.hardware.ble.DingfuBleConnectionState
import com.garnovik.aifriend.stubs.StandInDingfuDevice
import com.garnovik.aifriend.stubs.StandInLagunaDevice
import com.garnovik.aifriend.waitUntil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The BLE test tools, from settings, through MainActivity against stand-in devices on the host's Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class BleTest : AppTest() {
    private val adapter = (data.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun aPhoneWithBle() {
        // Settings are reached from the chat screen, so the account needs a companion chat.
        data.signUpWithChat("13400000001")
        shadowOf(data.context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(data.context as Application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        shadowOf(adapter).setEnabled(true)
    }

    private fun open(protocol: String) {
        // The chat prompt appears before settings can be tapped, and the BLE entry may lie below
        // the fold.
        launch()
        waitForText("和 TA 说说话吧~")
        tap("设置")
        scrollTo("BLE 调试")
        click("BLE 调试")
        click(protocol)
    }

    @Test
    fun aScannedDingfuDeviceConnectsAndReportsItsInfo() {
        // The device advertises before the screen opens, so the first scan finds it.
        StandInDingfuDevice().advertise(data.context)
        open("鼎富设备协议")
        click("扫描")
        click("HCY106")
        waitForText("状态：已连接")
        waitForText("设备信息：马达 2 个，固件 1.3，电量 80%")
        waitForText("模式信息：振动 9 档 可调强度；吹吸 3 档")
    }

    @Test
    fun aLagunaControlCommandIsSentAndAcknowledged() {
        // The device is kept so the test can read the gear it ends up running.
        val device = StandInLagunaDevice().apply { advertise(data.context) }
        open("HY设备测试")
        click("扫描")
        click("HY106")
        waitForText("设备功能：功能1 震动马达 10档；功能2 吹吸马达 5档")
        // One press of "＋档位" followed by "控制功能" should leave function 1 at gear 2 on the device.
        click("＋档位")
        click("控制功能")
        // The acknowledgement line is in the scrolling log, so scrolling to it also confirms the
        // device answered.
        scrollTo("CMD 0x03 已确认")
        // The device's state is polled while the looper runs, since it updates apart from the log
        // line.
        waitUntil("the device to run function 1 at gear 2") { device.gears[0] == 2 }
    }

    @Test
    fun withBluetoothOffTheScreenSaysSoAndFindsNothing() {
        // The adapter is off before launch, so the screen's first state already shows the warning.
        shadowOf(adapter).setEnabled(false)
        StandInDingfuDevice().advertise(data.context)
        open("鼎富设备协议")
        waitForText("蓝牙未开启，请先开启系统蓝牙")
        click("扫描")
        waitForText("请先开启系统蓝牙")
        // No scan result may appear even though a device is advertising.
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("HCY106")).fetchSemanticsNodes().size)
    }

    /** The client's auto-connect scan, with what the radio reports handed to its scan callback. */
    private fun autoConnectScan(uncaught: MutableList<Throwable>): Pair<DingfuBleClient, ScanCallback> {
        // SupervisorJob keeps the scope alive after a child fails, Main.immediate runs work on the
        // main looper, and the handler collects anything uncaught for the assertions.
        val client = DingfuBleClient(data.context, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, error -> uncaught += error }))
        client.autoConnect()
        // single() fails unless autoConnect started exactly one scan, and its callback is returned
        // for direct use.
        return client to shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanCallback()!!
    }

    @Test
    fun aFailedAutoConnectScanIsReportedWithoutAnUncaughtError() {
        val uncaught = mutableListOf<Throwable>()
        val (client, scan) = autoConnectScan(uncaught)
        // A scan failure is reported straight to the client, and idling the looper then lets it
        // finish handling.
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(client.connectionState.value is DingfuBleConnectionState.Failed)
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun anAdvertisementQueuedAfterTheAutoConnectMatchIsIgnored() {
        val uncaught = mutableListOf<Throwable>()
        val (client, scan) = autoConnectScan(uncaught)
        val device = adapter.getRemoteDevice("C0:FF:EE:00:00:02")
        // The record holds one advertising structure: length 7, which is the type byte plus six
        // name bytes, then type 0x09 for the complete local name "HCY106".
        val record = ScanRecord.parseFromBytes(byteArrayOf(7, 0x09) + "HCY106".toByteArray())
        // The same match is delivered twice. The second arrives after the client has already acted
        // on the first.
        repeat(2) { scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, record, -50, 0)) }
        shadowOf(Looper.getMainLooper()).idle()
        // The client must still be connecting from the first match, and the duplicate must not
        // raise an uncaught error.
        assertTrue(client.connectionState.value is DingfuBleConnectionState.Connecting)
        assertEquals(emptyList<Throwable>(), uncaught)
    }
}
