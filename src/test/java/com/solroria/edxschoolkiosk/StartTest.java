/*
 * Checks what launching MainActivity does. The engine receives the package name, exactly one
 * logInit with an absolute path and a wifiInit call. The wake lock is held, and a permission
 * request with code 1 is made.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class StartTest extends EngineTest {
    @Test
    public void launchTellsTheEngineItsPackageAndFoldersHoldsTheScreenAndAsksPermissions() {
        List<String> calls = engine();
        // Prints every recorded call to standard output, so the launch sequence is visible when an
        // assertion fails.
        for (String line : calls)
            System.out.println("engine: " + line);
        assertTrue(calls.contains("SetPackageName(com.solroria.edxschoolkiosk)"));
        assertEquals(1, calls.stream().filter(l -> l.startsWith("logInit(/")).count());
        assertTrue(calls.stream().anyMatch(l -> l.startsWith("wifiInit(")));
        assertTrue(WakeLock.mWakeLock.isHeld());
        assertEquals(1, org.robolectric.Shadows.shadowOf(app).getLastRequestedPermission().requestCode);
    }
}
