/*
 * Walks the user through three permissions in fixed order: usage access, the accessibility
 * service, then device admin. The shared step field drives both updateStepUI, which skips granted
 * permissions and shows the text for the first missing one, and openCurrentSettingsScreen, which
 * opens the settings screen for that same step. Once every step passes, the outcome goes back to a
 * Unity game object and the activity finishes.
 */
package com.valmebex.joonkids.screentimecontrols;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.UnityPlayer;

public class PermissionGuideActivity extends AppCompatActivity {
    /**
     * Step values: 0 is usage access, 1 is accessibility, 2 is device admin, 3 means completion is
     * pending and 4 means it is already scheduled. The value only increases, so a permission
     * revoked after its step has passed is not asked for again here.
     */
    private int step = 0;

    private TextView policyDisclosure;
    private TextView description;
    private Button button;
    private Button cancelButton;
    private CheckBox consentCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);
        policyDisclosure = findViewById(R.id.policy_disclosure);
        description = findViewById(R.id.permission_description);
        button = findViewById(R.id.permission_button);
        cancelButton = findViewById(R.id.cancel_button);
        consentCheckbox = findViewById(R.id.consent_checkbox);

        // Underline Privacy Policy link
        TextView privacyLink = findViewById(R.id.privacy_policy_link);
        privacyLink.setText(android.text.Html.fromHtml("<u>Privacy Policy</u>"));
        privacyLink.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://www.petgame.example/privacy-policy"));
            startActivity(browserIntent);
        });

        button.setOnClickListener(v -> openCurrentSettingsScreen());
        cancelButton.setOnClickListener(v -> finish());

        // The main button works only while the consent box is checked; unchecking it dims the
        // button to 60% opacity and disables it. The listener fires only on changes, so the
        // button's starting state comes from the layout.
        consentCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            button.setAlpha(isChecked ? 1.0f : 0.6f);
            button.setEnabled(isChecked);
        });

        updateStepUI();
    }

    /**
     * Returning from a settings screen resumes this activity, so the step is checked again to move
     * past a permission the user just granted. onCreate also calls updateStepUI, so on first
     * launch it runs twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateStepUI();
    }

    /**
     * Recurses after each increment, so one call skips every permission already granted. For
     * example, with usage access and accessibility granted, step goes from 0 to 1 to 2 and the
     * step 3 text is shown.
     */
    private void updateStepUI() {
        if (step == 0) {
            if (AndroidFamilyControlsPlugin.isUsageAccessGranted(this)) {
                step++;
                updateStepUI();
            } else {
                policyDisclosure.setText("We request Usage Access to block distracting apps and help your child focus. " +
                "We do not collect any personal or sensitive data.");

                description.setText(android.text.Html.fromHtml(
                        "<b>Step 1 of 3:</b><br>" +
                                "Grant Usage Access so we can know what apps are on this phone.<br><br>" +
                                "Tap below, then find 'Joon Pet Game' in the list and enable permission."));
                button.setText("Open Usage Access Settings");
            }
        } else if (step == 1) {
            if (AndroidFamilyControlsPlugin.isAccessibilityServiceEnabled(this)) {
                step++;
                updateStepUI();
            } else {
                policyDisclosure.setText("We request Accessibility permission to block distracting apps " +
                "and help your child focus. We do not collect any personal or sensitive data.");

                description.setText(android.text.Html.fromHtml(
                        "<b>Step 2 of 3:</b><br>" +
                                "Enable Accessibility Service so we can block the selected apps as they're opened.<br><br>" +
                                "For Samsung phones: Click the button below and then go to 'Installed Apps' > 'Joon Pet Game' > Enable 'Joon Accessibility'.<br><br>" +
                                "For Pixel phones: Click the button below and then select “Joon Pet Game” near the top under “Downloaded Apps” → " +
                                "Toggle on “Use Joon Pet Game” → and select “Allow”"));
                button.setText("Open Accessibility Settings");
            }
        } else if (step == 2) {
            if (AndroidFamilyControlsPlugin.isDeviceAdminEnabled(this)) {
                step++;
                updateStepUI();
            } else {
                policyDisclosure.setText("We request Device Admin to block distracting apps and help your child focus. " +
                        "We do not collect any personal or sensitive data.");
                description.setText(android.text.Html.fromHtml(
                        "<b>Step 3 of 3:</b><br>" +
                                "Activate Device Admin so we can continue blocking apps even when the device is restarted.<br>" +
                                "Note this will restart the app! You can just re-open the parent panel."));
                button.setText("Open Device Admin Settings");
            }
        } else if (step == 3) {
            // Past step 3 a later resume schedules no second completion.
            step++;
            completeAndReturnToUnity();
        }
    }

    /**
     * Steps 3 and above match no case, so the button does nothing once the permission steps are
     * done.
     */
    private void openCurrentSettingsScreen() {
        switch (step) {
            case 0:
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                break;
            case 1:
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
            case 2:
                // The device admin request names this app's receiver component and adds an
                // explanation that the system activation screen shows.
                ComponentName adminComponent = new ComponentName(this, JoonDeviceAdminReceiver.class);
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enable device admin to allow screen time control.");
                startActivity(intent);
                break;
        }
    }

    /**
     * The callback object and method names come from extras on the intent that launched this
     * activity, so the caller must supply them.
     */
    private void completeAndReturnToUnity() {
        Intent intent = getIntent();
        String gameObject = intent.getStringExtra("callbackGameObject");
        String successMethod = intent.getStringExtra("successCallbackName");
        String errorMethod = intent.getStringExtra("errorCallbackName");

        // Runs on the Unity activity's UI thread, so the Handler created inside uses that thread's
        // looper, and the delayed check runs there too.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            new Handler().postDelayed(() -> {
                // Authorization is checked again after the one-second delay instead of relying on
                // the step count. On failure, the error callback gets a fixed message.
                if (AndroidFamilyControlsPlugin.hasAuthorization(PermissionGuideActivity.this)) {
                    UnityPlayer.UnitySendMessage(gameObject, successMethod, "");
                } else {
                    UnityPlayer.UnitySendMessage(gameObject, errorMethod, "Not all permissions granted");
                }
                finish();
            }, 1000);
        });
    }
}
