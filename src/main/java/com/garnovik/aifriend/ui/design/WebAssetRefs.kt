package com.garnovik.aifriend.ui.design

object WebAssetRefs {
  const val LoginBackgroundGif: String =
    "file:///android_asset/web_frontend_assets/login-bg.gif"

  const val NormalBackgroundSvg: String =
    "file:///android_asset/web_frontend_assets/normal-bg.svg"

  const val MemoryResetLeavesSvg: String =
    "file:///android_asset/web_frontend_assets/memory-reset-leaves.svg"

  object Icons {
    /**
     * Each icon path is Root followed by /icons/ and a file name. Both are const, so the template
     * is joined at compile time, and Root being declared further down does not matter.
     */
    const val Send: String = "$Root/icons/send.svg"

    const val Keyboard: String = "$Root/icons/keyboard.svg"

    const val Microphone: String = "$Root/icons/microphone.svg"

    const val Phone: String = "$Root/icons/phone.svg"

    const val SwitchFriend: String = "$Root/icons/switch-friend.svg"

    const val DeleteFriend: String = "$Root/icons/delete-friend.svg"

    const val Memory: String = "$Root/icons/memory.svg"

    const val Credit: String = "$Root/icons/credit.svg"

    const val Right: String = "$Root/icons/right.svg"

    const val Eye: String = "$Root/icons/eye.svg"

    const val EyeOff: String = "$Root/icons/eye-off.svg"
  }

  /**
   * Private, but the nested Icons object can still read it.
   */
  private const val Root: String = "file:///android_asset/web_frontend_assets"
}
