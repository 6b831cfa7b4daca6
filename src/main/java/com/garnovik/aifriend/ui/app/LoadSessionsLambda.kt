/*
 * Suspending invoke operator that forwards each call to loadSessions on the view model.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class LoadSessionsLambda(private val viewModel: AIFriendViewModel) {
    suspend operator fun invoke() {
        viewModel.loadSessions()
    }
}
