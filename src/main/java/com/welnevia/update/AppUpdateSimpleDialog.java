/*
 * Non-cancellable update prompt with no download of its own: its button asks the Sdk to run the
 * channel function ACTION_APP_DETAIL on the activity the activity manager currently reports, and
 * it leaves the dialog open.
 */
package com.welnevia.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.welnevia.R;
import com.welnevia.Sdk;
import com.selteto.common.Common;

public class AppUpdateSimpleDialog extends Dialog {

    public AppUpdateSimpleDialog(Context context) {
        super(context, R.style.Bamboo_core_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.bamboo_core_app_update_simple);
        findViewById(R.id.app_update_btn).setOnClickListener(v -> {
            Sdk.getInstance().invokeChannelFunction(Common.get().getActivityManager().getActivity(), "ACTION_APP_DETAIL");
        });
    }
}
