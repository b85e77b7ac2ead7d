/*
 * Tests the plug-in's lock and temporary-unlock calls by reading what they write to the "locks"
 * and "unlocks" shared preferences and which services they start. Each test starts from the
 * PluginTestSupport setup, where usage access is denied, so only a test that grants it expects the
 * monitor to start. lockSelectedApps takes a list of JSON array strings and stores their union as
 * one string set. The unlock calls store one expiry in milliseconds per package, and
 * hasActiveSession both answers from those expiries and removes the ones already past.
 */
package com.valmebex.joonkids.screentimecontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Jobs 4 to 8: the locked set and the unlock expiries that the monitor reads. */
public class LockAndUnlockTest extends PluginTestSupport {

    /**
     * Opens a preference file by name in private mode, so the tests read the same files the
     * plug-in writes.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void lockSelectedAppsStoresTheUnionAndStartsTheMonitor() {
        setUsageAccess(true);
        // The two lists share "b", so the expected set {a, b, c} shows a union with the duplicate
        // dropped.
        AndroidFamilyControlsPlugin.lockSelectedApps(app, List.of("[\"a\",\"b\"]", "[\"b\",\"c\"]"));
        assertEquals(Set.of("a", "b", "c"), prefs("locks").getStringSet("locked_apps", null));
        // getNextStartedService returns the oldest recorded start, and its class name proves the
        // monitor was the service started.
        assertEquals(AppMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lockReplacesTheEarlierSetAndSavesItWithoutUsageAccessButStartsNoMonitor() {
        AndroidFamilyControlsPlugin.lockSelectedApps(app, List.of("[\"a\",\"b\"]"));
        // The second call replaces the set rather than merging with it: {a, b} followed by {c}
        // leaves only c.
        AndroidFamilyControlsPlugin.lockSelectedApps(app, List.of("[\"c\"]"));
        assertEquals(Set.of("c"), prefs("locks").getStringSet("locked_apps", null));
        // Usage access is still denied from setup, so null shows the set was saved while no
        // service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Checks that exactly these packages expire the given minutes after a call made in [before, now]. */
    private void assertUnlockedFor(Set<String> packages, int minutes, long before) {
        // Taken after the call, so each expiry must fall between before and after plus minutes ×
        // 60,000; for 30 minutes that adds 1,800,000 ms to both bounds.
        long after = System.currentTimeMillis();
        Map<String, ?> unlocks = prefs("unlocks").getAll();
        // Exact key-set equality also fails if an extra package was left in the file.
        assertEquals(packages, unlocks.keySet());
        for (Object expiry : unlocks.values()) {
            // The cast requires every value to be stored as a Long, and 60_000L keeps the
            // multiplication in long arithmetic.
            assertTrue((Long) expiry >= before + minutes * 60_000L && (Long) expiry <= after + minutes * 60_000L);
        }
    }

    @Test
    public void unlockAppsTemporarilySetsEachListedAppsExpiry() {
        long before = System.currentTimeMillis();
        AndroidFamilyControlsPlugin.unlockAppsTemporarily(app, "[\"a\",\"b\"]", 30);
        assertUnlockedFor(Set.of("a", "b"), 30, before);
    }

    @Test
    public void unlockMultipleRewardAppsSetsOneExpiryForTheUnion() {
        long before = System.currentTimeMillis();
        AndroidFamilyControlsPlugin.unlockMultipleRewardAppsTemporarily(app, List.of("[\"a\"]", "[\"a\",\"b\"]"), 10);
        assertUnlockedFor(Set.of("a", "b"), 10, before);
        // The defaults differ (0 and 1), so the values can only match if both keys exist and hold
        // the same stored expiry, computed once for the union.
        assertEquals(prefs("unlocks").getLong("a", 0), prefs("unlocks").getLong("b", 1));
    }

    @Test
    public void endActiveSessionClearsEveryUnlock() {
        AndroidFamilyControlsPlugin.unlockAppsTemporarily(app, "[\"a\",\"b\"]", 30);
        AndroidFamilyControlsPlugin.endActiveSession(app);
        // Every entry must be gone from the file, not just the ones for the listed apps.
        assertTrue(prefs("unlocks").getAll().isEmpty());
    }

    @Test
    public void activeSessionLastsWhileAnExpiryLiesAheadAndPrunesThePastOnes() {
        // Zero minutes puts the expiry at the moment of the call and -1 puts it a minute earlier,
        // so "a" and "c" are already past while "b" lies 30 minutes ahead.
        AndroidFamilyControlsPlugin.unlockAppsTemporarily(app, "[\"a\"]", 0);
        AndroidFamilyControlsPlugin.unlockAppsTemporarily(app, "[\"b\"]", 30);
        AndroidFamilyControlsPlugin.unlockAppsTemporarily(app, "[\"c\"]", -1);
        assertTrue(AndroidFamilyControlsPlugin.hasActiveSession(app));
        // Only "b" remains, which shows that hasActiveSession removed the past expiries as a side
        // effect.
        assertEquals(Set.of("b"), prefs("unlocks").getAll().keySet());

        // Unlocking "b" again with 0 minutes overwrites its future expiry, so no future expiry
        // remains, the session ends and the file ends up empty.
        AndroidFamilyControlsPlugin.unlockAppsTemporarily(app, "[\"b\"]", 0);
        assertFalse(AndroidFamilyControlsPlugin.hasActiveSession(app));
        assertTrue(prefs("unlocks").getAll().isEmpty());
    }
}
