/*
 * Shows the user's chat sessions as a scrollable list inside a titled page card, and passes open
 * and delete taps back to the caller. SessionListScreen holds one piece of UI state, the session
 * waiting for deletion. A row's delete button sets it, which brings up a confirmation dialog, and
 * only confirming passes that session's id to onDelete. SessionItem draws one row with an avatar,
 * a name and a personality name, and keeps no state of its own.
 */
package com.garnovik.aifriend.ui.feature.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.ui.component.AppPageCard
import com.garnovik.aifriend.ui.component.CardBlock
import com.garnovik.aifriend.ui.component.ConfirmDialog
import com.garnovik.aifriend.ui.component.EmptyOrLoading
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted
import com.garnovik.aifriend.ui.media.mediaUrl

@Composable
fun SessionListScreen(
    sessions: List<ChatSessionListItem>,
    onBack: () -> Unit,
    onOpen: (ChatSessionListItem) -> Unit,
    onDelete: (Long) -> Unit,
) {
    // Session waiting for the user to confirm its deletion
    var pendingDelete by remember { mutableStateOf<ChatSessionListItem?>(null) }
    AppPageCard(title = "聊天历史", onBack = onBack) {
        if (sessions.isEmpty()) {
            EmptyOrLoading(false, "", "还没有聊天记录")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by sessionId ties each row's composition to its session rather than
                // its position, so removing or reordering sessions doesn't hand one row's state to
                // another.
                items(sessions, key = { it.session.sessionId }) { item ->
                    SessionItem(item, { onOpen(item) }, { pendingDelete = item })
                }
            }
        }
    }
    // The dialog sits outside AppPageCard and shows whenever pendingDelete is set. Dismissing it
    // clears the state without calling onDelete. Confirming clears the state before calling
    // onDelete, so the dialog closes in the same step.
    pendingDelete?.let { item ->
        ConfirmDialog(
            title = "温馨提醒",
            message = "确认清除(${item.profile.displayName})密友记忆吗？",
            confirmText = "确认",
            cancelText = "取消退出",
            onDismiss = { pendingDelete = null },
            onConfirm = {
                pendingDelete = null
                onDelete(item.session.sessionId)
            },
        )
    }
}

@Composable
fun SessionItem(
    item: ChatSessionListItem,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    CardBlock(Modifier.clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // avatarUrl may be null and is handed to mediaUrl as is. The PinkDeep background fills
            // the 48dp circle wherever no image is drawn over it.
            AsyncImage(
                model = mediaUrl(item.profile.image?.avatarUrl),
                contentDescription = item.profile.displayName,
                modifier = Modifier.size(48.dp).clip(CircleShape).background(PinkDeep),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left over, which keeps the delete button
            // pinned to the row's end.
            Column(Modifier.weight(1f)) {
                Text(item.profile.displayName, color = TextMain, fontWeight = FontWeight.SemiBold)
                // A missing personality gives an empty string, so the second line stays in place
                // but blank. A long name is cut to one line with an ellipsis.
                Text(item.profile.personality?.name.orEmpty(), color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // This only reports the tap. The confirmation step lives in SessionListScreen.
            TextButton(onClick = onDelete) {
                Text("删除", color = TextMain)
            }
        }
    }
}
