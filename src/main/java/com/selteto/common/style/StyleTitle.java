/*
 * Title bar that builds itself from XML attributes. init reads the title text, titleStyle,
 * showBack and showClose, then inflates one of several layouts into this FrameLayout, choosing the
 * LM or non-LM variant with Style.isLM. The clickable and logo styles wire the back and close
 * buttons to handlers that forward to backClickListener and closeClickListener. Only the attribute
 * constructors build content; a title built from code stays empty.
 */
package com.selteto.common.style;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selteto.common.R;
import com.selteto.common.helper.PackageHelper;

public class StyleTitle extends FrameLayout {
    private static final String TAG = "StyleTitle";

    public OnClickListener backClickListener;
    public OnClickListener closeClickListener;

    /**
     * These finals hold constant strings, so they are constant expressions that can serve as case
     * labels in init.
     */
    public final String STYLE_SIMPLE = "1";
    public final String STYLE_CLICKABLE = "2";
    public final String STYLE_LOGO = "3";

    public StyleTitle(Context context) {
        super(context);
    }

    public StyleTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyleTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void setCloseClickListener(OnClickListener clickListener) {
        this.closeClickListener = clickListener;
    }

    public void setBackClickListener(OnClickListener clickListener) {
        this.backClickListener = clickListener;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.StyleTitle, defStyleAttr,
                        0);
        // -1 marks a missing titleText; only a positive resource id is looked up, otherwise the
        // title stays an empty string.
        int titleResId = a.getResourceId(R.styleable.StyleTitle_titleText, -1);
        String titleStyle = a.getString(R.styleable.StyleTitle_titleStyle);

        String titleText = "";
        if (titleResId > 0) {
            titleText = context.getResources().getString(titleResId);
        }
        // When the attributes are absent, back is hidden and close is shown.
        boolean showBack = a.getBoolean(R.styleable.StyleTitle_showBack, false);
        boolean showClose = a.getBoolean(R.styleable.StyleTitle_showClose, true);

        // Every value is read before recycling, so the TypedArray is not touched afterwards; any
        // error from recycle is ignored.
        try {
            a.recycle();
        } catch (Throwable e) {
        }

        // A missing titleStyle becomes an empty string, which, like any unknown value, falls to
        // the simple style.
        switch (titleStyle == null ? "" : titleStyle) {
            case STYLE_CLICKABLE:
                setClickableStyle(context, titleText, showBack, showClose);
                break;
            case STYLE_LOGO:
                setLogoStyle(context, titleText, showBack, showClose);
                break;
            default:
                setSimpleStyle(context, titleText);
                break;
        }

    }

    private void setClickableStyle(Context context, String titleText, boolean showBack, boolean showClose) {
        View view;
        if (Style.isLM()) {
            view = inflateLayout(context, R.layout.bamboo_title_lm_clickable);
            View backButton = view.findViewById(R.id.bamboo_title_lm_back);
            backButton.setVisibility(showBack ? VISIBLE : GONE);
            // The listener field is read on each click, so a listener set later through
            // setBackClickListener is still used; clicks before then do nothing.
            backButton.setOnClickListener(view1 -> { if (backClickListener != null) backClickListener.onClick(view1); });
            View closeButton = view.findViewById(R.id.bamboo_title_lm_close);
            closeButton.setVisibility(showClose ? VISIBLE : GONE);
            closeButton.setOnClickListener(view1 -> { if (closeClickListener != null) closeClickListener.onClick(view1); });
        } else {
            view = inflateLayout(context, R.layout.bamboo_title_zhuzi_clickable);
            View backButton = view.findViewById(R.id.bamboo_title_back);
            backButton.setVisibility(showBack ? VISIBLE : GONE);
            backButton.setOnClickListener(view1 -> { if (backClickListener != null) backClickListener.onClick(view1); });
            View closeButton = view.findViewById(R.id.bamboo_title_close);
            closeButton.setVisibility(showClose ? VISIBLE : GONE);
            closeButton.setOnClickListener(view1 -> { if (closeClickListener != null) closeClickListener.onClick(view1); });
        }
    }

    private void setSimpleStyle(Context context, String titleText) {
        if (Style.isLM()) {
            View view = inflateLayout(context, R.layout.bamboo_title_lm_simple);
            // An empty title hides bamboo_title_lm_line and returns before any text is set.
            if (titleText.isEmpty()) {
                view.findViewById(R.id.bamboo_title_lm_line).setVisibility(GONE);
                return;
            }
            setText(view, R.id.bamboo_title_lm_tv, titleText);
        } else {
            View view = inflateLayout(context, R.layout.bamboo_title_zhuzi_simple);
            setText(view, R.id.bamboo_title_tv, titleText);
        }
    }

    private void setLogoStyle(Context context, String titleText, boolean showBack, boolean showClose) {
        if (Style.isLM()) {
            // The LM logo style reuses the LM clickable layout with the same button wiring; the
            // other theme shows the icon from getIcon.
            View view = inflateLayout(context, R.layout.bamboo_title_lm_clickable);
            View backButton = view.findViewById(R.id.bamboo_title_lm_back);
            backButton.setVisibility(showBack ? VISIBLE : GONE);
            backButton.setOnClickListener(view1 -> { if (backClickListener != null) backClickListener.onClick(view1); });
            View closeButton = view.findViewById(R.id.bamboo_title_lm_close);
            closeButton.setVisibility(showClose ? VISIBLE : GONE);
            closeButton.setOnClickListener(view1 -> { if (closeClickListener != null) closeClickListener.onClick(view1); });
        } else {
            View view = inflateLayout(context, R.layout.bamboo_title_zhuzi_logo);
            ((ImageView) view.findViewById(R.id.bamboo_title_logo)).setImageResource(getIcon(context));
        }
    }

    /**
     * Reads the bamboo_icon meta-data through PackageHelper, with bamboo_logo as the default; if
     * that call throws, the stack trace is printed and bamboo_logo is returned.
     */
    public int getIcon(Context context) {
        int icon = R.drawable.bamboo_logo;
        try {
            icon = PackageHelper.getMetaDataInt(context, "bamboo_icon", R.drawable.bamboo_logo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * inflate with a non-null root attaches the layout to this view and returns this view, so
     * findViewById on the result searches the whole title. Each call adds more children, and init
     * calls it once.
     */
    private View inflateLayout(Context context, int layoutRes) {
        return LayoutInflater.from(context).inflate(layoutRes, this);
    }

    /**
     * The cast assumes the id names a TextView in the inflated layout.
     */
    private void setText(View view, int viewId, String text) {
        ((TextView) view.findViewById(viewId)).setText(text);
    }
}
