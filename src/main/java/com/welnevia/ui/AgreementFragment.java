/*
 * Shows the consent screen and waits for the user to accept or refuse it. onChildCreate fills the
 * tip text in one of two ways: from an HTML asset, or by turning four resource phrases into links.
 * Each link opens its page in the SDK web view through AgreementLinkSpan. Accept reports to the
 * listener given to setListener and then pops the back stack, while deny ends the process. While
 * the fragment is started, a lifecycle callback swallows key presses, and five title taps within
 * one timer window switch on verbose logging.
 */
package com.welnevia.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.utils.Constant;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.Common;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.util.log.SDKLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AgreementFragment extends BambooBaseFragment implements View.OnClickListener {

    private static final String TAG = "AgreementFragment";

    public View view;

    /**
     * Called on accept and cleared in onDestroy, so the fragment stops holding the caller's
     * listener.
     */
    private WelneViaListener<Void> mAcceptAgreementListener;
    private Handler handler;
    /**
     * Taps counted within the current 2500 ms window of titleClick; reset to 0 when that window
     * closes.
     */
    private int titleClickCount;//用户触点击次数

    public void setListener(WelneViaListener<Void> listener) {
        this.mAcceptAgreementListener = listener;
    }

    @Override
    public View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating into a non-null container attaches the layout and returns that container, so
        // view is the base class's frame, not the inflated layout root.
        view = inflater.inflate(R.layout.bamboo_core_sdk_agreement_lm, container);
        // The root gets a click listener that matches no branch of onClick; being clickable, it
        // consumes touches on empty areas so they don't reach views underneath.
        view.setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_title).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_deny).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_accept).setOnClickListener(this);

        // Must run after view is assigned, because showCustomAgreement looks up the tip view
        // through it.
        boolean custom = showCustomAgreement();
        if (!custom) {
            final TextView tip = view.findViewById(R.id.game_sdk_agreement_tip);
            Resources resources = view.getResources();
            String agreementText = resources.getString(R.string.bamboo_core_sdk_agreement_lm_1);

            // linkPhrases and urls are paired by index: each phrase links to the URL at the same position.
            String[] linkPhrases = new String[4];

            linkPhrases[0] = resources.getString(R.string.bamboo_core_sdk_agreement_lm_2);
            linkPhrases[1] = resources.getString(R.string.bamboo_core_sdk_agreement_lm_3);
            linkPhrases[2] = resources.getString(R.string.bamboo_core_sdk_agreement_lm_4);
            linkPhrases[3] = resources.getString(R.string.bamboo_core_sdk_agreement_lm_5);

            String[] urls = new String[4];
            urls[0] = Constant.getUserAgreementUrl();
            urls[1] = Constant.getPrivacyAgreement();
            urls[2] = Constant.getChildrenPrivacyAgreement();
            urls[3] = Constant.getThirdPartyAgreement();

            final SpannableStringBuilder builder = new SpannableStringBuilder(agreementText);
            for (int i = 0; i < 4; i++) {
                String key = linkPhrases[i];
                String url = urls[i];
                if (key != null && !key.isEmpty()) {
                    // Only the first occurrence is linked, and a phrase missing from the text is
                    // skipped. Example: in "Read User Agreement and Privacy Policy" the phrase
                    // "Privacy Policy" starts at 24, so the span covers 24 to 38.
                    int start = agreementText.indexOf(key);
                    if (start == -1) {
                        continue;
                    }

                    int end = start + key.length();
                    // The phrase doubles as the title of the web page it opens.
                    builder.setSpan(new AgreementLinkSpan(url, key), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            tip.setText(builder);
            // Without LinkMovementMethod the TextView does not route taps to
            // ClickableSpan.onClick.
            tip.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start and removed in onStop, so Back stays blocked after a return
        // from the background.
        Common.get().registerLifecycleCallback(activityLifecycleCallback);
    }

    /**
     * Clickable link that opens its URL in the SDK web view, drawn without underline in the SDK
     * green.
     */
    private class AgreementLinkSpan extends ClickableSpan {

        private String title;
        private String url;

        /**
         * Built from a link parsed out of the HTML asset; there is no phrase, so the web view gets
         * an empty title.
         */
        AgreementLinkSpan(URLSpan span) {
            this.url = span.getURL();
            this.title = "";
        }

        AgreementLinkSpan(String url, String title) {
            this.url = url;
            this.title = title;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            // ClickableSpan.updateDrawState turns underline on and applies the paint's link
            // colour, so underline is cleared once more and the colour overridden after this call.
            super.updateDrawState(ds);

            //点击超链接后的颜色
            ds.setUnderlineText(false);
            final int color = getResources().getColor(R.color.bamboo_green_text_lm);
            ds.setColor(color);
        }

        @Override
        public void onClick(View widget) {
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
        }
    }

    /**
     * 是否显示自定义协议
     *
     * @return true：存在自定义协议文件，false：显示默认
     */
    private boolean showCustomAgreement() {
        // Only the first line of the asset is read, so the HTML must sit on one line. A missing
        // asset makes open throw IOException, which returns false and lets onChildCreate build the
        // default links.
        try (InputStream open = getActivity().getAssets().open("bamboo_custom_agreement_text.html");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(open))) {
            String html = bufferedReader.readLine();
            if (null == html || html.isEmpty()) {
                // A blank first line still returns true, so onChildCreate adds no default links
                // and the tip is left unchanged.
                return true;
            }
            final TextView tip = view.findViewById(R.id.game_sdk_agreement_tip);
            // Html.fromHtml turns each <a href> into a URLSpan, which the block below replaces.
            CharSequence sequence = Html.fromHtml(html);
            tip.setText(sequence);
            tip.setMovementMethod(LinkMovementMethod.getInstance());
            //核心部分，剔除<a/>下划线，重新设置点击响应
            CharSequence text = tip.getText();
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) tip.getText();
                // Link spans and their positions are read from sp, because the copy made below
                // loses all spans once cleared.
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                // Copying and then clearing drops every span Html.fromHtml made, styling included.
                // Only the links come back, as AgreementLinkSpan at the same range, so they open in the
                // SDK web view.
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                style.clearSpans();//should clear old spans
                for (URLSpan url : urls) {
                    AgreementLinkSpan myClickSpan = new AgreementLinkSpan(url);
                    style.setSpan(myClickSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tip.setText(style);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        Common.get().unregisterLifecycleCallback(activityLifecycleCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mAcceptAgreementListener = null;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.game_sdk_agreement_title) {
            titleClick();
        } else if (viewId == R.id.bamboo_core_sdk_agreement_deny) {
            // Refusing ends the whole process at once; no listener is called and nothing is
            // popped.
            System.exit(0);
        } else if (viewId == R.id.bamboo_core_sdk_agreement_accept) {
            if (mAcceptAgreementListener != null) {
                // The listener runs before the fragment is popped, with null as its Void result.
                mAcceptAgreementListener.onComplete(null);
            }
            // Accept pops the back stack even when no listener was set.
            getFragmentManager().popBackStack();
        }
    }

    private void titleClick() {
        titleClickCount++;
        // Only the first tap of a window creates the handler and schedules the check; later taps
        // in the window just raise the count.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // Needs exactly five: five taps within 2500 ms turn on verbose logging, while six
                // leave the level unchanged and still reset the count.
                if (titleClickCount == 5) {
                    SDKLog.setLevel(SDKLog.VERBOSE);
                    // Stored under "log_level" through SPHelper as well as applied to SDKLog right
                    // away.
                    SPHelper.save("log_level", SDKLog.VERBOSE);
                    SDKLog.i(TAG, "titleClick: 开启日志");
                }

                titleClickCount = 0;
                // Clearing the handler lets the next tap open a new window.
                handler = null;
            }, 2500);
        }

    }

    private final ActivityLifecycleCallback activityLifecycleCallback = new ActivityLifecycleCallback() {

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Returns true for every key code, not only Back, while the fragment is visible and
            // attached, and false otherwise.
            if (isVisible() && !isDetached()) {
                return true;
            }
            return false;
        }
    };
}
