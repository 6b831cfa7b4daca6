/*
 * Builds the settings area's Compose screens: the main settings list with an inline password form,
 * the ticket history with an image preview, the feedback and report forms, and the download page.
 * Each screen keeps only local input state in remember and reads everything else from
 * AIFriendUiState. Every result leaves through a callback, either SettingsActions or a lambda
 * parameter, so navigation and network work stay with the caller. The feedback and report screens
 * share ImagePicker, which changes a snapshot list that the screen owns. The download page runs
 * the ColumnScope lambdas of ComposableSingletonsSettingsScreens inside its own Column, and those
 * lambdas call SettingsSection and PlatformButton from here.
 */
package com.garnovik.aifriend.ui.feature.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garnovik.aifriend.R
import com.garnovik.aifriend.data.model.FeedbackTicketItem
import com.garnovik.aifriend.ui.component.AppPageCard
import com.garnovik.aifriend.ui.component.AppTextField
import com.garnovik.aifriend.ui.component.CardBlock
import com.garnovik.aifriend.ui.component.ConfirmDialog
import com.garnovik.aifriend.ui.component.EmptyOrLoading
import com.garnovik.aifriend.ui.component.PrimaryPillButton
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted
import com.garnovik.aifriend.ui.state.AIFriendUiState

/** Where settings leads; each is a navigation or a prepared ViewModel callback. */
class SettingsActions(
    val onBack: () -> Unit,
    val onOpen: (String) -> Unit,
    val onResetChat: () -> Unit,
    val onChangePassword: (String?, String, String) -> Unit,
    val onDeleteAccount: () -> Unit,
    val onLogout: () -> Unit,
)

/**
 * Shows the user card, an optional inline password form, the option list and a delete
 * confirmation. Two options only set local flags, while the others navigate through onOpen or call
 * an action directly.
 */
