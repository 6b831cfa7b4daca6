package com.garnovik.aifriend.ui.state

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Feedback ticket loading, feedback submission and report submission actions, which
// update the UI state flow and show toasts. They use these members declared elsewhere
// in this class:
//   private fun getFeedbackRepository(): FeedbackRepository
//   private fun showToast(message: String, type: String = ...)
//   fun Throwable.userMessage(): String
class AIFriendViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AIFriendUiState())
    fun loadFeedbackTickets(type: String) {
        viewModelScope.launch {
            // feedbackType is recorded before the fetch, so it reflects the requested type even if
            // loading fails.
            _uiState.update { it.copy(feedbackLoading = true, feedbackType = type) }
            try {
                val tickets = getFeedbackRepository().getTickets(type)
                _uiState.update { it.copy(feedbackLoading = false, feedbackTickets = tickets) }
            } catch (e: Exception) {
                _uiState.update {
                    // The previous feedbackTickets are kept on failure, and a fixed text is shown
                    // when the exception has no message.
                    it.copy(feedbackLoading = false, toast = ToastState(e.message ?: "消息加载失败"))
                }
            }
        }
    }

    fun submitUserFeedback(
        content: String,
        imageUris: List<Uri>,
        onSuccess: () -> Unit
    ) {
        // The trimmed text is what gets sent. Blank input is rejected before any coroutine starts,
        // so feedbackSubmitting is never set.
        val text = content.trim()
        if (text.isBlank()) {
            showToast("请填写问题描述")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(feedbackSubmitting = true) }
            try {
                getFeedbackRepository().submitFeedback(text, imageUris)
                showToast("反馈已提交", "success")
                onSuccess()
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                // Cleared in finally so the submitting flag resets on failure as well as success.
                // On success it clears only after onSuccess has run.
                _uiState.update { it.copy(feedbackSubmitting = false) }
            }
        }
    }

    fun submitReport(
        reasons: Set<String>,
        content: String,
        imageUris: List<Uri>,
        onSuccess: () -> Unit
    ) {
        // Only reasons are required here; content may be empty.
        if (reasons.isEmpty()) {
            showToast("请选择举报原因")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(feedbackSubmitting = true) }
            try {
                getFeedbackRepository().submitReport(reasons, content, imageUris)
                showToast("举报已提交", "success")
                onSuccess()
            } catch (e: Exception) {
                showToast(e.userMessage())
            } finally {
                _uiState.update { it.copy(feedbackSubmitting = false) }
            }
        }
    }
}
