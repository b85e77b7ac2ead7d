/*
 * Base class for the plug-in tests, run under Robolectric. Before each test it takes the
 * application, redirects System.out into a buffer so that what UnityPlayer.UnitySendMessage prints
 * can be read back through unityMessages, denies usage access and gives UnityPlayer a live
 * activity. The helpers switch the three grants (the usage-stats app op, the accessibility
 * settings and device admin) and install fake packages through the shadow PackageManager. After
 * each test restoreOut puts the real output stream back.
 */
package com.valmebex.joonkids.screentimecontrols;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/**
 * Sets up the device as a test needs it (the three grants, installed apps) and records what the
 * Unity stand-in prints, which is what the game would receive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestSupport {
    protected Application app;
    /**
     * Collects everything printed during one test; JUnit creates a new test object for each test,
     * so the buffer starts empty each time.
     */
    private final ByteArrayOutputStream unityOutput = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        originalOut = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(unityOutput, true));
        // Robolectric allows every app op unless told otherwise; a new device has no usage access.
        setUsageAccess(false);
        // setup() takes the activity through create, start and resume, so code that uses the
        // game's activity finds one in a resumed state.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreOut() {
        // Without this, the runner and later tests would keep printing into this test's buffer.
        System.setOut(originalOut);
    }

    /** Everything the game has been sent so far. */
    protected String unityMessages() {
        return unityOutput.toString();
    }

    protected void setUsageAccess(boolean allowed) {
        // Sets the op for this app's own uid and package; denial uses MODE_IGNORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Lets a test set the global switch (1 or 0) and the enabled-services list separately, for
     * example the switch on with an empty list.
     */
    protected void setAccessibility(int enabled, String services) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, enabled);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
    }

    protected void enableAccessibility() {
        // flattenToString gives the "package/class" form that the enabled-services setting holds.
        setAccessibility(1, new ComponentName(app, JoonAccessibilityService.class).flattenToString());
    }

    protected ComponentName admin() {
        return new ComponentName(app, JoonDeviceAdminReceiver.class);
    }

    protected void activateAdmin() {
        // Marks admin() as active in the shadow DevicePolicyManager.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin());
    }

    protected void grantAll() {
        setUsageAccess(true);
        enableAccessibility();
        activateAdmin();
    }

    /** Installs an app with the given label, with a launcher activity when launchable. */
    protected void installApp(String packageName, String label, boolean launchable) {
        // Keeps the PackageInfo minimal; loadLabel returns nonLocalizedLabel when it is set, so
        // the given label is what the plug-in reads.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            addLauncher(packageName);
        }
    }

    protected void addLauncher(String packageName) {
        // The activity is named packageName + ".Main", for example "com.example.game.Main".
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is registered first and the MAIN/LAUNCHER filter is then attached to it, so
        // a launcher query resolves to this package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The next activity or screen the plug-in asked Android to start, or null. */
    protected Intent nextStartedActivity() {
        // Returns the oldest recorded start, so repeated calls go through the starts in order.
        return shadowOf(app).getNextStartedActivity();
    }

    protected void advance(long millis) {
        // Moves Robolectric's clock forward and runs the main-looper tasks that fall due within
        // that span, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
