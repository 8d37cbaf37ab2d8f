/*
 * Button that applies one of five named looks, each a background drawable and text color picked by
 * Style.isLM, with two of them also setting clickability. The name comes either from the
 * buttonType XML attribute read in init or from a direct setButtonStyle call, which subclasses
 * make after construction.
 */
package com.selteto.common.style;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.selteto.common.R;

public class StyleButton extends Button {
    /**
     * A button built from code skips init and keeps the default Button look until setButtonStyle
     * is called.
     */
    public StyleButton(Context context) {
        super(context);
    }

    public StyleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StyleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.StyleButton, defStyleAttr,
                        0);

        String buttonStyle = a.getString(R.styleable.StyleButton_buttonType);

        // The null check matters because switching on a null String throws NullPointerException;
        // without the attribute the button keeps its default look.
        if (buttonStyle != null) {
            setButtonStyle(buttonStyle);
        }

        // Recycling comes after the string is read, and any exception it raises is ignored.
        try {
            a.recycle();
        } catch (Exception e) {
        }
    }

    /**
     * Unknown names change nothing. Only the two attention clickable cases touch clickability, so
     * going from attentionUnclickable to general leaves the button unclickable.
     */
    public void setButtonStyle(String styleButtonType) {
        switch (styleButtonType) {
            case "general":
                setGeneralStyle();
                break;
            case "generalNew":
                setGeneralNewStyle();
                break;
            case "attention":
                setAttentionStyle();
                break;
            case "attentionUnclickable":
                setUnClickableStyle();
                break;
            case "attentionClickable":
                setClickableStyle();
                break;
        }
    }

    private void setGeneralStyle() {
        int bg = R.drawable.bamboo_bg_btn_dark;
        String color = "#CC2C2C2F";
        if (Style.isLM()) {
            bg = R.drawable.bamboo_bg_btn_dark_lm;
            color = "#2F2F2F";
        }
        setBackgroundResource(bg);
        setTextColor(Color.parseColor(color));
    }

    private void setGeneralNewStyle() {
        int bg = R.drawable.bamboo_bg_btn_dark;
        String color = "#CC2C2C2F";
        if (Style.isLM()) {
            bg = R.drawable.bamboo_bg_btn_dark;
            color = "#2F2F2F";
        }
        setBackgroundResource(bg);
        setTextColor(Color.parseColor(color));
    }

    private void setAttentionStyle() {
        int bg = R.drawable.bamboo_bg_btn_light;
        String color = "#FF6E6E71";
        if (Style.isLM()) {
            bg = R.drawable.bamboo_bg_btn_light_lm;
            color = "#FFFFFFFF";
        }
        setBackgroundResource(bg);
        setTextColor(Color.parseColor(color));
    }

    /**
     * Grey look with clicks disabled; attentionClickable turns clicks back on.
     */
    private void setUnClickableStyle() {
        setBackgroundResource(R.drawable.shape_btn_grey_bg);
        setTextColor(Color.parseColor("#FF8C8A8C"));
        setClickable(false);
    }

    private void setClickableStyle() {
        setAttentionStyle();
        setClickable(true);
    }
}
