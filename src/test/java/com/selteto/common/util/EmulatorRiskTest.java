/*
 * Fakes the Build model, hardware and product of the SDK emulator, then checks the risk result
 * that the async path delivers and the result of the synchronous path when it is given a config
 * with one hard signal. The async result arrives through a callback. The test therefore polls an
 * AtomicReference, idling the main looper between short sleeps, until the result is set or a
 * minute has passed.
 */
package com.selteto.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The emulator risk score of a device that looks like the SDK emulator. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorRiskTest {
    @Test
    public void emulatorBuildScoresHighAndAHardSignalSetsTheScore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("Android SDK built for arm64");
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setProduct("sdk_gphone64_arm64");

        // Carries the callback's result across threads; null means nothing has been delivered yet.
        AtomicReference<EmulatorRiskUtil.RiskResult> result = new AtomicReference<>();
        EmulatorRiskUtil.INSTANCE.getEmulatorRiskResultAsync(app, result::set);
        long end = System.currentTimeMillis() + 60_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Robolectric does not run tasks posted to the main looper on its own, so a result
            // delivered there only arrives once the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the deadline passes first, risk is null and the next line fails with a
        // NullPointerException rather than an assertion message.
        EmulatorRiskUtil.RiskResult risk = result.get();
        assertEquals(EmulatorRiskUtil.RiskLevel.HIGH, risk.getLevel());
        assertEquals(100, risk.getScore());
        assertTrue(risk.getHitSignals().toString(), risk.getHitSignals().containsAll(
                List.of("model_emulator_pattern", "hardware_emulator", "product_emulator_pattern")));

        // A configured hard signal decides the result on its own: its score, level HIGH.
        EmulatorRiskUtil.RiskResult hard = EmulatorRiskUtil.INSTANCE.getEmulatorRiskResult(app,
                new EmulatorRiskUtil.RiskConfig(Collections.emptyMap(), Collections.singleton("hardware_emulator"),
                        70, 40, 90, 50));
        // The fake hardware set above is still in place, so hardware_emulator fires, and the score
        // comes back as 90, one of the config's numbers, not the 100 of the full check.
        assertEquals(EmulatorRiskUtil.RiskLevel.HIGH, hard.getLevel());
        assertEquals(90, hard.getScore());
        // With a single hard signal configured, this detail is just that signal's name.
        assertEquals("hardware_emulator", hard.getDetails().get("hard_hit_signals"));
    }
}