@Composable
fun SettingsScreen(state: AIFriendUiState, actions: SettingsActions) {
    /**
     * Both flags are remembered, so they survive recomposition but reset once the screen leaves
     * composition.
     */
    var changingPassword by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    /**
     * listOfNotNull drops the BLE debug entry when takeIf yields null. With the flag off the list
     * has 12 entries instead of 13, and every index after 聊天历史's neighbours shifts by one.
     */
    val options = listOfNotNull(
        SettingsOptionItem("留言记录") { actions.onOpen("messages") },
        SettingsOptionItem("用户反馈") { actions.onOpen("user-feedback") },
        SettingsOptionItem("举报") { actions.onOpen("report") },
        SettingsOptionItem("聊天历史") { actions.onOpen("session-list") },
        SettingsOptionItem("我的硬件设备") { actions.onOpen("hardware-devices") },
        SettingsOptionItem("下载 APP") { actions.onOpen("download") },
        SettingsOptionItem("用户协议") { actions.onOpen("policy/user-agreement") },
        SettingsOptionItem("隐私政策") { actions.onOpen("policy/privacy-policy") },
        SettingsOptionItem("BLE 调试") { actions.onOpen("ble-test-device-select") }.takeIf { state.featureFlags.dingfuBleTest },
        SettingsOptionItem("清除当前聊天记忆", actions.onResetChat),
        SettingsOptionItem("修改密码") { changingPassword = true },
        SettingsOptionItem("注销账号") { confirmDelete = true },
        SettingsOptionItem("退出登录", actions.onLogout),
    )
    AppPageCard(title = "设置", onBack = actions.onBack) {
        CardBlock {
            // Falls back from nickname to phone number to an empty string, so a null user shows an
            // empty name line.
            Text(state.user?.nickname ?: state.user?.phoneNumber.orEmpty(), color = TextMain, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_wallet_gold), "金币", Modifier.size(22.dp))
                // The trailing spaces are the only gap between the gold and silver balances.
                Text(" 金币 ${state.wallet.goldBalance}    ", color = TextMain)
                Image(painterResource(R.drawable.ic_wallet_silver), "银币", Modifier.size(22.dp))
                Text(" 银币 ${state.wallet.silverBalance}", color = TextMain)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The form appears inline above the list, not as a dialog. Submitting closes it before the
        // callback runs, so its remembered fields leave composition and reopening starts empty.
        if (changingPassword) {
            ChangePasswordForm(state.user?.hasPassword == true, onDismiss = { changingPassword = false }) { old, new, confirm ->
                changingPassword = false
                actions.onChangePassword(old, new, confirm)
            }
        }
        LazyColumn {
            // The key lambda casts each element to SettingsOptionItem and reads its title. The
            // content type comes from DefaultItemContentType, which returns null for every item.
            items(options.size, ItemKeyAt({ (it as SettingsOptionItem).title }, options), ItemContentTypeAt(DefaultItemContentType, options)) { index ->
                val option = options[index]
                Row(Modifier.fillMaxWidth().clickable(onClick = option.onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the entry titled exactly 留言记录 gets the icon, so renaming that title in
                    // options also drops the icon.
                    if (option.title == "留言记录") {
                        Image(painterResource(R.drawable.ic_settings_messages_placeholder), null, Modifier.size(22.dp))
                        Spacer(Modifier.size(8.dp))
                    }
                    Text(option.title, Modifier.weight(1f), color = TextMain)
                    Text("›", color = TextMuted)
                }
            }
        }
    }
    /**
     * Placed outside AppPageCard so the dialog covers the whole page. Confirming clears the flag
     * first and then requests deletion.
     */
    if (confirmDelete) {
        ConfirmDialog(
            title = "注销账号",
            message = "注销后账号和聊天记录都将被删除，且无法恢复。确认注销吗？",
            confirmText = "确认注销",
            cancelText = "取消",
            onDismiss = { confirmDelete = false },
            onConfirm = {
                confirmDelete = false
                actions.onDeleteAccount()
            },
        )
    }
}

/** The old password is asked for only when the account has one. */
@Composable
private fun ChangePasswordForm(hasPassword: Boolean, onDismiss: () -> Unit, onSubmit: (String?, String, String) -> Unit) {
    // The three fields start empty each time the form enters composition.
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    CardBlock {
        Text("修改密码", color = TextMain, fontWeight = FontWeight.Bold)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Without an existing password the old-password field is not shown at all.
            if (hasPassword) AppTextField(old, { old = it }, "请输入原密码", Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
            AppTextField(new, { new = it }, "请输入新密码", Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
            AppTextField(confirm, { confirm = it }, "请再次输入新密码", Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("取消", color = TextMuted) }
            // The three strings are passed on unchecked, so any validation is up to onSubmit. old
            // becomes null when hasPassword is false: with hasPassword=false and old="" the call
            // is onSubmit(null, new, confirm).
            TextButton(onClick = { onSubmit(old.takeIf { hasPassword }, new, confirm) }) { Text("确认修改", color = PinkDeep) }
        }
    }
}

/** The feedback and report tickets, filtered by type, with the image preview. */
@Composable
fun MessagesScreen(state: AIFriendUiState, onLoadAll: suspend () -> Unit, onFilter: (String) -> Unit, onBack: () -> Unit) {
    // The Unit key loads once per entry into composition, not on recomposition. Filter changes go
    // through onFilter instead.
    LaunchedEffect(Unit) { onLoadAll() }
    // Holds the URL being previewed; a non-null value is what shows the dialog below.
    val previewImageUrl = remember { mutableStateOf<String?>(null) }
    AppPageCard(title = "留言记录", onBack = onBack) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("all" to "全部", "feedback" to "反馈", "report" to "举报").forEach { (type, label) ->
                FilterChip(selected = state.feedbackMessageType == type, onClick = { onFilter(type) }, label = { Text(label) })
            }
        }
        val tickets = state.feedbackTickets
        // An empty list shows loading text while feedbackLoading is true and 暂无留言 otherwise, so a
        // finished empty result shows the empty message.
        if (tickets.isEmpty()) {
            EmptyOrLoading(state.feedbackLoading, "正在加载留言...", "暂无留言")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The key lambda casts each element to FeedbackTicketItem and reads ticketId.
                items(tickets.size, ItemKeyAt({ (it as FeedbackTicketItem).ticketId }, tickets), ItemContentTypeAt(DefaultItemContentType, tickets)) { index ->
                    TicketItemContent(tickets, previewImageUrl).invoke(this, index)
                }
            }
        }
    }
    // Tapping outside the dialog and the close button both clear the URL, which removes the
    // dialog.
    previewImageUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { previewImageUrl.value = null },
            text = { AsyncImage(url, "图片预览", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) },
            confirmButton = { TextButton(onClick = { previewImageUrl.value = null }) { Text("关闭", color = PinkDeep) } },
        )
    }
}

