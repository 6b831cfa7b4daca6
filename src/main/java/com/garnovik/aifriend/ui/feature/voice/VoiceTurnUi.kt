/*
 * Holds one voice turn: user text, assistant text and a loading flag.
 */
package com.garnovik.aifriend.ui.feature.voice

internal data class VoiceTurnUi(
    val id: Int,
    val userText:       String,
    val assistantText:  String = "",
    val loading:        Boolean = false,
)
