/*
 * Hosts the app's root screen. It starts the view model's initialization and shows a loading
 * surface until the UI state reports ready. It then swaps in the navigation host and moves the
 * controller to a start route derived from that state. Routes emitted by the view model's
 * navigation flow drive later moves. Toasts in the state become snackbars and are cleared
 * afterward, and flags layer a loading overlay or an age dialog on top.
 */
package com.garnovik.aifriend.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.garnovik.aifriend.data.model.StartDestination
import com.garnovik.aifriend.ui.component.AgeConfirmDialog
import com.garnovik.aifriend.ui.component.LoadingOverlay
import com.garnovik.aifriend.ui.component.LoadingSurface
import com.garnovik.aifriend.ui.design.PageBg
import com.garnovik.aifriend.ui.state.AIFriendViewModel
import java.net.URLDecoder

@Composable
fun AIFriendApp(model: AIFriendViewModel = viewModel()) {
    val state by model.uiState.collectAsState()
    val controller = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on Unit, so initialization starts once when this enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        model.initializeApp()
    }
    LaunchedEffect(Unit) {
        model.navigation.collect { route ->
            // Before the graph is set there is nothing to navigate; the start destination, set
            // before the app is ready, takes the user there instead.
            if (controller.currentBackStackEntry == null) return@collect
            controller.navigate(route) {
                // Login and chat routes clear the whole back stack, so Back cannot return to
                // earlier screens; launchSingleTop keeps a repeated route from stacking a second
                // copy.
                if (route == Routes.Login || route.startsWith("chat/")) {
                    popUpTo(0)
                }
                launchSingleTop = true
            }
        }
    }
    // Re-runs whenever readiness or the start destination changes, so a later change of start
    // destination navigates again.
    LaunchedEffect(state.isReady, state.startDestination) {
        if (!state.isReady) return@LaunchedEffect
        // The NavHost is composed with the Scaffold's content, during layout; a frame later its
        // graph is set and navigate can find the destination.
        withFrameNanos { }
        val destination = when (state.startDestination) {
            StartDestination.Welcome -> Routes.RoleList
            StartDestination.Login -> Routes.Login
            // Prefers the current session, then the last one; with neither, the role list is used.
            StartDestination.Chat -> (state.currentSession ?: state.lastSession)?.let {
                Routes.chat(it.imageId, it.personalityId, it.personalityName, it.displayName)
            } ?: Routes.RoleList
            // ImageEdit has no route of its own here and leads to Login.
            StartDestination.ImageEdit -> Routes.Login
        }
        controller.navigate(destination) {
            popUpTo(0)
            launchSingleTop = true
        }
    }
    // showSnackbar suspends until the snackbar goes away, so the toast is cleared only then; a new
    // toast value cancels this run and starts another.
    LaunchedEffect(state.toast) {
        val message = state.toast ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message.message)
        model.clearToast()
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(PageBg),
            contentAlignment = Alignment.TopStart
        ) {
            if (!state.isReady) {
                LoadingSurface("正在启动")
            } else {
                AppNavHost(controller, state, model)
            }
            // Only shown once ready, since before that the loading surface already fills the
            // screen.
            if (state.loading && state.isReady) LoadingOverlay()
            if (state.shouldShowAgeConfirm) {
                // Dismissing the dialog logs the user out.
                AgeConfirmDialog(
                    onConfirm = model::confirmAge,
                    onDismiss = model::logout
                )
            }
        }
    }
}

/**
 * Decodes as UTF-8; if decoding throws, for example on a malformed escape such as "%zz", the raw
 * value is returned unchanged.
 */
fun decodeArg(value: String): String =
    runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
