/*
 * Lists four start destinations; ordinals run Login, ImageEdit, Welcome, Chat.
 */
package com.garnovik.aifriend.data.model

enum class StartDestination {
    Login,
    ImageEdit,
    Welcome,
    Chat
}
