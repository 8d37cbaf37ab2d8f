package com.selteto.common;

public final class R {

  private R() {}

  public static final class anim {
    public static final int zhuzi_fade_in = 2130772033;
    public static final int zhuzi_fade_out = 2130772034;

    private anim() {}
  }

  public static final class attr {
    public static final int buttonType = 2130903261;
    public static final int showBack = 2130904083;
    public static final int showClose = 2130904084;
    public static final int titleStyle = 2130904298;
    public static final int titleText = 2130904299;

    private attr() {}
  }

  public static final class color {
    public static final int bamboo_lm_main = 2131034153;

    private color() {}
  }

  public static final class drawable {
    public static final int bamboo_bg_btn_dark = 2131165308;
    public static final int bamboo_bg_btn_dark_lm = 2131165309;
    public static final int bamboo_bg_btn_light = 2131165310;
    public static final int bamboo_bg_btn_light_lm = 2131165311;
    public static final int bamboo_bg_title_lm_clickable = 2131165312;
    public static final int bamboo_bg_white = 2131165313;
    public static final int bamboo_iv_back_white = 2131165325;
    public static final int bamboo_iv_close_gray = 2131165326;
    public static final int bamboo_iv_close_white = 2131165327;
    public static final int bamboo_logo = 2131165328;
    public static final int shape_btn_grey_bg = 2131165770;
    public static final int zhuzi_game_sdk_bg_two = 2131165793;
    public static final int zhuzi_game_sdk_toast_bg = 2131165794;
    public static final int zhuzi_game_sdk_toast_green_bg = 2131165795;
    public static final int zhuzi_sdk_toast_lm_bg2 = 2131165796;
    public static final int zhuzi_sdk_toast_lm_bg3 = 2131165797;

    private drawable() {}
  }

  public static final class id {
    public static final int attention = 2131230818;
    public static final int bamboo_title_back = 2131230878;
    public static final int bamboo_title_close = 2131230879;
    public static final int bamboo_title_lm_back = 2131230880;
    public static final int bamboo_title_lm_close = 2131230881;
    public static final int bamboo_title_lm_line = 2131230882;
    public static final int bamboo_title_lm_tv = 2131230883;
    public static final int bamboo_title_logo = 2131230884;
    public static final int bamboo_title_tv = 2131230885;
    public static final int clickable = 2131231181;
    public static final int general = 2131231347;
    public static final int logo = 2131231513;
    public static final int simple = 2131231708;
    public static final int zhuzi_game_sdk_toast = 2131232073;
    public static final int zhuzi_game_sdk_toast_tv = 2131232076;

    private id() {}
  }

  public static final class layout {
    public static final int bamboo_title_lm_clickable = 2131427380;
    public static final int bamboo_title_lm_simple = 2131427381;
    public static final int bamboo_title_zhuzi_clickable = 2131427382;
    public static final int bamboo_title_zhuzi_logo = 2131427383;
    public static final int bamboo_title_zhuzi_simple = 2131427384;
    public static final int zhuzi_game_sdk_toast_lm = 2131427658;

    private layout() {}
  }

  public static final class string {
    public static final int zhuzisdk_common_crash_toast = 2131755704;

    private string() {}
  }

  public static final class style {
    public static final int bamboo_style_logo = 2131821696;

    private style() {}
  }

  public static final class styleable {
    public static final int[] StyleButton = { 2130903261 };
    public static final int StyleButton_buttonType = 0;
    public static final int[] StyleTitle = { 2130904083, 2130904084, 2130904298, 2130904299 };
    public static final int StyleTitle_showBack = 0;
    public static final int StyleTitle_showClose = 1;
    public static final int StyleTitle_titleStyle = 2;
    public static final int StyleTitle_titleText = 3;

    private styleable() {}
  }

  public static final class xml {
    public static final int selteto_log_filepaths = 2131951621;

    private xml() {}
  }
}
