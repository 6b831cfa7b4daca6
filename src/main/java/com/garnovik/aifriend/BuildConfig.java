package com.garnovik.aifriend;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.companion";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 161;
  public static final String VERSION_NAME = "1.6.1";
  public static final float BGM_VOLUME_NORMAL = 0.08f;
  public static final float BGM_VOLUME_DUCKED = 0.02f;
  public static final int BGM_FADE_DURATION_MS = 500;
  public static final float TTS_VOLUME = 1.0f;
  // The one server setting: the JVM property aifriend.api.base.url points runs and tests at a server on this machine.
  public static final String API_BASE_URL = System.getProperty("aifriend.api.base.url", "https://api.companion.example");
  public static final String PRIVACY_POLICY_URL = "/legal/privacy-policy";
  public static final String USER_AGREEMENT_URL = "/legal/user-agreement";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String WECHAT_MINI_PROGRAM_ID = "YOUR_WECHAT_MINI_PROGRAM_ID";
  public static final String WECHAT_MINI_PROGRAM_PATH = "";
  public static final int WECHAT_MINI_PROGRAM_TYPE = 0;
  public static final int AUTO_CONTINUE_DELAY_SECONDS = 3;
  public static final String AUTO_CONTINUE_TEXT = "继续";
}
