/*
 * Function object that passes its type string unchanged to loadFeedbackTickets; unlike
 * LoadFeedbackTicketsAllLambda, it does not suspend.
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class LoadFeedbackTicketsRef(private val viewModel: AIFriendViewModel) : (String) -> Unit {
    override fun invoke(type: String) {
        viewModel.loadFeedbackTickets(type)
    }
}
