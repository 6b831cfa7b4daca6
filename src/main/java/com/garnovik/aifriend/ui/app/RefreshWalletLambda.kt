/*
 * Suspending invoke operator that calls refreshWallet on the view model.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class RefreshWalletLambda(private val viewModel: AIFriendViewModel) {
    suspend operator fun invoke() {
        viewModel.refreshWallet()
    }
}
