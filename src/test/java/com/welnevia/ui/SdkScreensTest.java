/*
 * Drives the SDK's own screens in the game's MainActivity: the consent fragment and its links, the
 * agreement list and the web pages it opens, account deletion against the stub backend, and the
 * anti-addiction and general dialogs. These screens are framework fragments, so find looks them up
 * through getFragmentManager and counts only those that have a view. Work that crosses threads,
 * such as the login and the erase request, is awaited by polling the main looper.
 */
package com.welnevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.gamebackend.stub.BackendServer;
import com.mibelix.game.MainActivity;
import com.selteto.common.helper.SPHelper;
import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The consent links, agreement list and web pages, and the SDK dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

    @Test
    public void consentLinksAndTheGamesOpenPageReachTheAgreementPages() throws Exception {
        BackendServer server = BackendServer.startForTests();
        // The controller is kept so that the same activity can later be paused, stopped and
        // resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity host = controller.get();
        AgreementFragment consent = await(() -> find(host, AgreementFragment.class));

        // Back is held while consent shows, also after the game returns from the background.
        assertTrue(pressBack(host));
        // A full round trip through the background: pause, stop, restart, start and resume, then
        // the looper is drained.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(pressBack(host));

        // The consent's first link opens its page in the SDK's web view; the page's back closes it.
        TextView tip = consent.getView().findViewById(R.id.game_sdk_agreement_tip);
        Spanned linked = (Spanned) tip.getText();
        // Calling onClick on the first span does what a touch on that link text does.
        linked.getSpans(0, linked.length(), ClickableSpan.class)[0].onClick(tip);
        assertPage(host, host.getString(R.string.bamboo_core_sdk_agreement_lm_2), Constant.getUserAgreementUrl());

        // The game's openPage without a URL opens the agreement list; its third link is the third-party page.
        host.openPage(0, null);
        idle();
        AgreementListFragment list = find(host, AgreementListFragment.class);
        list.getView().findViewById(R.id.game_sdk_agreement_tv_sdk).performClick();
        assertPage(host, host.getString(R.string.bamboo_core_sdk_agreement_lm_5), Constant.getThirdPartyAgreement());

        // Delete account: the signed-in account is erased on the backend.
        host.requestLogin(0);
        // Deleting needs a signed-in account. The empty token maps to null, so the wait lasts
        // until the login finishes.
        await(() -> SPHelper.get("BambooToken", "").isEmpty() ? null : true);
        list.getView().findViewById(R.id.bamboo_core_sdk_agreement_delete).performClick();
        idle();
        GameWindowManager.DeleteAccountFragment delete = find(host, GameWindowManager.DeleteAccountFragment.class);
        delete.getView().findViewById(R.id.bamboo_core_delete_confirm).performClick();
        // The delete fragment leaves once the erase call has answered.
        await(() -> find(host, GameWindowManager.DeleteAccountFragment.class) == null ? true : null);
        // Exactly one erase request reached the backend.
        assertEquals(1, server.requests("/user/erase").size());
    }

    @Test
    public void sdkDialogsReachTheirListeners() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> taps = new ArrayList<>();

        Sdk.getInstance().getGameWindowManager().showAntiAddictionDialog(host, () -> taps.add("exit"));
        // The dialog is the latest one Robolectric saw shown.
        AntiAddictionDialog antiAddiction = (AntiAddictionDialog) ShadowDialog.getLatestDialog();
        antiAddiction.findViewById(R.id.bamboo_core_sdk_anti_confirm).performClick();
        // Confirm calls the exit callback and also dismisses the dialog.
        assertFalse(antiAddiction.isShowing());

        // The setters return the dialog so they chain, and each button gets its own callback.
        BambooDialog dialog = new BambooDialog(host).setTitle("设备权限请求说明").setContent("用于识别设备")
                .setCancelBtn("取消", () -> taps.add("cancel"))
                .setConfirmBtn("请求", () -> taps.add("confirm"));
        dialog.show();
        assertEquals("设备权限请求说明", ((TextView) dialog.findViewById(R.id.bamboo_core_dialog_title)).getText().toString());
        dialog.getButton(BambooDialog.BTN_CONFIRM).performClick();

        // The cancel callback never ran; only the two tapped buttons were recorded.
        assertEquals(List.of("exit", "confirm"), taps);
    }

    /** The web view shows the page with its title, and its back button closes it. */
    private static void assertPage(Activity host, String title, String url) {
        idle();
        WebViewFragment web = find(host, WebViewFragment.class);
        assertEquals(title, ((TextView) web.getView().findViewById(R.id.game_sdk_web_title)).getText().toString());
        WebView webView = web.getView().findViewById(R.id.webview);
        // The shadow web view records each loaded URL without touching the network.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        web.getView().findViewById(R.id.game_sdk_webview_back).performClick();
        idle();
        // After back, the web fragment is gone or has no view, so find returns null.
        assertNull(find(host, WebViewFragment.class));
    }

    private static boolean pressBack(Activity host) {
        // Sends the key straight to the activity and returns whether it was handled.
        return host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static <T extends Fragment> T find(Activity host, Class<T> type) {
        for (Fragment fragment : host.getFragmentManager().getFragments()) {
            // A fragment without a view is skipped, so one being removed or not yet created reads
            // as absent.
            if (type.isInstance(fragment) && fragment.getView() != null) return type.cast(fragment);
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The same polling as the other tests: the main looper runs first, then a check every 20 ms,
     * for at most 60 seconds of real time.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            idle();
            T result = value.get();
            if (result != null) return result;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
