/*
 * No-argument function object whose invoke calls showInsufficientCreditsDialog on the held view
 * model.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class ShowInsufficientCreditsDialogRef(private val viewModel: AIFriendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showInsufficientCreditsDialog()
    }
}
