/*
 * Lists the agreement pages and offers account deletion. onChildCreate inflates the list into the
 * base frame, applies the style background and routes every button to onClick. Depending on the
 * button, onClick opens the matching web page with a resource title, opens the delete-account
 * screen, or pops the fragment.
 */
package com.welnevia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.utils.Constant;
import com.selteto.common.style.Style;

/**
 * 协议列表，可进入注销游戏账号
 */
public class AgreementListFragment extends BambooBaseFragment implements View.OnClickListener {

    private static final String TAG = "AgreementCancellationFr";
    public View view;

    @Override
    public View onChildCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating into the container attaches the layout and returns the container, so view is
        // the base frame.
        view = inflater.inflate(R.layout.bamboo_core_agreement_list, container);
        View listContainer = view.findViewById(R.id.bamboo_core_agreement_list);
        listContainer.setBackgroundResource(Style.getBackground());
        // The root gets a listener that matches no branch of onClick, so touches on empty areas
        // are consumed instead of falling through.
        view.setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_list_quit).setOnClickListener(this);
        view.findViewById(R.id.bamboo_core_sdk_agreement_delete).setOnClickListener(this);

        view.findViewById(R.id.game_sdk_agreement_tv_user_agreement).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_tv_privacy_agreement).setOnClickListener(this);
        view.findViewById(R.id.game_sdk_agreement_tv_sdk).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bamboo_core_sdk_agreement_delete) {
            Sdk.getInstance().getGameWindowManager().showDeleteAccountFragment(getActivity());
        } else if (viewId == R.id.bamboo_core_sdk_agreement_list_quit) {
            // Pops the back stack through the base class.
            closeFragment();
        } else if (viewId == R.id.game_sdk_agreement_tv_user_agreement) {
            String url = Constant.getUserAgreementUrl();
            String title = view.getResources().getString(R.string.bamboo_core_sdk_user_agreement);
            // Each agreement row pairs a URL from Constant with a string resource that becomes the
            // page title.
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
        } else if (viewId == R.id.game_sdk_agreement_tv_privacy_agreement) {
            String url = Constant.getPrivacyAgreement();
            String title = view.getResources().getString(R.string.bamboo_core_sdk_privacy_agreement);
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
        } else if (viewId == R.id.game_sdk_agreement_tv_sdk) {
            String url = Constant.getThirdPartyAgreement();
            // The consent screen names this page with the same phrase.
            String title = view.getResources().getString(R.string.bamboo_core_sdk_agreement_lm_5);
            Sdk.getInstance().getGameWindowManager().showWebViewFragment(getActivity(), url, title);
        }
    }
}
