/*
 * Tests the three grants that hasAuthorization requires, namely usage access, an enabled
 * accessibility service for this package and an active device admin. It also covers
 * PermissionGuideActivity, which asks for the first missing grant, and the manifest entry for
 * JoonDeviceAdminReceiver. The guide is built from the Intent that requestAuthorization started.
 * The tests tick the consent box before pressing the permission button, pause and resume the guide
 * as if returning from Settings, and move the clock to reach the guide's delayed callback.
 */
package com.valmebex.joonkids.screentimecontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Jobs 1, 2 and 12: the three grants, the guide that asks for them, and the device admin. */
public class AuthorizationTest extends PluginTestSupport {

    /**
     * The controller is returned rather than the activity, so tests can pause and resume the guide
     * as if the user came back from Settings.
     */
    private ActivityController<PermissionGuideActivity> openGuide() {
        AndroidFamilyControlsPlugin.requestAuthorization(UnityPlayer.currentActivity, "Auth", "OnGranted", "OnDenied");
        return Robolectric.buildActivity(PermissionGuideActivity.class, nextStartedActivity()).setup();
    }

    private String stepText(PermissionGuideActivity guide) {
        return ((TextView) guide.findViewById(R.id.permission_description)).getText().toString();
    }

    private Intent consentAndOpenSettings(PermissionGuideActivity guide) {
        ((CheckBox) guide.findViewById(R.id.consent_checkbox)).setChecked(true);
        guide.findViewById(R.id.permission_button).performClick();
        return nextStartedActivity();
    }

    @Test
    public void hasAuthorizationWhenAllThreeGrantsArePresent() {
        grantAll();
        assertTrue(AndroidFamilyControlsPlugin.hasAuthorization(app));
    }

    @Test
    public void hasAuthorizationIsFalseWhenAnyOneGrantIsMissing() {
        // Each grant is removed in turn while the others are present, which shows that all three
        // are needed.
        grantAll();
        setUsageAccess(false);
        assertFalse(AndroidFamilyControlsPlugin.hasAuthorization(app));

        setUsageAccess(true);
        // An accessibility flag of 0 counts as off even when the listed service belongs to this
        // package.
        setAccessibility(0, app.getPackageName());
        assertFalse(AndroidFamilyControlsPlugin.hasAuthorization(app));

        enableAccessibility();
        app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin());
        assertFalse(AndroidFamilyControlsPlugin.hasAuthorization(app));
    }

    @Test
    public void accessibilityCountsOnlyWhenEnabledForThisPackageInAnyCase() {
        assertFalse(AndroidFamilyControlsPlugin.isAccessibilityServiceEnabled(app));
        // A service from another package does not count. This package in lowercase with any
        // service name after the slash does, so the match ignores case.
        setAccessibility(1, "com.example.other/com.example.other.Service");
        assertFalse(AndroidFamilyControlsPlugin.isAccessibilityServiceEnabled(app));
        setAccessibility(1, app.getPackageName().toLowerCase() + "/.SomeService");
        assertTrue(AndroidFamilyControlsPlugin.isAccessibilityServiceEnabled(app));
    }

    @Test
    public void guideAsksForTheFirstMissingGrantAndReportsSuccessASecondAfterAllAreGiven() {
        ActivityController<PermissionGuideActivity> controller = openGuide();
        PermissionGuideActivity guide = controller.get();
        // With no grants, the guide opens on usage access, the first of the three steps.
        assertTrue(stepText(guide).startsWith("Step 1 of 3"));
        assertFalse(guide.findViewById(R.id.permission_button).isEnabled());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, consentAndOpenSettings(guide).getAction());

        grantAll();
        // Resuming after all grants are given schedules the success report. At 999 ms nothing has
        // been sent, and at 1000 ms the empty-payload success arrives and the guide finishes.
        controller.pause().resume();
        advance(999);
        assertEquals("", unityMessages());
        advance(1);
        assertEquals("UnitySendMessage(Auth, OnGranted, \"\")" + System.lineSeparator(), unityMessages());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideStartsAtAccessibilityWhenUsageAccessIsGivenAndAdvancesOnResume() {
        // With usage access already given, the guide skips to step 2. Enabling accessibility and
        // resuming moves it to step 3.
        setUsageAccess(true);
        ActivityController<PermissionGuideActivity> controller = openGuide();
        assertTrue(stepText(controller.get()).startsWith("Step 2 of 3"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, consentAndOpenSettings(controller.get()).getAction());

        enableAccessibility();
        controller.pause().resume();
        assertTrue(stepText(controller.get()).startsWith("Step 3 of 3"));
    }

    @Test
    public void consentBoxEnablesTheButtonAndUncheckingDimsIt() {
        PermissionGuideActivity guide = openGuide().get();
        CheckBox consent = guide.findViewById(R.id.consent_checkbox);
        Button button = guide.findViewById(R.id.permission_button);
        // Checking consent enables the button at full opacity, and unchecking disables it and dims
        // it to 0.6.
        consent.setChecked(true);
        assertTrue(button.isEnabled());
        assertEquals(1.0f, button.getAlpha(), 0f);
        consent.setChecked(false);
        assertFalse(button.isEnabled());
        assertEquals(0.6f, button.getAlpha(), 0f);
    }

    @Test
    public void guideOpenedWithAllGrantsReportsOnceAndSendsTheErrorWhenAGrantIsLostBeforeThen() {
        grantAll();
        PermissionGuideActivity guide = openGuide().get();
        // Usage access is revoked after the report is scheduled, and the error callback follows,
        // so the grants are checked again when the delayed report runs, not when it is scheduled.
        setUsageAccess(false);
        advance(1000);
        assertEquals("UnitySendMessage(Auth, OnDenied, \"Not all permissions granted\")" + System.lineSeparator(),
                unityMessages());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void privacyLinkOpensTheBrowserAndCancelClosesWithoutAMessage() {
        PermissionGuideActivity guide = openGuide().get();
        guide.findViewById(R.id.privacy_policy_link).performClick();
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.petgame.example/privacy-policy"), browser.getData());

        // Cancel finishes the guide, and even 2000 ms later no callback is sent and no activity is
        // started.
        guide.findViewById(R.id.cancel_button).performClick();
        assertTrue(guide.isFinishing());
        advance(2000);
        assertEquals("", unityMessages());
        assertNull(nextStartedActivity());
    }

    @Test
    public void deviceAdminIsDeclaredWithItsPolicyAndTheGuidesThirdStepAsksToActivateIt() throws Exception {
        // Exactly one receiver in this package handles device-admin-enabled, and it is guarded by
        // BIND_DEVICE_ADMIN. DeviceAdminInfo reads its policy metadata, which is why the test
        // declares throws Exception.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, receivers.size());
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receivers.get(0).activityInfo.permission);
        assertEquals(admin(), new DeviceAdminInfo(app, receivers.get(0)).getComponent());

        // Usage access and accessibility are given first, so the consented button press belongs to
        // the third step, which asks the system to add admin() as device admin.
        setUsageAccess(true);
        enableAccessibility();
        Intent request = consentAndOpenSettings(openGuide().get());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin(), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }
}
