/*
 * Drives PermissionHelper under Robolectric. With a FragmentActivity, the request appears as an
 * activity permission request; a grant fed back through onRequestPermissionsResult yields one
 * granted callback and a passing check. With a plain Activity, the request starts the platform
 * permission activity for result. A denied camera answer yields a denied callback and a
 * permanently denied state. A finishing activity is denied at once, without the permission being
 * recorded as asked.
 */
package com.selteto.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Runtime permission requests through the headless fragments, and the checks around them. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * Turns each callback into a string in results, so assertions can compare the whole sequence.
     */
    private static PermissionCallback record(List<String> results) {
        return new PermissionCallback() {
            @Override public void onGranted() { results.add("granted"); }
            @Override public void onDenied(List<String> denied) { results.add("denied " + denied); }
        };
    }

    @Test
    public void fragmentActivityAsksAndHearsTheGrant() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> results = new ArrayList<>();
        assertFalse(PermissionHelper.hasNotificationPermission(activity));

        PermissionHelper.requestNotification(activity, record(results));

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertTrue(PermissionHelper.hasRequestedBefore(activity, Manifest.permission.POST_NOTIFICATIONS));
        // Grants in the shadow application as well as answering the request, so the later
        // permission check sees the grant.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(List.of("granted"), results);
        assertTrue(PermissionHelper.hasNotificationPermission(activity));
    }

    @Test
    public void plainActivityHearsTheDenialAndAFinishingOneIsDeniedWithoutAsking() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        List<String> results = new ArrayList<>();

        PermissionHelper.requestCamera(activity, record(results));

        // The platform's permission screen, started for the headless fragment, answers "denied".
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Uses the extra keys of the platform's permission request result, naming camera as
        // denied.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals(List.of("denied [" + Manifest.permission.CAMERA + "]"), results);
        assertTrue(PermissionHelper.isPermissionPermanentlyDenied(activity, Manifest.permission.CAMERA));

        activity.finish();
        PermissionHelper.requestReadPhoneState(activity, record(results));
        // The denial comes back synchronously, so it is already the second entry without any
        // result being fed.
        assertEquals("denied [" + Manifest.permission.READ_PHONE_STATE + "]", results.get(1));
        assertFalse(PermissionHelper.hasRequestedBefore(activity, Manifest.permission.READ_PHONE_STATE));
    }
}
