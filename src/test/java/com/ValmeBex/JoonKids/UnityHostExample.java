/*
 * Runs the plug-in's calls in the order the game makes them and prints each result instead of
 * asserting it. A plain Robolectric activity is set as UnityPlayer.currentActivity, and every
 * static plug-in method is called with it. Any screen a call starts is built from the Intent that
 * the shadow application recorded, so the screen reads the same extras it would on a device. The
 * walkthrough covers authorization, the picker, locking, the two unlock calls, the session calls
 * and then audio.
 */
package com.ValmeBex.JoonKids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.ValmeBex.JoonKids.audiomanager.AudioSessionManager;
import com.unity3d.player.UnityPlayer;
import com.valmebex.joonkids.screentimecontrols.AndroidFamilyControlsPlugin;
import com.valmebex.joonkids.screentimecontrols.AppSelectionActivity;
import com.valmebex.joonkids.screentimecontrols.PermissionGuideActivity;
import com.valmebex.joonkids.screentimecontrols.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Set;

/**
 * The start: does the Unity game's part and no more. The game's current activity calls the
 * plug-in's static methods; the screens they start are opened from the Intents they sent, as
 * Android would. Run it with the README's start command; -Dapps gives the JSON list of packages.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // The value must be a JSON array string, because the picker, the lock call and both unlock
        // calls all receive it unchanged.
        String apps = System.getProperty("apps", "[\"com.example.a\",\"com.example.b\"]");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Without a current activity, the picker's Save would finish without sending anything.
        UnityPlayer.currentActivity = game;
        // The shadow records each startActivity, and getNextStartedActivity hands them back oldest
        // first, so each read must follow the call that started that screen.
        ShadowApplication android = shadowOf(game.getApplication());

        System.out.println("hasAuthorization: " + AndroidFamilyControlsPlugin.hasAuthorization(game));

        AndroidFamilyControlsPlugin.requestAuthorization(game, "FamilyControls", "OnAuthorized", "OnAuthorizationFailed");
        PermissionGuideActivity guide =
                Robolectric.buildActivity(PermissionGuideActivity.class, android.getNextStartedActivity()).setup().get();
        System.out.println("requestAuthorization shows: "
                + ((TextView) guide.findViewById(R.id.permission_description)).getText().toString().replace('\n', ' '));
        // Cancel closes the guide without sending a callback, so the run moves on to the picker.
        guide.findViewById(R.id.cancel_button).performClick();

        AndroidFamilyControlsPlugin.launchAppPicker(game, apps, "FamilyControls", "OnAppsPicked", "OnAppPickFailed");
        AppSelectionActivity picker =
                Robolectric.buildActivity(AppSelectionActivity.class, android.getNextStartedActivity()).setup().get();
        System.out.println("launchAppPicker: pressing Save");
        // Save sends the adapter's selection to FamilyControls.OnAppsPicked on the game activity's
        // UI thread and then finishes the picker.
        picker.findViewById(R.id.save_button).performClick();

        // The JSON string goes in as the only element of the list, and the printed set is read
        // back from the same "locks" preferences that AppMonitorService polls.
        AndroidFamilyControlsPlugin.lockSelectedApps(game, List.of(apps));
        System.out.println("lockSelectedApps locked: "
                + game.getSharedPreferences("locks", Context.MODE_PRIVATE).getStringSet("locked_apps", Set.of()));
        System.out.println("unlockAppsTemporarily for 30 minutes returned: "
                + AndroidFamilyControlsPlugin.unlockAppsTemporarily(game, apps, 30));
        System.out.println("unlockMultipleRewardAppsTemporarily for 15 minutes returned: "
                + AndroidFamilyControlsPlugin.unlockMultipleRewardAppsTemporarily(game, List.of(apps), 15));
        System.out.println("hasActiveSession: " + AndroidFamilyControlsPlugin.hasActiveSession(game));
        // The second hasActiveSession print shows whether endActiveSession cleared what the first
        // print saw.
        AndroidFamilyControlsPlugin.endActiveSession(game);
        System.out.println("endActiveSession, then hasActiveSession: " + AndroidFamilyControlsPlugin.hasActiveSession(game));

        AudioSessionManager.allowAudioMixing(game);
        AudioSessionManager.releaseAudioFocus();
        System.out.println("allowAudioMixing and releaseAudioFocus done");
    }
}
