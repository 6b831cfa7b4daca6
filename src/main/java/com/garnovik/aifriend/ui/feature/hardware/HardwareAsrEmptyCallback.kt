package com.garnovik.aifriend.ui.feature.hardware

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garnovik.aifriend.util.PcmAudioPlayer

/**
 * Captures the call's state holders and player so each text callback hands them unchanged to
 * hardwareVoiceCallScreenStartListening66.
 */
class StartListeningLambda66(
    private val countState: MutableIntState,
    private val firstState: MutableState<String>,
    private val secondState: MutableState<String>,
    private val player: PcmAudioPlayer,
    private val thirdState: MutableState<Boolean>,
) : (String) -> Unit {

    override fun invoke(text: String) {
        return hardwareVoiceCallScreenStartListening66(countState, firstState, secondState, player, thirdState, text)
    }
}
