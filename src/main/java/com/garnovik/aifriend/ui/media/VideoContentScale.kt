/*
 * Names the two scaling modes a video can use: Fit or Cover.
 */
package com.garnovik.aifriend.ui.media

enum class VideoContentScale {
    Fit,
    Cover,
}
