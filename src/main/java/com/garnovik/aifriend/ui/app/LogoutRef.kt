/*
 * No-argument function object whose invoke calls logout on the held view model.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class LogoutRef(private val viewModel: AIFriendViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
