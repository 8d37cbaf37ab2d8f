/*
 * StyleButton fixed to the attention look: each constructor calls setButtonStyle after super, so
 * in XML this overrides any buttonType that StyleButton.init already applied.
 */
package com.selteto.common.style;

import android.content.Context;
import android.util.AttributeSet;

public class AttentionButton extends StyleButton {
    public AttentionButton(Context context) {
        super(context);
        setButtonStyle("attention");
    }

    public AttentionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonStyle("attention");
    }

    public AttentionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonStyle("attention");
    }
}
