/*
 * Chooses the next screen from the login flag in the given UI state and navigates there.
 */
package com.garnovik.aifriend.ui.app

import androidx.navigation.NavHostController
import com.garnovik.aifriend.ui.state.AIFriendUiState

/** 按登录态导航：已登录去 `role-list`，否则去 `login`；同时把 `image-edit` 及其上方出栈。 */
private suspend fun navigateAfterAuthCheck(
    navHostController: NavHostController,
    uiState: AIFriendUiState
) {
    val loggedIn = uiState.isLoggedIn
    navHostController.navigate(if (loggedIn) Routes.RoleList else Routes.Login) {
        // inclusive also removes image-edit itself, so pressing back cannot return to it.
        popUpTo(Routes.ImageEdit) { inclusive = true }
        // If the target is already on top, it is reused instead of stacked again.
        launchSingleTop = true
    }
}