@Composable
fun MessageTicketCard(ticket: FeedbackTicketItem, onPreviewImage: (String) -> Unit) {
    CardBlock {
        Row {
            // Any type other than "report", including an unknown one, is labelled 反馈.
            Text(if (ticket.type == "report") "举报" else "反馈", color = PinkDeep, fontWeight = FontWeight.Bold)
            Text("  ${ticket.ticketNo}", Modifier.weight(1f), color = TextMuted)
            // Only "pending" is translated; any other status string is shown as received.
            Text(if (ticket.status == "pending") "处理中" else ticket.status, color = TextMuted)
        }
        // Reasons are joined with 、; for example ["a", "b"] becomes 原因：a、b.
        if (ticket.reportReasons.isNotEmpty()) Text("原因：" + ticket.reportReasons.joinToString("、"), color = TextMain)
        ticket.content?.let { Text(it, color = TextMain) }
        if (ticket.attachments.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each thumbnail passes its own URL to onPreviewImage when tapped.
                ticket.attachments.forEach { attachment ->
                    AsyncImage(
                        attachment.url,
                        "留言图片",
                        Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).clickable { onPreviewImage(attachment.url) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        ticket.replies.forEach { reply -> Text("客服回复：${reply.content}", color = TextMuted) }
        // createdAt is shown exactly as received, with no formatting here.
        Text(ticket.createdAt, color = TextMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/** The user's feedback: what went wrong and up to four pictures. */
@Composable
fun UserFeedbackScreen(state: AIFriendUiState, onSubmit: (String, List<Uri>) -> Unit, onBack: () -> Unit) {
    var content by remember { mutableStateOf("") }
    // A snapshot list, so additions and removals made by ImagePicker trigger recomposition.
    val images = remember { mutableStateListOf<Uri>() }
    AppPageCard(title = "用户反馈", onBack = onBack) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth().height(160.dp), placeholder = { Text("请描述你遇到的问题") })
            ImagePicker(images)
            // The button is disabled while feedbackSubmitting is true, which blocks repeat taps
            // during a submission. The typed text and images are not cleared here after
            // submitting.
            PrimaryPillButton(if (state.feedbackSubmitting) "正在提交..." else "提交反馈", Modifier.fillMaxWidth(), enabled = !state.feedbackSubmitting) {
                // toList copies the snapshot list, so later picker edits do not change what was
                // handed over.
                onSubmit(content, images.toList())
            }
        }
    }
}

/** A report: one or more reasons, an optional description and up to four pictures. */
@Composable
fun ReportScreen(state: AIFriendUiState, onSubmit: (Set<String>, String, List<Uri>) -> Unit, onBack: () -> Unit) {
    var content by remember { mutableStateOf("") }
    // The set is immutable; each toggle assigns a new set, and that assignment is what triggers
    // recomposition.
    var reasons by remember { mutableStateOf(emptySet<String>()) }
    val images = remember { mutableStateListOf<Uri>() }
    AppPageCard(title = "举报", onBack = onBack) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("举报原因（可多选）", color = TextMain, fontWeight = FontWeight.Bold)
            // chunked(3) splits the six reasons into two rows of three chips.
            listOf("色情低俗", "政治敏感", "暴力血腥", "违法违规", "侵犯隐私", "其他").chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { reason ->
                        FilterChip(
                            selected = reason in reasons,
                            onClick = { reasons = if (reason in reasons) reasons - reason else reasons + reason },
                            label = { Text(reason) },
                        )
                    }
                }
            }
            OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth().height(120.dp), placeholder = { Text("补充说明（选填）") })
            ImagePicker(images)
            PrimaryPillButton(if (state.feedbackSubmitting) "正在提交..." else "提交举报", Modifier.fillMaxWidth(), enabled = !state.feedbackSubmitting) {
                // reasons may be empty and content may be blank; both are passed through as they
                // are.
                onSubmit(reasons, content, images.toList())
            }
        }
    }
}

/** Up to four pictures from the gallery, each removable by a tap. */
@Composable
private fun ImagePicker(images: MutableList<Uri>) {
    // The cap is applied when the result arrives: with 3 images already chosen and 5 picked,
    // take(1) adds only the first. A URI picked twice is added twice, and each tap removes one
    // occurrence.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { picked ->
        images += picked.take(4 - images.size)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        images.forEach { uri ->
            AsyncImage(uri, "已选图片", Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).clickable { images.remove(uri) }, contentScale = ContentScale.Crop)
        }
        // The add button disappears at four images and returns after any removal.
        if (images.size < 4) {
            Text(
                "+ 添加图片",
                Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White).clickable { picker.launch("image/*") }.padding(14.dp),
                color = TextMuted,
            )
        }
    }
}

@Composable
fun DownloadScreen(onBack: () -> Unit) {
    AppPageCard(title = "下载 APP", onBack = onBack) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Runs appPageContent with this Column's ColumnScope as its receiver, which its align
            // and column layout depend on.
            ComposableSingletonsSettingsScreens.appPageContent(this)
        }
    }
}

/**
 * Puts a bold title and an 8 dp gap above the given content, all inside one CardBlock.
 */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    CardBlock {
        Text(title, color = TextMain, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

@Composable
fun ColumnScope.PlatformButton(label: String, subtitle: String, color: Color) {
    // Modifier order matters: the first 4 dp padding sits outside the clip and background, so the
    // gap between buttons stays transparent. The later 12 dp padding sits inside the background,
    // which is the badge colour at 18 percent alpha.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.18f)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge uses the full colour with white bold text, while the row behind it uses the
        // faded tint.
        Text(label, Modifier.clip(RoundedCornerShape(8.dp)).background(color).padding(horizontal = 10.dp, vertical = 4.dp), color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(12.dp))
        Text(subtitle, color = TextMain)
    }
}
