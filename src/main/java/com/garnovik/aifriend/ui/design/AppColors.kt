/*
 * Fully opaque ARGB colors for page and surface backgrounds, main and muted text, and pink and
 * purple accents.
 */
package com.garnovik.aifriend.ui.design

import androidx.compose.ui.graphics.Color

val PageBg: Color = Color(0xFFECE6E8)

val SurfaceBg: Color = Color(0xFFFAF7F8)

val TextMain: Color = Color(0xFF333333)

val TextMuted: Color = Color(0xFF8B7F83)

val Pink: Color = Color(0xFFE6C3C9)

val PinkDeep: Color = Color(0xFFD8A7B1)

val Purple: Color = Color(0xFF9867BD)
