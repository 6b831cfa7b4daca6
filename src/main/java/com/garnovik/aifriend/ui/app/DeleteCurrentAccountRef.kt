/*
 * No-argument function object that calls deleteCurrentAccount on the held view model.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class DeleteCurrentAccountRef(private val viewModel: AIFriendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.deleteCurrentAccount()
    }
}
