/*
 * Foreground service that enforces locks by polling. Every two seconds it finds the most recently
 * used app from usage stats, and if that package is in "locked_apps" with no future expiry in
 * "unlocks", it opens LockOverlayActivity. Both preference files are re-read on every check, so
 * changes written by AndroidFamilyControlsPlugin take effect at the next tick. Usage access gates
 * both the start helper and onCreate. The repeating check runs on a Handler that onDestroy
 * cancels.
 */
package com.valmebex.joonkids.screentimecontrols;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppMonitorService extends Service {

    /**
     * A locked app can stay in use for up to about this long before the overlay opens.
     */
    private static final long CHECK_INTERVAL_MS = 2000;
    /**
     * The no-argument Handler binds to the thread that creates the service, which is the main
     * thread, so every check runs there.
     */
    private Handler handler = new Handler();
    private Runnable checker;

    // Starts the service only when usage access has been granted
    public static void initializeAndStart(Context context) {
        // Always check permissions before attempting to start the service
        if (!AndroidFamilyControlsPlugin.isUsageAccessGranted(context)) {
            return;
        }

        Intent serviceIntent = new Intent(context, AppMonitorService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon after it starts, which
            // onCreate does.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!AndroidFamilyControlsPlugin.isUsageAccessGranted(this)) {
            // This returns before startForeground and before any check is posted, so no polling
            // begins.
            stopSelf();
            return;
        }
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34 requires a foreground service type, and special use is declared here. The
            // notification id is fixed at 1.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }
        startMonitoring();
    }

    private void startMonitoring() {
        checker = new AppChecker(this);
        // The first check runs as soon as the main thread is free, and each check posts the next
        // one.
        handler.post(checker);
    }

    @Override
    public void onDestroy() {
        // Removes the pending check so the loop does not outlive the service.
        handler.removeCallbacks(checker);
        super.onDestroy();
    }

    // -------------------------
    // Notification for Foreground Service
    // -------------------------
    private Notification buildNotification() {
        String channelId = "app_monitor_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "App Monitor Background Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Monitors apps to enforce usage rules.");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle("App Monitor Running")
                .setContentText("Monitoring app usage in background")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    // -------------------------
    // App Checker Logic
    // -------------------------
    private static class AppChecker implements Runnable {
        /**
         * The class is static and holds an explicit service reference instead of an implicit outer
         * one. It reaches the service's private methods and its handler through that reference.
         */
        private final AppMonitorService service;

        public AppChecker(AppMonitorService service) {
            this.service = service;
        }

        @Override
        public void run() {
            String foregroundApp = service.getForegroundApp();
            if (foregroundApp != null) {
                // An app is blocked only when it is locked and outside any unlock window. A null
                // result skips the check, but the loop still reposts.
                if (service.isAppLocked(foregroundApp) && !service.isTemporarilyUnlocked(foregroundApp)) {
                    service.showLockScreen();
                }
            }
            // Schedule the next check
            service.handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    }

    private String getForegroundApp() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // 1000 * 10 gives a window of 10,000 ms ending now.
        long queryStartTime = time - 1000 * 10; // Query usage stats from the last 10 seconds
        List<UsageStats> stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                queryStartTime,
                time
        );

        // An empty result, as returned without usage access, means no lock is applied on this
        // tick.
        if (stats == null || stats.isEmpty()) {
            return null;
        }

        SortedMap<Long, UsageStats> statsByLastUse = new TreeMap<>();
        for (UsageStats usageStats : stats) {
            // Stats are keyed by last-use time, so lastKey gives the newest; for example, A at
            // 1000 and B at 1500 yield B. On equal times the later entry in the list wins.
            statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
        }

        return statsByLastUse.isEmpty() ? null : statsByLastUse.get(statsByLastUse.lastKey()).getPackageName();
    }

    private boolean isAppLocked(String packageName) {
        SharedPreferences sp = getSharedPreferences("locks", MODE_PRIVATE);
        // A missing set reads as empty, so nothing is locked until lockSelectedApps has run.
        Set<String> locked = sp.getStringSet("locked_apps", new HashSet<>());
        return locked.contains(packageName);
    }

    private boolean isTemporarilyUnlocked(String packageName) {
        SharedPreferences sp = getSharedPreferences("unlocks", MODE_PRIVATE);
        long unlockUntil = sp.getLong(packageName, 0);
        // A missing entry reads as 0, which is always past, so the app counts as locked. An expiry
        // equal to now also counts as locked.
        return System.currentTimeMillis() < unlockUntil;
    }

    private void showLockScreen() {
        Intent intent = new Intent(this, LockOverlayActivity.class);
        // Starts from a service context, and starts again on every tick while the lock conditions
        // hold.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY; // Ensure the service restarts if killed by the system
    }
}
