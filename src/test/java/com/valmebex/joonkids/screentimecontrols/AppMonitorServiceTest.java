/*
 * Tests the polling monitor and the overlay it opens, using fake usage stats. used() adds a daily
 * record with a chosen last-use time, and lockAndMonitor locks packages through the plug-in, then
 * creates and starts the service that this call launched. The tests then move the clock with
 * advance() and pop started activities to see whether LockOverlayActivity opened on that tick. The
 * last two tests press the overlay's Done button with and without an app registered for the game
 * link.
 */
package com.valmebex.joonkids.screentimecontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.List;

/** Jobs 9 and 10: the monitor that enforces the locks, and the lock screen it opens. */
public class AppMonitorServiceTest extends PluginTestSupport {
    private static final String GAME = "com.example.game";
    private static final String OTHER = "com.example.other";

    /** Records that the package was last used that many milliseconds ago, in today's bucket. */
    private void used(String packageName, long millisAgo) {
        // The record covers the hour after lastUsed. The monitor queries the last 10 s with
        // INTERVAL_DAILY and takes the package with the largest lastTimeUsed, so a smaller
        // millisAgo makes that package the one in use.
        long lastUsed = System.currentTimeMillis() - millisAgo;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(lastUsed)
                        .setLastTimeStamp(lastUsed + 3_600_000).setLastTimeUsed(lastUsed).build());
    }

    /** Locks the apps as the game does and runs the monitor that this starts. */
    private ServiceController<AppMonitorService> lockAndMonitor(String... packages) {
        // Usage access must be on, because both initializeAndStart and onCreate return early
        // without it.
        setUsageAccess(true);
        // The service intent is popped from what lockSelectedApps started, so these tests fail if
        // locking stops launching the monitor.
        AndroidFamilyControlsPlugin.lockSelectedApps(app, List.of(AppDataUtils.encodeListToJson(List.of(packages))));
        ServiceController<AppMonitorService> monitor =
                Robolectric.buildService(AppMonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // This runs the first check that startMonitoring posted, so an overlay opened on the first
        // tick is already recorded when the helper returns.
        advance(0);
        return monitor;
    }

    /**
     * Each call consumes one started activity, so a second call on the same tick returns false.
     */
    private boolean lockScreenStarted() {
        Intent started = nextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(LockOverlayActivity.class.getName());
    }

    private LockOverlayActivity openLockScreen() {
        used(GAME, 1000);
        lockAndMonitor(GAME);
        return Robolectric.buildActivity(LockOverlayActivity.class, nextStartedActivity()).setup().get();
    }

    @Test
    public void monitorRunsInTheForegroundAndLocksTheLockedAppInUseEveryTwoSeconds() {
        // OTHER was used 5 s ago and GAME 1 s ago, so GAME is the newest and is the locked app in
        // use.
        used(OTHER, 5000);
        used(GAME, 1000);
        AppMonitorService service = lockAndMonitor(GAME).get();
        // The notification shows that onCreate reached startForeground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(lockScreenStarted());
        // At 1999 ms the next check is still pending. One more millisecond reaches
        // CHECK_INTERVAL_MS, and the still-locked app opens the overlay again.
        advance(1999);
        assertFalse(lockScreenStarted());
        advance(1);
        assertTrue(lockScreenStarted());
    }

    @Test
    public void monitorLeavesTheAppInUseAloneWhenOnlyAnOlderOneIsLocked() {
        // The order is reversed, so OTHER is newest and the locked GAME is ignored even though it
        // appears in the stats.
        used(GAME, 5000);
        used(OTHER, 1000);
        lockAndMonitor(GAME);
        assertFalse(lockScreenStarted());
    }

    @Test
    public void monitorLeavesAnAppAloneWhileItIsUnlockedAndLocksItOnceTheUnlockIsOver() {
        used(GAME, 1000);
        // The unlock is written before the monitor starts, so the first tick already finds a
        // future expiry.
        AndroidFamilyControlsPlugin.unlockAppsTemporarily(app, "[\"" + GAME + "\"]", 5);
        lockAndMonitor(GAME);
        assertFalse(lockScreenStarted());
        // An unlock of 0 minutes ends the window, and the tick 2000 ms later blocks the app again.
        AndroidFamilyControlsPlugin.unlockAppsTemporarily(app, "[\"" + GAME + "\"]", 0);
        advance(2000);
        assertTrue(lockScreenStarted());
    }

    @Test
    public void monitorDoesNotStartWithoutUsageAccess() {
        // No usage access is set here, so onCreate calls stopSelf before it creates a
        // notification.
        AppMonitorService service = Robolectric.buildService(AppMonitorService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void monitorStopsPollingWhenDestroyed() {
        used(GAME, 1000);
        ServiceController<AppMonitorService> monitor = lockAndMonitor(GAME);
        assertTrue(lockScreenStarted());
        monitor.destroy();
        // 10 s would cover five ticks, and since destroy removed the pending check, none of them
        // runs.
        advance(10_000);
        assertNull(nextStartedActivity());
    }

    @Test
    public void lockScreenDoneOpensTheGameWhereAnAppHandlesIt() {
        // Registering an activity for the game link lets the Done button's VIEW intent resolve.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("joongame://"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = GAME;
        handler.activityInfo.name = GAME + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(link, handler);

        openLockScreen().findViewById(R.id.done_button).performClick();
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("joongame://"), opened.getData());
    }

    @Test
    public void lockScreenDoneLogsAndStaysWithoutAnAppForTheGameLink() {
        // No app is registered for the link here, so Done logs under "Deeplink", starts nothing
        // and leaves the overlay open.
        LockOverlayActivity lock = openLockScreen();
        lock.findViewById(R.id.done_button).performClick();
        assertNull(nextStartedActivity());
        assertFalse(lock.isFinishing());
        assertEquals("No app found to handle joongame://", ShadowLog.getLogsForTag("Deeplink").get(0).msg);
    }
}
