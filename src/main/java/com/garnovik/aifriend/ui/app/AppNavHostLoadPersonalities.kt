/*
 * Forwards a role id to the view model so it loads the personalities for that role.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal suspend fun loadPersonalities(
    viewModel: AIFriendViewModel,
    roleId: Long
) {
    viewModel.loadPersonalities(roleId)
}
