/*
 * StyleButton fixed to the generalNew look: each constructor calls setButtonStyle after super, so
 * in XML this overrides any buttonType that StyleButton.init already applied.
 */
package com.selteto.common.style;

import android.content.Context;
import android.util.AttributeSet;

public class GeneralButtonNew extends StyleButton {
    public GeneralButtonNew(Context context) {
        super(context);
        setButtonStyle("generalNew");
    }

    public GeneralButtonNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonStyle("generalNew");
    }

    public GeneralButtonNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonStyle("generalNew");
    }
}
