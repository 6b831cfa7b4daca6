/*
 * Holds two fixed button labels for a reject and agree pair, built once when the object loads and
 * shared by every caller.
 */
package com.garnovik.aifriend.ui.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 按钮文字 slot 是纯静态 UI，缓存为单例避免每次重组新建 lambda。 */
internal object AppNavHostSingletons {
    val rejectButtonText: @Composable RowScope.() -> Unit = { Text("拒绝") }
    val agreeButtonText: @Composable RowScope.() -> Unit = { Text("同意并开始") }
}
