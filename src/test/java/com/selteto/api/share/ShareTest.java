/*
 * Checks the share facades in three stages. With no runtime registered, ShareManager.share and
 * ShareExtendManager.shareToWechat return false and never call the callback. After registerRuntime
 * with a recording runtime, both return its result and hand the same content and request objects
 * through. After a throwing runtime is registered, the callback gets -1 with the exception
 * message. ShareExtendManager reaches the runtime registered on ShareManager.
 */
package com.selteto.api.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * With no share runtime shipped sharing answers "not handled"; a runtime given through
 * registerRuntime takes the calls, and one that throws reports -1 to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void sharingGoesToTheRegisteredRuntimeAndItsFailureToTheCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedContent content = SharedContent.newBuilder().sharedApp().build();
        WechatShareRequest request = new WechatShareRequest.Builder("hello").build();
        List<String> failures = new ArrayList<>();
        SharedCallback callback = (code, msg) -> failures.add(code + " " + msg);

        assertFalse(ShareManager.share(activity, content, callback));
        assertFalse(ShareExtendManager.shareToWechat(activity, request, callback));
        assertTrue(failures.isEmpty());

        List<Object> received = new ArrayList<>();
        ShareManager.registerRuntime(new ShareRuntime() {
            @Override
            public boolean share(Activity a, SharedContent c, SharedCallback cb) {
                // List.add returns true, so this runtime reports each call as handled, which the
                // true assertions below rely on.
                return received.add(c);
            }

            @Override
            public boolean shareToWechat(Activity a, WechatShareRequest r, SharedCallback cb) {
                return received.add(r);
            }
        });
        assertTrue(ShareManager.share(activity, content, callback));
        assertTrue(ShareExtendManager.shareToWechat(activity, request, callback));
        assertSame(content, received.get(0));
        assertSame(request, received.get(1));

        // Registering again puts the throwing runtime in place, and the calls that follow reach
        // it.
        ShareManager.registerRuntime(new ShareRuntime() {
            @Override
            public boolean share(Activity a, SharedContent c, SharedCallback cb) {
                throw new IllegalStateException("no client");
            }

            @Override
            public boolean shareToWechat(Activity a, WechatShareRequest r, SharedCallback cb) {
                throw new IllegalStateException("no wechat");
            }
        });
        // When the runtime throws, share still returns true while shareToWechat returns false.
        // Both send -1 and the exception message to the callback, in call order.
        assertTrue(ShareManager.share(activity, content, callback));
        assertFalse(ShareExtendManager.shareToWechat(activity, request, callback));
        assertEquals(List.of("-1 no client", "-1 no wechat"), failures);
    }
}
