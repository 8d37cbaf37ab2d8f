/*
 * TextView colored with Style.getProtocolColor once at construction; the color is set after super,
 * so it overrides any textColor given in XML.
 */
package com.selteto.common.style;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ClickableProtocolText extends TextView {
    public ClickableProtocolText(Context context) {
        super(context);
        setColor();
    }

    public ClickableProtocolText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor();
    }

    public ClickableProtocolText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setColor();
    }

    private void setColor() {
        setTextColor(Style.getProtocolColor());
    }
}
