/*
 * Draws one cell of the chat-session list: a rounded card showing the avatar image, or the name's
 * first character when there is no avatar, with the display name under it on one line. The list
 * calls invoke with an index, and the element at that index is treated as a ChatSessionListItem. A
 * tap anywhere on the cell is wrapped with the item in OpenSessionAction around onOpen. The cell
 * whose session id equals currentSessionId gets a gradient overlay and a dot. When editing is
 * true, a delete icon wrapped with DeleteSessionAction around onDelete sits in the card's top-end
 * corner.
 */
package com.garnovik.aifriend.ui.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garnovik.aifriend.data.model.ChatSessionListItem
import com.garnovik.aifriend.ui.component.AssetIcon
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.WebAssetRefs
import com.garnovik.aifriend.ui.media.mediaUrl

/** 列表 [items] 内容 lambda，供 [androidx.compose.foundation.lazy.LazyListScope.items] 显式包装。 */
internal class ChatSessionItemContent(
    private val items: List<Any?>,
    private val currentSessionId: Long?,
    private val onOpen: (ChatSessionListItem) -> Unit,
    private val cardWidth: Float,
    private val cardHeight: Float,
    private val editing: Boolean,
    private val onDelete: (ChatSessionListItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if this element is not a ChatSessionListItem, so items must hold only
        // those at every index the list passes in.
        val item = items[i] as ChatSessionListItem
        val sessionId = item.session.sessionId
        // The null check keeps a missing current id from matching any cell; with currentSessionId
        // null, selected is false for every row.
        val selected = currentSessionId != null && sessionId == currentSessionId
        // A missing image or avatar URL becomes an empty string, which the blank test below routes
        // to the letter fallback.
        val avatarUrl = item.profile.image?.avatarUrl.orEmpty()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = OpenSessionAction(onOpen, item))
                .padding(vertical = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .width(cardWidth.dp)
                    .height(cardHeight.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.78f)),
                contentAlignment = Alignment.Center,
            ) {
                // Empty or whitespace-only URLs fall back to the initial; otherwise the path is
                // resolved through mediaUrl and cropped to fill the card.
                if (avatarUrl.isNotBlank()) {
                    AsyncImage(
                        model = mediaUrl(avatarUrl),
                        contentDescription = item.profile.displayName,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // take(1) yields an empty string for an empty name, so the card is then left
                    // blank.
                    Text(
                        item.profile.displayName.take(1),
                        color = Color(0xFF9A6873),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // These boxes come after the image in the Box, so they are drawn on top of it.
                if (selected) {
                    // The four colors are spaced evenly at 0, 1/3, 2/3 and 1 of the height, so the
                    // top third stays clear and the pink tint builds toward the bottom edge.
                    Box(
                        Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.Transparent,
                                        Color(0x5CF4C5CF),
                                        Color(0xBDE8A6B5),
                                    ),
                                ),
                            ),
                    )
                    // Padding is applied before size, so the 9 dp dot sits 8 dp from the left and
                    // 11 dp from the top, with the inset outside it.
                    Box(
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 8.dp, top = 11.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(PinkDeep),
                    )
                }
                if (editing) {
                    // As the innermost clickable, this 24 dp area takes taps on the icon, so those
                    // taps delete instead of opening the session.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(24.dp)
                            .clickable(onClick = DeleteSessionAction(onDelete, item)),
                        contentAlignment = Alignment.Center,
                    ) {
                        AssetIcon(
                            WebAssetRefs.Icons.DeleteFriend,
                            "删除密友",
                            Modifier.size(24.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The name is 4 dp wider than the card; for a 60 dp card it gets 64 dp, 2 dp past each
            // side, before the ellipsis cuts it.
            Text(
                item.profile.displayName,
                modifier = Modifier.width(cardWidth.dp + 4.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
