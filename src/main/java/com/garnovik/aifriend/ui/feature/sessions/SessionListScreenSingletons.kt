/*
 * Holds a single composable lambda for the delete-friend icon. Because it is a val in an object,
 * every use gets the same lambda instance.
 */
package com.garnovik.aifriend.ui.feature.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovik.aifriend.ui.component.AssetIcon
import com.garnovik.aifriend.ui.design.WebAssetRefs

private object SessionListScreenSingletons {
    /**
     * The RowScope receiver means it fits only where row content is expected. The icon is fixed at
     * 24 dp.
     */
    val deleteFriendIcon: @Composable RowScope.() -> Unit = {
        AssetIcon(
            assetPath = WebAssetRefs.Icons.DeleteFriend,
            contentDescription = "删除密友",
            modifier = Modifier
                .size(24.dp),
        )
    }
}
