/*
 * Picker launched by AndroidFamilyControlsPlugin.launchAppPicker. It reads the callback names and
 * the prior selection from intent extras, lists every installed app that has a launch intent
 * except this app, sorts them by label and hands them to AppListAdapter. Saving sends the
 * adapter's JSON to the named Unity object and method, and cancelling closes the screen without
 * sending anything.
 */
package com.valmebex.joonkids.screentimecontrols;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ValmeBex.JoonKids.BuildConfig;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The AppSelectionActivity scans for all installed launchable apps (except this one) and displays them in a
 * list for the user to select.
 */
public class AppSelectionActivity extends AppCompatActivity {

    private ListView appListView;
    private Button cancelButton;
    private Button saveButton;
    private AppListAdapter adapter;
    private List<ApplicationInfo> apps;
    private String previousAppData;
    private String callbackGameObject;
    private String successCallbackName;
    private String errorCallbackName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get data passed from Unity
        Intent intent = getIntent();
        // These keys must match the ones put by launchAppPicker; a missing extra comes back null.
        previousAppData = intent.getStringExtra("previous_app_data");
        callbackGameObject = intent.getStringExtra("callback_game_object");
        successCallbackName = intent.getStringExtra("success_callback_name");
        errorCallbackName = intent.getStringExtra("error_callback_name");

        // Set the UI layout for this activity
        setContentView(R.layout.activity_app_selection);

        // Initialize UI components
        appListView = findViewById(R.id.app_list_view);
        cancelButton = findViewById(R.id.cancel_button);
        saveButton = findViewById(R.id.save_button);

        // Get the list of all installed applications
        PackageManager pm = getPackageManager();
        apps = new ArrayList<>();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Filter to get only user-launchable apps and exclude our own app
        for (ApplicationInfo app : installedApps) {
            // A non-null launch intent means the app can be opened from the launcher.
            if (pm.getLaunchIntentForPackage(app.packageName) != null && !app.packageName.equals(BuildConfig.APPLICATION_ID)) {
                apps.add(app);
            }
        }

        // Sort the list of apps alphabetically by their display name for better user experience
        for (int i = 0; i < apps.size() - 1; i++) {
            // This is a bubble sort: each outer pass moves the largest remaining label to the end,
            // so after pass i the last i+1 items are in their final place. Labels are fetched
            // again on every comparison.
            for (int j = 0; j < apps.size() - 1 - i; j++) {
                String name1 = pm.getApplicationLabel(apps.get(j)).toString();
                String name2 = pm.getApplicationLabel(apps.get(j + 1)).toString();
                // The comparison ignores case, so "camera" sorts before "Clock", whereas a
                // case-sensitive compare would put "Clock" first.
                if (name1.compareToIgnoreCase(name2) > 0) {
                    ApplicationInfo temp = apps.get(j);
                    apps.set(j, apps.get(j + 1));
                    apps.set(j + 1, temp);
                }
            }
        }

        // Set up the custom adapter to populate the ListView
        adapter = new AppListAdapter(this, apps, previousAppData);
        appListView.setAdapter(adapter);

        // Set up button listeners
        cancelButton.setOnClickListener(v -> {
            // Just close the activity if the user cancels
            finish();
        });

        // Saving with nothing checked sends an empty string rather than an empty JSON list.
        saveButton.setOnClickListener(v -> {
            // Get the final list of selected apps from the adapter
            String selectedData = adapter.getNewSelectedAppData();

            // Send the results back to Unity on its UI thread
            if (UnityPlayer.currentActivity == null) {
                // If Unity context is gone, just close this activity.
                finish();
                // Without a live Unity activity the selection is dropped and nothing is sent.
                return;
            }

            // The message is sent from Unity's activity UI thread, and finish runs after it in the
            // same task, so the picker closes only once the message has gone.
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                UnityPlayer.UnitySendMessage(callbackGameObject, successCallbackName, selectedData);
                // Finish the activity after sending the message
                finish();
            });
        });
    }
}
