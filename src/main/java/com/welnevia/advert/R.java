package com.welnevia.advert;

/**
 * 广告库资源
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int bamboo_advert_bg_shade = 0x7f07007b;

        private drawable() {
        }
    }

    public static final class id {
        public static final int custom_layout_bg = 0x7f0801e6;
        public static final int custom_layout_bottom_content = 0x7f0801e7;
        public static final int custom_layout_bottom_timestamp = 0x7f0801e8;
        public static final int custom_layout_content = 0x7f0801e9;
        public static final int custom_layout_icon_left = 0x7f0801ea;
        public static final int custom_layout_icon_right = 0x7f0801eb;
        public static final int custom_layout_main_board = 0x7f0801ec;
        public static final int custom_layout_main_board_3 = 0x7f0801ed;
        public static final int custom_layout_title = 0x7f0801ee;
        public static final int custom_layout_top_right_button = 0x7f0801ef;
        public static final int custom_layout_top_right_icon = 0x7f0801f0;

        private id() {
        }
    }

    public static final class layout {
        public static final int bamboo_request_permissions;
        public static final int custom_notification_layout = 0x7f0b007f;

        static {
            bamboo_request_permissions = 0x7f0b0032;
        }

        private layout() {
        }
    }

    public static final class style {
        public static final int TextAppearanceCompatNotificationInfo = 0x7f11021c;
        public static final int TextAppearanceCompatNotificationTime = 0x7f11021d;
        public static final int TextAppearanceCompatNotificationTitle = 0x7f11021e;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f1101d8;

        private style() {
        }
    }
}
