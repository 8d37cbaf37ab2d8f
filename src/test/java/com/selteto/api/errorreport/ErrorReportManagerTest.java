/*
 * Runs the error report facade twice in one test against CrashSight, whose reports list records
 * what reaches it. With app id 1002, preInitialize and initialize leave the pre-initialize status
 * false, and a reported error adds nothing. With 1010, the full preInitialize, initialize,
 * postInitialize sequence turns the status true. A reported error then arrives carrying the
 * config's app id, the user id set beforehand and the extras map.
 */
package com.selteto.api.errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.uqm.crashsight.CrashSight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The error report facade installs its runtime, which picks CrashSight for the apps
 * that use it (1010, 1038) and nothing for the others.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportManagerTest {
    @Test
    public void crashSightAppsReportCaughtErrorsWithTheUserAndOthersReportNothing() {
        Application app = RuntimeEnvironment.getApplication();

        ErrorReportManager.preInitialize(app, new ErrorReportConfig("1002", false, false, "cs-app", "cs-key"));
        ErrorReportManager.initialize(app);
        assertFalse(ErrorReportManager.getPreInitializeStatus());
        // Null extras here; with no runtime picked, the call must still return without throwing
        // and without reaching CrashSight.
        ErrorReportManager.reportError(new IllegalStateException("ignored"), null);
        assertTrue(CrashSight.reports.isEmpty());

        ErrorReportManager.preInitialize(app, new ErrorReportConfig("1010", false, false, "cs-app", "cs-key"));
        ErrorReportManager.initialize(app);
        ErrorReportManager.postInitialize(app);
        assertTrue(ErrorReportManager.getPreInitializeStatus());
        // The user id is set before reporting, and it is expected on the report that follows.
        ErrorReportManager.setUserId("u-7");
        ErrorReportManager.reportError(new IllegalStateException("caught"), Collections.singletonMap("scene", "pay"));

        assertEquals(1, CrashSight.reports.size());
        CrashSight.Report report = CrashSight.reports.get(0);
        assertEquals("cs-app", report.appId);
        assertEquals("u-7", report.userId);
        assertEquals("caught", report.throwable.getMessage());
        assertEquals("pay", report.extras.get("scene"));
    }
}
