/*
 * Abstract Cocos host activity that routes its platform callbacks into the SDK singletons.
 * Activity results and permission results reach Sdk before the superclass sees them. Key presses
 * are offered to Common's activity manager first. Focus changes and Back reach Common after the
 * superclass has run.
 */
package com.mibelix.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.selteto.common.Common;
import com.selteto.common.helper.SystemHelper;
import com.welnevia.Sdk;

import cocos.engine.CocosEngineActivity;

/**
 * Cocos host: the counterpart of BamBooUnityPlayerProxyActivity for a Cocos game. It forwards the activity's
 * events to Sdk and Common; subclasses supply getAppId.
 */
public abstract class BambooCocosProxyActivity extends CocosEngineActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, once the engine has set up the window whose system UI is
        // hidden.
        SystemHelper.hideSystemUI(getWindow());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Sdk.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sdk sees the result before the superclass forwards it to the engine.
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Sdk.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the activity manager returns true the key counts as consumed and the engine's
        // handling is skipped; otherwise the superclass decides.
        if (!Common.get().getActivityManager().onKeyDown(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Common.get().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Common is told after the superclass has already handled Back, which may have finished
        // the activity.
        Common.get().onBackPressed();
    }

    public abstract String getAppId();
}
