package com.welnevia;

/**
 * 写入构建后的资源文件
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static final int bamboo_core_sdk_color_main = 0x7f050025;
        public static final int bamboo_core_sdk_btn_clickable = 0x7f050022;
        public static final int bamboo_core_sdk_btn_disable = 0x7f050023;
        public static final int bamboo_core_sdk_btn_unclickable = 0x7f050024;
        public static final int bamboo_core_sdk_lm_cover_color = 0x7f050026;
        public static final int bamboo_core_sdk_lm_main = 0x7f050027;
        public static final int bamboo_text_color_f3efe4 = 0x7f05002a;
        public static final int bamboo_green_text_lm = 0x7f050028;
        public static final int bamboo_web_title_textColor = 0x7f05002b;
        public static final int color_red = 0x7f050077;

        private color() {
        }
    }

    public static final class dimen {
        public static final int bamboo_web_button_margin_topBottom = 0x7f06030c;
        public static final int bamboo_web_title_margin_topBottom = 0x7f06030d;
        public static final int bamboo_web_title_textSize = 0x7f06030e;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int app_notify_small_icon = 0x7f070077;
        public static final int bamboo_notify_small_icon = 0x7f070093;
        public static final int app_update_arrows = 0x7f070078;
        public static final int bamboo_core_iv_back = 0x7f070082;
        public static final int bamboo_core_sdk_btn_gradient_bg = 0x7f070083;
        public static final int bamboo_core_sdk_btn_gradient_bg_disable = 0x7f070084;
        public static final int bamboo_core_sdk_btn_shape = 0x7f070085;
        public static final int bamboo_core_sdk_close = 0x7f070086;
        public static final int bamboo_core_sdk_phone_et_bg = 0x7f070087;
        public static final int bamboo_core_sdk_toast_bg = 0x7f070088;
        public static final int bamboo_core_sdk_toast_success = 0x7f070089;
        public static final int bamboo_core_sdk_wrong = 0x7f07008a;
        public static final int bamboo_core_select = 0x7f07008b;
        public static final int bamboo_core_update_describe = 0x7f07008c;
        public static final int bamboo_update_icon = 0x7f070094;
        public static final int iv_arrow_grey = 0x7f0701f5;
        public static final int progress_bg = 0x7f070244;
        public static final int zhuzi_game_sdk_bg_two = 0x7f070261;

        private drawable() {
        }
    }

    public static final class id {
        public static final int app_download_btn = 0x7f080052;
        public static final int app_download_progress = 0x7f080053;
        public static final int app_download_progress_tv = 0x7f080054;
        public static final int app_download_stated = 0x7f080055;
        public static final int app_download_title = 0x7f080056;
        public static final int app_download_total_size = 0x7f080057;
        public static final int app_update_btn = 0x7f080058;
        public static final int app_update_current_version = 0x7f080059;
        public static final int app_update_current_version_tv = 0x7f08005a;
        public static final int app_update_new_version = 0x7f08005b;
        public static final int app_update_new_version_tv = 0x7f08005c;
        public static final int app_update_pack_size = 0x7f08005d;
        public static final int app_update_size_tv = 0x7f08005e;
        public static final int bamboo_core_agreement_list = 0x7f080078;
        public static final int bamboo_core_delete_back = 0x7f080079;
        public static final int bamboo_core_delete_back_iv = 0x7f08007a;
        public static final int bamboo_core_delete_bottom = 0x7f08007b;
        public static final int bamboo_core_delete_cancel = 0x7f08007c;
        public static final int bamboo_core_delete_confirm = 0x7f08007d;
        public static final int bamboo_core_delete_webview = 0x7f08007e;
        public static final int bamboo_core_dialog_cancel = 0x7f08007f;
        public static final int bamboo_core_dialog_confirm = 0x7f080080;
        public static final int bamboo_core_dialog_content = 0x7f080081;
        public static final int bamboo_core_dialog_content_ll = 0x7f080082;
        public static final int bamboo_core_dialog_double_ll = 0x7f080083;
        public static final int bamboo_core_dialog_root = 0x7f080084;
        public static final int bamboo_core_dialog_single = 0x7f080085;
        public static final int bamboo_core_dialog_single_content = 0x7f080086;
        public static final int bamboo_core_dialog_tips = 0x7f080087;
        public static final int bamboo_core_dialog_title = 0x7f080088;
        public static final int bamboo_core_pb = 0x7f080089;
        public static final int bamboo_core_sdk_agreement5 = 0x7f08008a;
        public static final int bamboo_core_sdk_agreement_accept = 0x7f08008b;
        public static final int bamboo_core_sdk_agreement_base = 0x7f08008c;
        public static final int bamboo_core_sdk_agreement_delete = 0x7f08008f;
        public static final int bamboo_core_sdk_agreement_deny = 0x7f080090;
        public static final int bamboo_core_sdk_agreement_list_quit = 0x7f080091;
        public static final int bamboo_core_sdk_anti_confirm = 0x7f080092;
        public static final int bamboo_core_sdk_anti_switch_account = 0x7f080093;
        public static final int bamboo_core_splash_base = 0x7f080094;
        public static final int bamboo_core_splash_iv = 0x7f080095;
        public static final int bamboo_core_splash_vv = 0x7f080096;
        public static final int bamboo_update_describe = 0x7f0800a6;
        public static final int bamboo_update_describe_sv = 0x7f0800a7;
        public static final int bamboo_update_icon = 0x7f0800a8;
        public static final int bamboo_update_title = 0x7f0800a9;
        public static final int game_sdk_agreement_root = 0x7f08025e;
        public static final int game_sdk_agreement_tip = 0x7f08025f;
        public static final int game_sdk_agreement_title = 0x7f080260;
        public static final int game_sdk_agreement_tv_privacy_agreement = 0x7f080261;
        public static final int game_sdk_agreement_tv_sdk = 0x7f080262;
        public static final int game_sdk_agreement_tv_user_agreement = 0x7f080263;
        public static final int game_sdk_referrer_cancel = 0x7f08026b;
        public static final int game_sdk_referrer_cancel2 = 0x7f08026c;
        public static final int game_sdk_referrer_confirm = 0x7f08026d;
        public static final int game_sdk_referrer_confirm2 = 0x7f08026e;
        public static final int game_sdk_referrer_et = 0x7f08026f;
        public static final int game_sdk_web_title = 0x7f080270;
        public static final int game_sdk_webview_back = 0x7f080271;
        public static final int game_sdk_webview_back_iv = 0x7f080272;
        public static final int webview = 0x7f080533;
        public static final int zhuzi_bamboo_sdk_progress_bar = 0x7f080545;
        public static final int zhuzi_game_sdk_bind_status = 0x7f080546;
        public static final int zhuzi_game_sdk_referrer_hint_ll = 0x7f080547;
        public static final int zhuzi_game_sdk_referrer_input_ll = 0x7f080548;
        public static final int zhuzi_game_sdk_toast = 0x7f080549;
        public static final int zhuzi_game_sdk_toast_close = 0x7f08054a;
        public static final int zhuzi_game_sdk_toast_iv = 0x7f08054b;
        public static final int zhuzi_game_sdk_toast_tv = 0x7f08054c;

        private id() {
        }
    }

    public static final class layout {
        public static final int bamboo_core_sdk_base_window = 0x7f0b0028;
        public static final int bamboo_core_sdk_reminder = 0x7f0b002b;
        public static final int bamboo_core_sdk_toast = 0x7f0b002c;
        public static final int bamboo_core_agreement_list = 0x7f0b001e;
        public static final int bamboo_core_app_download = 0x7f0b001f;
        public static final int bamboo_core_app_update = 0x7f0b0020;
        public static final int bamboo_core_app_update_simple = 0x7f0b0021;
        public static final int bamboo_core_delete_account = 0x7f0b0022;
        public static final int bamboo_core_dialog = 0x7f0b0023;
        public static final int bamboo_core_sdk_agreement = 0x7f0b0024;
        public static final int bamboo_core_sdk_agreement_lm = 0x7f0b0025;
        public static final int bamboo_core_sdk_anti_addiction = 0x7f0b0026;
        public static final int bamboo_core_sdk_base_fragment = 0x7f0b0027;
        public static final int bamboo_core_sdk_loading = 0x7f0b0029;
        public static final int bamboo_core_sdk_referrer_input = 0x7f0b002a;
        public static final int bamboo_core_sdk_webview_layout = 0x7f0b002d;
        public static final int bamboo_core_sdk_webview_layout_lm = 0x7f0b002e;
        public static final int bamboo_core_splash = 0x7f0b002f;

        private layout() {
        }
    }

    public static final class string {
        public static final int bamboo_core_sdk_agreement4 = 0x7f100028;
        public static final int bamboo_core_sdk_agreement5 = 0x7f100029;
        public static final int bamboo_core_sdk_accept = 0x7f100024;
        public static final int bamboo_core_sdk_agreement_cancellation_2 = 0x7f10002b;
        public static final int bamboo_core_sdk_agreement_cancellation_1 = 0x7f10002a;
        public static final int bamboo_core_sdk_agreement_cancellation_3 = 0x7f10002c;
        public static final int bamboo_core_sdk_agreement_cancellation_4 = 0x7f10002d;
        public static final int bamboo_core_sdk_agreement_cancellation_5 = 0x7f10002e;
        public static final int bamboo_core_sdk_agreement_cancellation_6 = 0x7f10002f;
        public static final int bamboo_core_sdk_cancellation_2 = 0x7f10003e;
        public static final int bamboo_core_sdk_agreement_cancellation_7 = 0x7f100030;
        public static final int bamboo_core_sdk_agreement_lm_2 = 0x7f100034;
        public static final int bamboo_core_sdk_agreement_cancellation_title = 0x7f100031;
        public static final int bamboo_core_sdk_agreement_lm_3 = 0x7f100035;
        public static final int bamboo_core_sdk_agreement_lm_4 = 0x7f100036;
        public static final int bamboo_core_sdk_agreement_deny_hint = 0x7f100032;
        public static final int bamboo_core_sdk_agreement_lm_5 = 0x7f100037;
        public static final int bamboo_core_sdk_agreement_title = 0x7f100038;
        public static final int bamboo_core_sdk_anti_addiction_hint = 0x7f100039;
        public static final int bamboo_core_sdk_agreement_lm_1 = 0x7f100033;
        public static final int bamboo_core_sdk_cancel = 0x7f10003d;
        public static final int bamboo_core_sdk_app_init_missing = 0x7f10003b;
        public static final int bamboo_core_sdk_close = 0x7f10003f;
        public static final int bamboo_core_sdk_delete_hint = 0x7f100043;
        public static final int bamboo_core_sdk_delete_account_count_down = 0x7f100042;
        public static final int bamboo_core_sdk_anti_title = 0x7f10003a;
        public static final int bamboo_core_sdk_delete_account = 0x7f100041;
        public static final int bamboo_core_sdk_game_comment_btn = 0x7f100044;
        public static final int bamboo_core_sdk_game_comment_msg = 0x7f100045;
        public static final int bamboo_core_sdk_bind_inherit_success = 0x7f10003c;
        public static final int bamboo_core_sdk_confirm = 0x7f100040;
        public static final int bamboo_core_sdk_game_comment_title = 0x7f100046;
        public static final int bamboo_core_sdk_install = 0x7f100048;
        public static final int bamboo_core_sdk_net_error = 0x7f100049;
        public static final int bamboo_core_sdk_init_log = 0x7f100047;
        public static final int bamboo_core_delete_account_confirm = 0x7f100023;
        public static final int bamboo_core_sdk_play_store_update_hint = 0x7f10004b;
        public static final int bamboo_core_sdk_privacy_agreement = 0x7f10004c;
        public static final int bamboo_core_sdk_prop_build_over = 0x7f10004d;
        public static final int bamboo_core_sdk_play_store_update = 0x7f10004a;
        public static final int bamboo_core_sdk_referrer_code = 0x7f10004e;
        public static final int bamboo_core_sdk_referrer_empty = 0x7f10004f;
        public static final int bamboo_core_sdk_reject = 0x7f100053;
        public static final int bamboo_core_sdk_switch_account = 0x7f100056;
        public static final int bamboo_core_sdk_referrer_hint1 = 0x7f100050;
        public static final int bamboo_core_sdk_user_agreement_cancellation = 0x7f100059;
        public static final int bamboo_core_sdk_referrer_hint2 = 0x7f100051;
        public static final int bamboo_core_sdk_referrer_input_et_hint = 0x7f100052;
        public static final int zhuzi_game_sdk_net_not_conn = 0x7f1002a9;
        public static final int bamboo_core_sdk_ssl_ertificate_error = 0x7f100055;
        public static final int bamboo_core_sdk_test_mode = 0x7f100057;
        public static final int bamboo_core_sdk_user_empty = 0x7f10005a;
        public static final int bamboo_core_sdk_user_agreement = 0x7f100058;
        public static final int bamboo_core_sdk_agreement1 = 0x7f100025;
        public static final int bamboo_core_sdk_agreement2 = 0x7f100026;
        public static final int bamboo_core_sdk_agreement3 = 0x7f100027;

        private string() {
        }
    }

    public static final class style {
        public static final int UnityThemeSelector = 0x7f1102fa;
        public static final int bamboo_core_sdk_style_et_full = 0x7f11047e;
        public static final int bamboo_core_sdk_style_et_minor = 0x7f11047f;
        public static final int bamboo_core_sdk_style_btn_minor = 0x7f11047c;
        public static final int bamboo_core_sdk_style_btn_primary = 0x7f11047d;
        public static final int Bamboo_core_Dialog = 0x7f110011;

        private style() {
        }
    }

    public static final class xml {
        public static final int filepaths = 0x7f130001;

        private xml() {
        }
    }
}
