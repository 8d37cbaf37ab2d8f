/*
 * Modal notice in the SDK dialog style with two buttons. Each button tap dismisses the dialog;
 * confirm also calls onExit on the callback given to the constructor when it is not null.
 */
package com.welnevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.welnevia.ChannelInterface;
import com.welnevia.R;

public class AntiAddictionDialog extends Dialog implements View.OnClickListener {

    private final ChannelInterface.AntiAddictionCallback antiAddictionCallback;

    public AntiAddictionDialog(Context context, ChannelInterface.AntiAddictionCallback antiAddictionCallback) {
        super(context, R.style.Bamboo_core_Dialog);
        this.antiAddictionCallback = antiAddictionCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bamboo_core_sdk_anti_addiction);
        // Listeners are set after setContentView because both buttons live in that layout.
        super.findViewById(R.id.bamboo_core_sdk_anti_confirm).setOnClickListener(this);
        super.findViewById(R.id.bamboo_core_sdk_anti_switch_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bamboo_core_sdk_anti_confirm) {
            if (antiAddictionCallback != null) {
                antiAddictionCallback.onExit();
            }
        } else if (v.getId() == R.id.bamboo_core_sdk_anti_switch_account) {

        }
        // Runs after either branch, so both buttons close the dialog.
        dismiss();
    }
}
