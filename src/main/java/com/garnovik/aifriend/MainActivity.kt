/*
 * Entry activity that, on creation, hands its window to Compose and draws AIFriendApp inside the
 * default MaterialTheme.
 */
package com.garnovik.aifriend

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.garnovik.aifriend.ui.app.AIFriendApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AIFriendApp() } }
    }
}
