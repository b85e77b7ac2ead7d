/*
 * Static entry points for the Unity layer to manage app locking: they check the three permissions
 * locking needs, open the permission guide and app picker, and read and write two private
 * preference files that AppMonitorService polls. The "locks" file holds one string set,
 * "locked_apps", of package names, and the "unlocks" file maps each package name to an
 * epoch-millisecond expiry. Locking writes the set and then starts the monitor, while unlocking
 * only writes expiries. A package is blocked while it is in the set and its expiry is absent or
 * past.
 */
package com.valmebex.joonkids.screentimecontrols;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AndroidFamilyControlsPlugin {

    /**
     * Checks if all required permissions for app locking are granted.
     *
     * @param context The application context.
     * @return true if all permissions are granted, false otherwise.
     */
    public static boolean hasAuthorization(Context context) {
        // All three checks must pass, and evaluation stops at the first one that fails, in the
        // order shown.
        return isUsageAccessGranted(context) &&
               isAccessibilityServiceEnabled(context) &&
               isDeviceAdminEnabled(context);
    }

    /**
     * Starts the PermissionGuideActivity to guide the user through granting permissions.
     *
     * @param context           The application context.
     * @param callbackGameObject The name of the Unity GameObject to send messages to.
     * @param successCallback   The method name to call on success.
     * @param errorCallback     The method name to call on error.
     */
    public static void requestAuthorization(Context context, String callbackGameObject, String successCallback, String errorCallback) {
        Intent intent = new Intent(context, PermissionGuideActivity.class);
        // The context may not be an activity, and starting an activity from a non-activity context
        // without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These camelCase extra keys differ from the snake_case keys used for the app picker; each
        // set must match what its target activity reads.
        intent.putExtra("callbackGameObject", callbackGameObject);
        intent.putExtra("successCallbackName", successCallback);
        intent.putExtra("errorCallbackName", errorCallback);
        context.startActivity(intent);
    }

    /**
     * Launches the AppSelectionActivity to allow the user to choose apps.
     *
     * @param context             The application context.
     * @param previousSelectedApp A JSON string of previously selected app package names.
     * @param callbackGameObject  The name of the Unity GameObject to send messages to.
     * @param successCallback     The method name to call on success.
     * @param errorCallback       The method name to call on error.
     */
    public static void launchAppPicker(Context context, String previousSelectedApp, String callbackGameObject, String successCallback, String errorCallback) {
        Intent intent = new Intent(context, AppSelectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // AppSelectionActivity reads these exact keys and passes this JSON to AppListAdapter to
        // pre-check rows.
        intent.putExtra("previous_app_data", previousSelectedApp);
        intent.putExtra("callback_game_object", callbackGameObject);
        intent.putExtra("success_callback_name", successCallback);
        intent.putExtra("error_callback_name", errorCallback);
        context.startActivity(intent);
    }

    /**
     * Locks the provided list of apps and starts the monitoring service.
     *
     * @param context             The application context.
     * @param selectedApplication A list of app data strings (each a JSON list).
     */
    public static void lockSelectedApps(Context context, List<String> selectedApplication) {
        // The set merges packages that appear in more than one entry, so each is stored once.
        Set<String> packagesToLock = new HashSet<>();
        for (String appData : selectedApplication) {
            packagesToLock.addAll(AppDataUtils.decodeJsonToList(appData));
        }

        SharedPreferences locks = context.getSharedPreferences("locks", Context.MODE_PRIVATE);
        // Replaces the whole locked set rather than adding to it, so a package left out of this
        // call stops being locked. The set is saved even when the monitor start that follows
        // returns early for lack of usage access.
        locks.edit().putStringSet("locked_apps", packagesToLock).apply();

        // Start the background monitoring service
        AppMonitorService.initializeAndStart(context);
    }

    /**
     * Temporarily unlocks the given apps for a specified duration.
     *
     * @param context                 The application context.
     * @param selectedApplicationsData A JSON string of the apps to unlock.
     * @param unlockDurationMinutes   The duration of the unlock in minutes.
     * @return Always returns null.
     */
    public static String unlockAppsTemporarily(Context context, String selectedApplicationsData, int unlockDurationMinutes) {
        // The 60L makes the product long, so large minute counts do not overflow int. For 30
        // minutes the expiry is now plus 30 × 60 × 1000 = 1,800,000 ms.
        long unlockUntil = System.currentTimeMillis() + (unlockDurationMinutes * 60L * 1000L);
        SharedPreferences.Editor editor = context.getSharedPreferences("unlocks", Context.MODE_PRIVATE).edit();

        // Only the listed packages get a new expiry, which overwrites any earlier one; other
        // entries stay. A zero or negative duration writes an expiry at or before now, which the
        // monitor treats as locked.
        List<String> appsToUnlock = AppDataUtils.decodeJsonToList(selectedApplicationsData);
        for (String pkg : appsToUnlock) {
            editor.putLong(pkg, unlockUntil);
        }

        editor.apply();
        // The String return type only ever carries null here.
        return null;
    }

    /**
     * Temporarily unlocks multiple reward apps for a specified duration.
     *
     * @param context                         The application context.
     * @param selectedApplicationsDataStrings A list of JSON strings, each representing apps to unlock.
     * @param unlockDurationMinutes           The duration of the unlock in minutes.
     * @return Always returns null.
     */
    public static String unlockMultipleRewardAppsTemporarily(Context context, List<String> selectedApplicationsDataStrings, int unlockDurationMinutes) {
        Set<String> packagesToUnlock = new HashSet<>();
        for (String data : selectedApplicationsDataStrings) {
            // Each entry is decoded separately and merged, so a package named in several reward
            // entries gets one expiry, the same one for all.
            packagesToUnlock.addAll(AppDataUtils.decodeJsonToList(data));
        }

        long unlockUntil = System.currentTimeMillis() + (unlockDurationMinutes * 60L * 1000L);
        SharedPreferences.Editor editor = context.getSharedPreferences("unlocks", Context.MODE_PRIVATE).edit();

        for (String pkg : packagesToUnlock) {
            editor.putLong(pkg, unlockUntil);
        }

        editor.apply();
        return null;
    }

    /**
     * Immediately ends any active temporary unlocking session by clearing all unlock times.
     *
     * @param context The application context.
     */
    public static void endActiveSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("unlocks", Context.MODE_PRIVATE).edit();
        // Removing every expiry makes each locked package blocked again at the monitor's next
        // check.
        editor.clear();
        editor.apply();
    }

    /**
     * Checks if there are any active temporary unlocking sessions.
     *
     * @param context The application context.
     * @return true if there is at least one active session, false otherwise.
     */
    public static boolean hasActiveSession(Context context) {
        SharedPreferences unlocks = context.getSharedPreferences("unlocks", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = unlocks.edit();
        long now = System.currentTimeMillis();
        boolean active = false;

        // Clean up expired sessions
        for (String pkg : unlocks.getAll().keySet()) {
            long expire = unlocks.getLong(pkg, 0);
            // The comparison is strictly greater, matching the monitor, which treats an expiry
            // equal to the current time as already locked.
            if (expire > now) {
                active = true;
            } else {
                editor.remove(pkg);
            }
        }

        // Expired keys are removed even when the result is true, so this query also prunes the
        // file.
        editor.apply();
        return active;
    }

    // --- Helper Methods for Permission Checks ---

    /**
     * Checks if Usage Access permission is granted.
     */
    public static boolean isUsageAccessGranted(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns the mode instead of throwing, and any mode other than
            // MODE_ALLOWED, including MODE_DEFAULT, counts as not granted.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // Any failure, such as a missing system service, counts as not granted.
            return false;
        }
    }

    /**
     * Checks if our Accessibility service is enabled.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting is treated as accessibility being switched off.
            return false;
        }

        if (accessibilityEnabled == 1) {
            String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (services != null) {
                // The enabled-services value is a single string of component names. A
                // case-insensitive substring match on this package name counts as enabled, and the
                // particular service class is not checked.
                return services.toLowerCase().contains(context.getPackageName().toLowerCase());
            }
        }
        return false;
    }

    /**
     * Checks if our Device Admin receiver is active.
     */
    public static boolean isDeviceAdminEnabled(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComp = new ComponentName(context, JoonDeviceAdminReceiver.class);
        // A null policy manager counts as not enabled rather than throwing.
        return dpm != null && dpm.isAdminActive(adminComp);
    }
}
