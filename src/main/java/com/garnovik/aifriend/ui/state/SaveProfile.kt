/*
 * Saves a profile with a trimmed display name, opens the returned chat with no messages and
 * navigates to it, showing a toast on failure.
 */
package com.garnovik.aifriend.ui.state

import com.garnovik.aifriend.ui.app.Routes

import kotlinx.coroutines.flow.update

internal suspend fun saveProfile(
    viewModel: AIFriendViewModel,
    displayName: String,
    imageId: Long,
    personalityId: Long,
    personalityName: String
) {
    // A name of only spaces is rejected before loading starts, so no loading reset is needed.
    if (displayName.trim().isBlank()) {
        viewModel.showToast("请输入称呼")
        return
    }
    viewModel.setLoading(true)
    try {
        val result = viewModel.chatRepository.saveProfile(
            imageId,
            personalityId,
            displayName.trim(),
            viewModel.uiState.value.isAddFriendFlow
        )
        viewModel.setCurrentChat(result.profile, result.session, emptyList())
        viewModel._uiState.update { it.copy(isAddFriendFlow = false) }
        viewModel._navigation.emit(
            Routes.chat(
                imageId,
                personalityId,
                personalityName,
                displayName.trim()
            )
        )
    } catch (exception: Exception) {
        viewModel.showToast(with(viewModel) { exception.userMessage() })
    } finally {
        // Runs on success and on failure, so loading never stays on after a save attempt.
        viewModel.setLoading(false)
    }
}
