/*
 * Suspending invoke operator that always calls loadFeedbackTickets with the fixed type string
 * "all".
 */
package com.garnovik.aifriend.ui.app

import com.garnovik.aifriend.ui.state.AIFriendViewModel

internal class LoadFeedbackTicketsAllLambda(private val viewModel: AIFriendViewModel) {
    suspend operator fun invoke() {
        viewModel.loadFeedbackTickets("all")
    }
}
