/*
 * Hosts a Unity player in a FragmentActivity by stacking three full-size layers in one
 * FrameLayout: the player, a fragment container whose runtime id is exposed through
 * FragmentContainerProvider, and a Compose overlay that starts hidden. onCreate passes the "unity"
 * intent extra through the overridable hook and writes it back before the layout and player are
 * built. Lifecycle, memory, configuration, focus and input callbacks are forwarded to the player,
 * each behind a null check so calls made before the player exists fall back to the default
 * behavior.
 */
package com.mibelix.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.platform.ViewCompositionStrategy;
import androidx.fragment.app.FragmentActivity;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.selteto.ui.manager.FragmentContainerProvider;

/**
 * FragmentActivity host for Unity that supports hosting a fragment container and Compose overlay
 * on top of the Unity surface.
 *
 * <p>Layer order:</p>
 * <ol>
 *   <li>UnityPlayer</li>
 *   <li>Fragment container</li>
 *   <li>Compose overlay</li>
 * </ol>
 *
 * <p>Concrete hosts can define and control which fragment is displayed in the container.</p>
 */
public class BambooUnityPlayerFragmentActivity extends FragmentActivity
        implements IUnityPlayerLifecycleEvents, FragmentContainerProvider {

    /**
     * Null until installUnityContentView runs; protected so subclasses can drive the player
     * directly.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Holds the default 0 until installUnityContentView assigns a generated id.
     */
    private int mFragmentContainerId;
    private FrameLayout mUnityRootLayout;
    private FrameLayout mFragmentContainer;
    private ComposeView mComposeOverlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Remove the title bar for full-screen game content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature is requested before super.onCreate and setContentView, because
        // Android rejects feature requests once content has been set.
        super.onCreate(savedInstanceState);

        // getStringExtra returns null when the extra is absent, and the base hook passes that null
        // through unchanged. The result is stored back so the intent already carries the final
        // command line when the player is constructed below.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        installUnityContentView();
    }

    /**
     * Builds the host layout as UnityPlayer + Fragment container + Compose overlay.
     * Subclasses remain free to configure the fragment inserted into {@link #getFragmentContainerId()}.
     */
    private void installUnityContentView() {
        mUnityRootLayout = new FrameLayout(this);
        mUnityRootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The second argument registers this activity as the lifecycle listener, so
        // onUnityPlayerUnloaded and onUnityPlayerQuitted are called here.
        mUnityPlayer = new UnityPlayer(this, this);
        mUnityRootLayout.addView(mUnityPlayer,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // A generated id avoids a layout resource and stays unique in this hierarchy; subclasses
        // place fragments into this container by the id.
        mFragmentContainerId = View.generateViewId();
        mFragmentContainer = new FrameLayout(this);
        mFragmentContainer.setId(mFragmentContainerId);
        // FrameLayout draws later children on top, so adding in this order puts the container
        // above the player and the overlay above both.
        mUnityRootLayout.addView(mFragmentContainer,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        mComposeOverlayView = new ComposeView(this);
        mComposeOverlayView.setId(View.generateViewId());
        // Kept GONE so the empty overlay neither covers nor takes input from the layers below
        // until setComposeOverlayVisible(true) is called.
        mComposeOverlayView.setVisibility(View.GONE);
        // The composition is released when the view leaves the window; onDestroy also disposes it
        // explicitly.
        mComposeOverlayView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindow.INSTANCE);
        mUnityRootLayout.addView(mComposeOverlayView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(mUnityRootLayout);
        // Gives the player view focus so key input reaches it first.
        mUnityPlayer.requestFocus();
    }

    @Override
    public int getFragmentContainerId() {
        // Returns 0 if called before onCreate has built the layout.
        return mFragmentContainerId;
    }

    public FrameLayout getUnityRootLayout() {
        return mUnityRootLayout;
    }

    public FrameLayout getFragmentContainer() {
        return mFragmentContainer;
    }

    public ComposeView getComposeOverlayView() {
        return mComposeOverlayView;
    }

    /**
     * Shows or hides the dedicated Compose overlay layer above the fragment container.
     */
    public void setComposeOverlayVisible(boolean visible) {
        if (mComposeOverlayView != null) {
            mComposeOverlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Sends the whole task to the background instead of finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
        // Ends the process immediately, so no later lifecycle callbacks run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent, not
        // the launch one.
        setIntent(intent);
        if (mUnityPlayer != null) {
            mUnityPlayer.newIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy tears down the activity.
        if (mUnityPlayer != null) {
            mUnityPlayer.destroy();
        }
        if (mComposeOverlayView != null) {
            mComposeOverlayView.disposeComposition();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mUnityPlayer != null) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Let Unity trim resources when memory is critical.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer != null) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null) {
            mUnityPlayer.configurationChanged(newConfig);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Add controller support to FragmentActivity.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && mUnityPlayer != null) {
            // Only ACTION_MULTIPLE events are injected here; other actions take normal dispatch
            // and reach onKeyDown/onKeyUp below.
            return mUnityPlayer.injectEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mUnityPlayer != null) {
            // Once the player exists, its injectEvent result is returned and super is never
            // called, so the activity's default key handling is skipped.
            return mUnityPlayer.injectEvent(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mUnityPlayer != null) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.onKeyDown(keyCode, event);
    }

    // Pass touch events to Unity to keep touch input working.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUnityPlayer != null) {
            // Activity.onTouchEvent only receives touches that no view in the hierarchy consumed.
            return mUnityPlayer.injectEvent(event);
        }
        return super.onTouchEvent(event);
    }

    // Pass non-touch motion events to Unity.
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mUnityPlayer != null) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Subclasses can override this to supply the Unity command line.
     *
     * @param cmdLine current command line.
     *
     * @return updated command line.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Returns the input unchanged, including null when no "unity" extra was supplied.
        return cmdLine;
    }
}
