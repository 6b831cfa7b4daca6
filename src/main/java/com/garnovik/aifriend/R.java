package com.garnovik.aifriend;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_system_bar = 0x7f05001d;

    public static int black = 0x7f050022;

    public static int ic_launcher_background = 0x7f050042;

    public static int purple_200 = 0x7f050059;

    public static int purple_500 = 0x7f05005a;

    public static int purple_700 = 0x7f05005b;

    public static int teal_200 = 0x7f050068;

    public static int teal_700 = 0x7f050069;

    public static int white = 0x7f05006e;
  }

  public static final class drawable {
    private drawable() {}

    public static int hardware_shop_banner = 0x7f07006d;

    public static int ic_ai_privacy_content = 0x7f07006e;

    public static int ic_ai_privacy_main = 0x7f07006f;

    public static int ic_ai_privacy_recipient = 0x7f070070;

    public static int ic_ai_privacy_retention = 0x7f070071;

    public static int ic_ai_privacy_sensitive = 0x7f070072;

    public static int ic_bound_device_placeholder = 0x7f070073;

    public static int ic_chat_add_friend_placeholder = 0x7f07007a;

    public static int ic_chat_exit_placeholder = 0x7f07007b;

    public static int ic_chat_keyboard = 0x7f07007c;

    public static int ic_chat_memory = 0x7f07007d;

    public static int ic_chat_microphone = 0x7f07007e;

    public static int ic_chat_microphone_listening = 0x7f07007f;

    public static int ic_chat_phone = 0x7f070080;

    public static int ic_chat_send = 0x7f070081;

    public static int ic_chat_settings = 0x7f070082;

    public static int ic_chat_switch_friend = 0x7f070083;

    public static int ic_chat_voice_toggle = 0x7f070084;

    public static int ic_hardware_companion_placeholder = 0x7f070085;

    public static int ic_hardware_scan_placeholder = 0x7f070086;

    public static int ic_launcher_background = 0x7f070087;

    public static int ic_launcher_foreground = 0x7f070088;

    public static int ic_settings_messages_placeholder = 0x7f070089;

    public static int ic_wallet_gold = 0x7f07008a;

    public static int ic_wallet_silver = 0x7f07008b;
  }

  public static final class font {
    private font() {}

    public static int lxgw_wenkai_regular = 0x7f080000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_monochrome = 0x7f0d0002;

    public static int ic_launcher_round = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f0f010e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;
  }
}
