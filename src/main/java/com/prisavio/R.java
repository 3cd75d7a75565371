package com.prisavio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent_color = 2131099673;

    public static int background = 2131099678;

    public static int primary_color = 2131100377;
  }

  public static final class drawable {
    private drawable() {}

    public static int channel_background = 2131230849;

    public static int channel_item_background = 2131230850;

    public static int channel_item_bg = 2131230851;

    public static int channel_logo_bg = 2131230852;

    public static int error_channel = 2131230858;

    public static int ic_launcher = 2131230942;

    public static int ic_launcher_background = 2131230943;

    public static int ic_launcher_foreground = 2131230944;

    public static int placeholder_channel = 2131231024;

    public static int premium_badge = 2131231025;

    public static int rounded_background = 2131231026;

    public static int rounded_button_bg = 2131231027;
  }

  public static final class id {
    private id() {}

    public static int back_button = 2131361880;

    public static int categoryTabs = 2131361898;

    public static int category_tabs = 2131361899;

    public static int channelLogo = 2131361908;

    public static int channelName = 2131361909;

    public static int channel_logo = 2131361910;

    public static int channel_name = 2131361911;

    public static int channelsRecyclerView = 2131361912;

    public static int channels_overlay = 2131361913;

    public static int channels_recycler_view = 2131361914;

    public static int error_text_view = 2131361983;

    public static int pip_button = 2131362197;

    public static int player_view = 2131362198;

    public static int premiumBadge = 2131362202;

    public static int progress_bar = 2131362204;

    public static int toolbar = 2131362331;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;

    public static int activity_video_player = 2131558429;

    public static int channel_item_bg_dark = 2131558430;

    public static int channel_item_bg_light = 2131558431;

    public static int channel_logo_bg = 2131558432;

    public static int channel_logo_bg_dark = 2131558433;

    public static int channel_logo_bg_light = 2131558434;

    public static int item_channel = 2131558462;

    public static int item_channel_horizontal = 2131558463;

    public static int item_channel_large = 2131558464;

    public static int item_channel_small = 2131558465;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;

    public static int channel_logo = 2131755044;
  }

  public static final class style {
    private style() {}

    public static int Theme_PrisaVio = 2131821197;

    public static int Theme_PrisaVio_AppBarOverlay = 2131821198;

    public static int Theme_PrisaVio_FullScreen = 2131821199;

    public static int Theme_PrisaVio_NoActionBar = 2131821200;

    public static int Theme_PrisaVio_PopupOverlay = 2131821201;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;
  }
}
