/*
 * StyleButton fixed to the general look: each constructor calls setButtonStyle after super, so in
 * XML this overrides any buttonType that StyleButton.init already applied.
 */
package com.selteto.common.style;

import android.content.Context;
import android.util.AttributeSet;

public class GeneralButton extends StyleButton {
    public GeneralButton(Context context) {
        super(context);
        setButtonStyle("general");
    }

    public GeneralButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonStyle("general");
    }

    public GeneralButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonStyle("general");
    }
}
