/*
 * Suspend wrapper that starts image loading, so it must be called from a coroutine.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

/** 进入时加载图片。 */
internal suspend fun loadImagesOnStart(viewModel: AIFriendViewModel) {
    viewModel.loadImages()
}
