package com.selteto.ui;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int zf_bottomLeftRadius = 0x7f030537;
        public static final int zf_bottomRightRadius = 0x7f030538;
        public static final int zf_cornerRadius = 0x7f030539;
        public static final int zf_topLeftRadius = 0x7f03053a;
        public static final int zf_topRightRadius = 0x7f03053b;
        public static final int zl_bottomLeftRadius = 0x7f03053c;
        public static final int zl_bottomRightRadius = 0x7f03053d;
        public static final int zl_cornerRadius = 0x7f03053e;
        public static final int zl_topLeftRadius = 0x7f03053f;
        public static final int zl_topRightRadius = 0x7f030540;

        private attr() {
        }
    }

    public static final class color {
        public static final int bamboo_core_sdk_color_main = 0x7f050025;
        public static final int bamboo_text_color_f3efe4 = 0x7f05002a;
        public static final int c_black_000000 = 0x7f05005e;
        public static final int c_black_2c2c2f_pct10 = 0x7f05005f;
        public static final int c_black_2c2c2f_pct30 = 0x7f050060;
        public static final int c_black_2e3436 = 0x7f050061;
        public static final int c_black_rate10 = 0x7f050062;
        public static final int c_black_rate20 = 0x7f050063;
        public static final int c_black_rate30 = 0x7f050064;
        public static final int c_black_rate60 = 0x7f050065;
        public static final int c_black_rate70 = 0x7f050066;
        public static final int c_brown_be8346 = 0x7f050067;
        public static final int c_brown_d28c56 = 0x7f050068;
        public static final int c_gray_646e70 = 0x7f050069;
        public static final int c_gray_999999 = 0x7f05006a;
        public static final int c_gray_f3f3f3 = 0x7f05006b;
        public static final int c_green_3a784e = 0x7f05006c;
        public static final int c_green_d1f69c = 0x7f05006d;
        public static final int color_black_000000 = 0x7f050074;
        public static final int color_white_ffffff = 0x7f050078;
        public static final int zhuzi_game_sdk_agreement_link_color = 0x7f050399;
        public static final int selteto_green_f3efe4_lm = 0x7f05039a;
        public static final int selteto_white_lm = 0x7f05039b;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bamboo_core_sdk_toast_bg = 0x7f070088;
        public static final int bamboo_core_sdk_toast_success = 0x7f070089;
        public static final int bamboo_core_sdk_wrong = 0x7f07008a;
        public static final int bamboo_notification_download_compact_bg = 0x7f070091;
        public static final int bamboo_notification_download_progress_compact = 0x7f070092;
        public static final int bg_check_lm = 0x7f070097;
        public static final int bg_dialog_middle_bamboo = 0x7f070098;
        public static final int bg_dialog_middle_selteto = 0x7f070099;
        public static final int bg_dialog_mini = 0x7f07009a;
        public static final int bg_dialog_tall_selteto = 0x7f07009b;
        public static final int bg_input_bar = 0x7f07009c;
        public static final int bg_input_bar_selteto = 0x7f07009d;
        public static final int bg_pay_fragment = 0x7f07009e;
        public static final int bg_taptap_bind_confirm_card = 0x7f07009f;
        public static final int bg_taptap_bind_confirm_tag = 0x7f0700a0;
        public static final int bg_taptap_bind_desc = 0x7f0700a1;
        public static final int btn_dialog_close = 0x7f07011d;
        public static final int btn_dialog_lm_left = 0x7f07011e;
        public static final int btn_dialog_lm_right = 0x7f07011f;
        public static final int btn_dialog_right_selteto = 0x7f070120;
        public static final int btn_dialog_selteto = 0x7f070121;
        public static final int btn_enter_game = 0x7f070122;
        public static final int btn_taptap_bind_cancel = 0x7f070127;
        public static final int icon_qrcode_box = 0x7f0701f1;
        public static final int icon_qrcode_close = 0x7f0701f2;
        public static final int icon_qrcode_cursor = 0x7f0701f3;
        public static final int iv_checked_lm = 0x7f0701f6;
        public static final int iv_divider_login = 0x7f0701f7;
        public static final int iv_pay_logo_alipay = 0x7f0701f8;
        public static final int iv_pay_logo_wxpay = 0x7f0701f9;
        public static final int iv_pay_selected = 0x7f0701fa;
        public static final int iv_pay_unselected = 0x7f0701fb;
        public static final int taptap_bind_link = 0x7f070257;
        public static final int taptap_bind_logo = 0x7f070258;
        public static final int taptap_bind_zhuzi_tag = 0x7f070259;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bamboo_core_pb = 0x7f080089;
        public static final int bamboo_core_sdk_agreement_confirm = 0x7f08008d;
        public static final int bamboo_core_sdk_agreement_container = 0x7f08008e;
        public static final int bamboo_notification_big_icon = 0x7f080097;
        public static final int bamboo_notification_big_progress = 0x7f080098;
        public static final int bamboo_notification_big_summary = 0x7f080099;
        public static final int bamboo_notification_big_title = 0x7f08009a;
        public static final int bamboo_notification_progress = 0x7f08009b;
        public static final int bamboo_notification_summary = 0x7f08009c;
        public static final int bamboo_notification_title = 0x7f08009d;
        public static final int btn_negative = 0x7f0801af;
        public static final int btn_positive = 0x7f0801b0;
        public static final int dialog_container = 0x7f0801ff;
        public static final int dialog_root = 0x7f080200;
        public static final int fl_checked = 0x7f080251;
        public static final int fl_pay_channel_checked = 0x7f080253;
        public static final int game_sdk_agreement_cancel = 0x7f08025b;
        public static final int game_sdk_agreement_confirm = 0x7f08025c;
        public static final int game_sdk_agreement_confirm_tv = 0x7f08025d;
        public static final int game_sdk_agreement_title = 0x7f080260;
        public static final int game_sdk_phone_code_get = 0x7f080264;
        public static final int game_sdk_phone_reg_86 = 0x7f080265;
        public static final int game_sdk_phone_reg_phone_num = 0x7f080266;
        public static final int game_sdk_phone_reg_phone_num_ll = 0x7f080267;
        public static final int game_sdk_phone_reg_phone_root = 0x7f080268;
        public static final int game_sdk_phone_reg_verification = 0x7f080269;
        public static final int game_sdk_phone_reg_verification_ll = 0x7f08026a;
        public static final int ivClose = 0x7f0802bb;
        public static final int ivScanCursor = 0x7f0802bc;
        public static final int iv_checked = 0x7f0802bf;
        public static final int iv_close = 0x7f0802c0;
        public static final int iv_pay_channel_checked = 0x7f0802da;
        public static final int iv_pay_channel_logo = 0x7f0802db;
        public static final int layout_bind_action = 0x7f0802e7;
        public static final int layout_bind_confirm = 0x7f0802e8;
        public static final int layout_bind_form = 0x7f0802e9;
        public static final int layout_pay_channel_item = 0x7f0802f1;
        public static final int layout_pay_channels = 0x7f0802f2;
        public static final int layout_pay_content = 0x7f0802f3;
        public static final int layout_pay_dialog = 0x7f0802f4;
        public static final int login_item_basic_container = 0x7f080314;
        public static final int login_item_basic_icon = 0x7f080315;
        public static final int login_item_basic_text = 0x7f080316;
        public static final int login_item_image = 0x7f080317;
        public static final int login_item_image_container = 0x7f080318;
        public static final int previewView = 0x7f080392;
        public static final int scanMaskBottom = 0x7f0803bc;
        public static final int scanMaskLeft = 0x7f0803bd;
        public static final int scanMaskRight = 0x7f0803be;
        public static final int scanMaskTop = 0x7f0803bf;
        public static final int scanOverlay = 0x7f0803c0;
        public static final int tvHint = 0x7f08044a;
        public static final int tvTilte = 0x7f08044b;
        public static final int tv_agreement = 0x7f08044d;
        public static final int tv_auth_login = 0x7f08044e;
        public static final int tv_bind_confirm_cancel = 0x7f08044f;
        public static final int tv_bind_confirm_notice = 0x7f080450;
        public static final int tv_bind_confirm_phone = 0x7f080451;
        public static final int tv_bind_confirm_submit = 0x7f080452;
        public static final int tv_bind_confirm_taptap_name = 0x7f080453;
        public static final int tv_enter = 0x7f080457;
        public static final int tv_message = 0x7f080507;
        public static final int tv_pay_amount = 0x7f08050c;
        public static final int tv_pay_channel_title = 0x7f08050d;
        public static final int tv_pay_confirm = 0x7f08050e;
        public static final int tv_product_name = 0x7f080511;
        public static final int tv_title = 0x7f080518;
        public static final int zhuzi_game_sdk_toast = 0x7f080549;
        public static final int zhuzi_game_sdk_toast_iv = 0x7f08054b;
        public static final int zhuzi_game_sdk_toast_tv = 0x7f08054c;
        public static final int zhuzi_sdk_common_confirm_dialog_container = 0x7f08054d;
        public static final int zhuzi_sdk_common_confirm_dialog_root = 0x7f08054e;
        public static final int zhuzi_sdk_common_dialog_cancel = 0x7f08054f;
        public static final int zhuzi_sdk_common_dialog_confirm = 0x7f080550;
        public static final int zhuzi_sdk_common_dialog_content = 0x7f080551;
        public static final int zhuzi_sdk_common_dialog_title = 0x7f080552;

        private id() {
        }
    }

    public static final class layout {
        public static final int bamboo_common_alert_dialog = 0x7f0b001d;
        public static final int bamboo_core_sdk_base_fragment = 0x7f0b0027;
        public static final int bamboo_core_sdk_toast = 0x7f0b002c;
        public static final int bamboo_notification_download = 0x7f0b0030;
        public static final int bamboo_notification_download_big = 0x7f0b0031;
        public static final int bamboo_scan_qrcode_fragment = 0x7f0b0033;

        public static final int fragment_cooling_off_period = 0x7f0b0090;
        public static final int fragment_pay_list = 0x7f0b0091;
        public static final int fragment_taptap_bind = 0x7f0b0092;
        public static final int item_pay_channel = 0x7f0b0105;
        public static final int zhuzi_game_sdk_agreement_confirm_lm = 0x7f0b0147;
        public static final int zhuzi_game_sdk_login_item_basic = 0x7f0b0148;
        public static final int zhuzi_game_sdk_login_item_image = 0x7f0b0149;
        public static final int zhuzi_sdk_common_confirm_dialog = 0x7f0b014b;

        private layout() {
        }
    }

    public static final class string {
        public static final int bamboo_core_sdk_accept = 0x7f100024;
        public static final int bamboo_core_sdk_agreement1 = 0x7f100025;
        public static final int bamboo_core_sdk_agreement2 = 0x7f100026;
        public static final int bamboo_core_sdk_agreement3 = 0x7f100027;
        public static final int bamboo_core_sdk_agreement4 = 0x7f100028;
        public static final int bamboo_core_sdk_agreement5 = 0x7f100029;
        public static final int bamboo_core_sdk_agreement_cancellation_2 = 0x7f10002b;
        public static final int bamboo_core_sdk_agreement_deny_hint = 0x7f100032;
        public static final int bamboo_core_sdk_agreement_lm_1 = 0x7f100033;
        public static final int bamboo_core_sdk_agreement_lm_2 = 0x7f100034;
        public static final int bamboo_core_sdk_agreement_lm_3 = 0x7f100035;
        public static final int bamboo_core_sdk_agreement_lm_4 = 0x7f100036;
        public static final int bamboo_core_sdk_agreement_lm_5 = 0x7f100037;
        public static final int bamboo_core_sdk_agreement_title = 0x7f100038;
        public static final int bamboo_core_sdk_privacy_agreement = 0x7f10004c;
        public static final int bamboo_core_sdk_reject = 0x7f100053;
        public static final int bamboo_core_sdk_scan_code = 0x7f100054;
        public static final int bamboo_core_sdk_user_agreement = 0x7f100058;

        public static final int selteto_ui_agreement_confirm_message_template = 0x7f1002ab;
        public static final int selteto_ui_agreement_confirm_prefix = 0x7f1002ac;
        public static final int selteto_ui_agreement_confirm_separator = 0x7f1002ad;
        public static final int selteto_ui_agreement_confirm_suffix = 0x7f1002ae;
        public static final int selteto_ui_agreement_agree = 0x7f1002aa;
        public static final int selteto_ui_agreement_disagree = 0x7f1002af;
        public static final int selteto_ui_cancel = 0x7f1002b0;
        public static final int selteto_ui_confirm = 0x7f1002b1;
        public static final int selteto_ui_cooling_off_period_message = 0x7f1002b2;
        public static final int selteto_ui_cooling_off_period_title = 0x7f1002b3;
        public static final int selteto_ui_hint = 0x7f1002b4;
        public static final int selteto_ui_privacy = 0x7f1002b5;
        public static final int selteto_ui_recent_del_hint = 0x7f1002b6;
        public static final int selteto_ui_user_agreement = 0x7f1002b7;


        private string() {
        }
    }

    public static final class style {
        public static final int BambooDialog = 0x7f11000e;
        public static final int BambooFragmentUIHost = 0x7f11000f;
        public static final int BambooFragmentUIHostAnimation = 0x7f110010;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ZhuziFrameLayout = new int[]{
                0x7f030537,
                0x7f030538,
                0x7f030539,
                0x7f03053a,
                0x7f03053b
        };
        public static final int ZhuziFrameLayout_zf_bottomLeftRadius = 0;
        public static final int ZhuziFrameLayout_zf_bottomRightRadius = 1;
        public static final int ZhuziFrameLayout_zf_cornerRadius = 2;
        public static final int ZhuziFrameLayout_zf_topLeftRadius = 3;
        public static final int ZhuziFrameLayout_zf_topRightRadius = 4;
        public static final int[] ZhuziLinearLayout = new int[]{
                0x7f03053c,
                0x7f03053d,
                0x7f03053e,
                0x7f03053f,
                0x7f030540
        };
        public static final int ZhuziLinearLayout_zl_bottomLeftRadius = 0;
        public static final int ZhuziLinearLayout_zl_bottomRightRadius = 1;
        public static final int ZhuziLinearLayout_zl_cornerRadius = 2;
        public static final int ZhuziLinearLayout_zl_topLeftRadius = 3;
        public static final int ZhuziLinearLayout_zl_topRightRadius = 4;

        private styleable() {
        }
    }
}
