/*
 * Static lookups that return drawable resource ids and colors for one of two visual themes, chosen
 * by isLM from the app id in AppConfig. Each call reads the app id again rather than caching it.
 */
package com.selteto.common.style;

import android.graphics.Color;

import com.selteto.common.AppConfig;
import com.selteto.common.R;

public class Style {

    /**
     * Comparing with the literal first makes a null app id count as false instead of throwing.
     */
    public static boolean isLM() {
        final String appId = AppConfig.getInstance().getAppId();
        return "1010".equals(appId) || "1038".equals(appId);
    }

    public static int getBackground() {
        if (isLM()) {
            return R.drawable.bamboo_bg_white;
        }
        return R.drawable.zhuzi_game_sdk_bg_two;
    }

    public static int getBtnDarkGb() {
        if (isLM()) {
            return R.drawable.bamboo_bg_btn_dark_lm;
        }
        return R.drawable.bamboo_bg_btn_dark;
    }

    public static int getBtnLightGb() {
        if (isLM()) {
            return R.drawable.bamboo_bg_btn_light_lm;
        }
        return R.drawable.bamboo_bg_btn_light;
    }

    /**
     * parseColor turns an eight-digit hex string into an ARGB int; the leading FF makes the color
     * fully opaque.
     */
    public static int getClickTextColor() {
        if (isLM()) {
            return Color.parseColor("#FF00B38D");
        }
        return Color.parseColor("#FF00b58a");
    }

    public static int getSendCodeColor() {
        if (isLM()) {
            return Color.parseColor("#FF646E70");
        }
        return Color.parseColor("#FF00b58a");
    }

    public static int getProtocolColor() {
        if (isLM()) {
            return Color.parseColor("#FF00b58a");
        } else {
            return Color.parseColor("#FF00b58a");
        }
    }

    /**
     * Returns the hex string rather than a parsed int; the values match the attention text colors
     * set in StyleButton.
     */
    public static String getAttentionButtonColor() {
        if (Style.isLM()) {
            return "#FFFFFFFF";
        } else {
            return "#FF6E6E71";
        }
    }
}
