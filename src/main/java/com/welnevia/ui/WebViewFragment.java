/*
 * Shows one web page inside an SDK fragment. create packs a URL and a title into the fragment's
 * arguments. onChildCreate inflates one of two layouts depending on Style.isLM(), fills in the
 * title, and configures a WebView before loading the URL. Either back control pops the fragment
 * manager's back stack, and onDestroyView detaches and destroys the WebView that onChildCreate set
 * up.
 */
package com.welnevia.ui;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welnevia.R;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.style.Style;
import com.selteto.common.util.SystemViewUtil;
import com.selteto.common.util.log.SDKLog;

/**
 * Implements OnClickListener itself, so both back views share the single handler in onClick.
 */
public class WebViewFragment extends BambooBaseFragment implements View.OnClickListener {
    private static final String TAG = "WebViewFragment";
    /**
     * 创建webfragment
     */
    public static WebViewFragment create(String url,String title){
        SDKLog.i(TAG, url);
        Bundle bundle = new Bundle();
        // The keys "Url" and "Title" must match the lookups in onChildCreate; a null title is
        // stored as it is and later leaves the layout's own title text unchanged.
        bundle.putString("Url",url);
        bundle.putString("Title",title);
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }


    @Override
    public View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * 生成布局
         */
        View view;
        // Both layouts must define the back views, title and webview ids looked up below, or
        // findViewById returns null and the calls made on it throw.
        if(Style.isLM()){
            view = inflater.inflate(R.layout.bamboo_core_sdk_webview_layout_lm, container);
        }else{
            view = inflater.inflate(R.layout.bamboo_core_sdk_webview_layout, container);
        }
        view.findViewById(R.id.game_sdk_webview_back).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_webview_back_iv).setOnClickListener(this);
        /**
         * 全屏显示
         */
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.width = DeviceHelper.getDisplaySize().x;
        layoutParams.height = DeviceHelper.getDisplaySize().y;
        /**
         * 初始化页名和链接
         */
        Bundle arguments = getArguments();
        // Falls back to the saved state bundle when no arguments were set, which happens if the
        // fragment was built without create; the code expects one of the two to be non-null.
        if (arguments == null) {
            arguments = savedInstanceState;
        }
        String url = arguments.getString("Url");
        String title = arguments.getString("Title");
        if (title != null) {
            TextView webTitleTv = view.findViewById(R.id.game_sdk_web_title);
            webTitleTv.setText(title);
        }
        /**
         * 加载链接
         */
        WebView webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
              @Override
              public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                   // Any certificate error cancels the request, so the page is not loaded over
                   // that connection, and a toast reports the error instead.
                   handler.cancel();
                   showToast(R.string.bamboo_core_sdk_ssl_ertificate_error);
              }
          });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The default font size comes from the bamboo_sp_12 dimension, converted to an sp value
        // and truncated to int.
        webView.getSettings().setDefaultFontSize((int) SystemViewUtil.INSTANCE.getDimenSpValue(getContext() , com.selteto.ui.resource.R.dimen.bamboo_sp_12));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Color 0 is fully transparent, so whatever lies behind the WebView shows through until
        // the page paints.
        webView.setBackgroundColor(0);
        webView.setScrollContainer(false);
        // A null URL leaves the WebView blank, while the title and back controls still work.
        if (url != null) {
            webView.loadUrl(url);
        }
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Looked up again from getView() after super.onDestroyView(); it is removed from its
        // parent before destroy(), so it is out of the view tree when destroyed.
        WebView webView = getView().findViewById(R.id.webview);
        if (webView != null) {
            ((ViewGroup) getView()).removeView(webView);
            webView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Both back ids pop the top back-stack entry, so a tap on either one leaves this page.
        if (v.getId() == R.id.game_sdk_webview_back || v.getId() == R.id.game_sdk_webview_back_iv) {
            getFragmentManager().popBackStack();
        }
    }
}
