/*
 * Holds one settings option: its title and its click action.
 */
package com.garnovik.aifriend.ui.feature.settings

internal data class SettingsOptionItem(val title: String, val onClick: () -> Unit)
