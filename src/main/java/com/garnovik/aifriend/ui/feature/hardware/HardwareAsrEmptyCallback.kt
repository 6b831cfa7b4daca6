package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garnovik.aifriend.util.PcmAudioPlayer

/**
 * Captures the call's state holders and player so each text callback hands them unchanged to
 * handleHardwareAsrEmpty.
 */
class HardwareAsrEmptyCallback(
    private val pendingAsrCount: MutableIntState,
    private val callState: MutableState<String>,
    private val statusText: MutableState<String>,
    private val player: PcmAudioPlayer,
    private val pcmPlayerStarted: MutableState<Boolean>,
) : (String) -> Unit {

    override fun invoke(text: String) {
        return handleHardwareAsrEmpty(pendingAsrCount, callState, statusText, player, pcmPlayerStarted, text)
    }
}
