/*
 * Creates a remembered Bluetooth voice-call state and keeps its input-device label current by
 * re-reading it each time the manager's SCO state emits. rememberBluetoothVoiceCall also registers
 * a BLUETOOTH_CONNECT launcher, and requestBluetoothPermissionIfNeeded fires that launcher only
 * when the permission is still missing.
 */
package com.garnovik.aifriend.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.collectLatest

/**
 * 蓝牙语音通话：Compose 侧 [BluetoothVoiceCallState] 持有 [BluetoothAudioManager]、
 * [ActivityResultLauncher] 与 SCO 状态订阅。
 */

@Composable
fun rememberBluetoothVoiceCall(): BluetoothVoiceCallState {
    val context = LocalContext.current
    // Uses the application context so the manager never holds the Activity, and remember keeps one
    // instance across recompositions, which keeps the effect key below stable.
    val bluetoothAudioManager = remember { BluetoothAudioManager(context.applicationContext) }
    val btPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    val state = remember {
        BluetoothVoiceCallState(bluetoothAudioManager, btPermissionLauncher)
    }
    // key = manager：每次 SCO 状态变化都触发 onScoStateChanged，只有 manager 变化时才重启收集
    LaunchedEffect(bluetoothAudioManager) {
        // The emitted value is ignored and the label is re-read from the manager, and
        // collectLatest cancels any unfinished update when a newer state arrives.
        bluetoothAudioManager.scoState.collectLatest { state.onScoStateChanged() }
    }
    return state
}

fun requestBluetoothPermissionIfNeeded(context: Context, launcher: ActivityResultLauncher<String>) {
    // Below Android 12 (API 31), BLUETOOTH_CONNECT is not a runtime permission, so there is
    // nothing to request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED
    ) return
    launcher.launch(Manifest.permission.BLUETOOTH_CONNECT)
}
