/*
 * Turns the view model's insufficient-credits prompt into a callable object that can be passed
 * wherever a () -> Unit is expected.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

/** 函数引用：把额度不足提示转发到 [AIFriendViewModel.showInsufficientCreditsDialog]。 */
internal class ShowInsufficientCreditsDialogFunction(
    private val viewModel: AIFriendViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showInsufficientCreditsDialog()
    }
}
