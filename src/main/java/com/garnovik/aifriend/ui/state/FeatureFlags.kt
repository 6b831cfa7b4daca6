/*
 * Holds one on/off switch, dingfuBleTest, which defaults to off.
 */
package com.garnovik.aifriend.ui.state

data class FeatureFlags(val dingfuBleTest: Boolean = false)
