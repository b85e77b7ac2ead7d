/*
 * Tests the picker from launchAppPicker to the message it sends on Save. Four apps are installed,
 * three of them launchable, with labels in mixed case, and this package also gets a launcher
 * entry. Each test opens the picker with a prior selection, reads the ListView rows' labels and
 * checkboxes, clicks rows, boxes or buttons, and then inspects the recorded Unity messages.
 */
package com.valmebex.joonkids.screentimecontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 3: the app picker. */
public class AppPickerTest extends PluginTestSupport {

    @Before
    public void installApps() {
        // The lowercase "alpha" checks that sorting ignores case.
        installApp("com.example.beta", "Beta", true);
        installApp("com.example.alpha", "alpha", true);
        installApp("com.example.gamma", "Gamma", true);
        // This app has no launcher entry, so the picker must leave it out.
        installApp("com.example.service", "A service", false);
        // This package gets a launch intent, so only the own-package check keeps it off the list.
        addLauncher(app.getPackageName());
    }

    private AppSelectionActivity openPicker(String previous) {
        AndroidFamilyControlsPlugin.launchAppPicker(UnityPlayer.currentActivity, previous, "Picker", "OnSaved", "OnError");
        AppSelectionActivity picker = Robolectric.buildActivity(AppSelectionActivity.class, nextStartedActivity()).setup().get();
        advance(0);
        return picker;
    }

    private List<View> rows(AppSelectionActivity picker) {
        // The rows are read as the ListView's laid-out children, which is enough for three apps.
        ListView list = picker.findViewById(R.id.app_list_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private String label(View row) {
        return ((TextView) row.findViewById(R.id.app_name)).getText().toString();
    }

    private CheckBox box(View row) {
        return row.findViewById(R.id.app_checkbox);
    }

    /** The JSON of the last message the game got, as a set of package names. */
    private Set<String> savedPackages() {
        // A message looks like UnitySendMessage(Picker, OnSaved, "...") with the JSON between the
        // first and the last quote. The quotes inside the JSON sit between those two, so they are
        // kept.
        String message = unityMessages().trim();
        return new HashSet<>(AppDataUtils.decodeJsonToList(
                message.substring(message.indexOf('"') + 1, message.lastIndexOf('"'))));
    }

    @Test
    public void pickerListsLaunchableAppsByLabelAndSavesTheCheckedOnes() {
        AppSelectionActivity picker = openPicker("[\"com.example.beta\"]");
        List<View> rows = rows(picker);
        List<String> labels = new ArrayList<>();
        for (View row : rows) {
            labels.add(label(row));
        }
        // A case-sensitive sort would put "alpha" after "Gamma". Ignoring case gives alpha, Beta,
        // Gamma.
        assertEquals(List.of("alpha", "Beta", "Gamma"), labels);
        // Only beta was in the prior selection, so only the second row starts checked.
        assertEquals(List.of(false, true, false), List.of(box(rows.get(0)).isChecked(),
                box(rows.get(1)).isChecked(), box(rows.get(2)).isChecked()));

        rows.get(0).performClick();
        picker.findViewById(R.id.save_button).performClick();
        assertTrue(unityMessages().startsWith("UnitySendMessage(Picker, OnSaved, "));
        // The packages are compared as a set, so the test does not depend on the order the adapter
        // writes them in.
        assertEquals(Set.of("com.example.alpha", "com.example.beta"), savedPackages());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void rowAndBoxTapsToggleAndSavingNothingSendsAnEmptyString() {
        AppSelectionActivity picker = openPicker("[\"com.example.beta\"]");
        View alpha = rows(picker).get(0);
        View beta = rows(picker).get(1);
        // Unchecking beta's box and then toggling alpha by row, row, box and box leaves nothing
        // checked. Toggling alpha's box twice shows that a box tap also flips the selection.
        box(beta).performClick();
        alpha.performClick();
        assertTrue(box(alpha).isChecked());
        alpha.performClick();
        box(alpha).performClick();
        box(alpha).performClick();

        picker.findViewById(R.id.save_button).performClick();
        // With nothing checked, the payload is an empty string, not an empty JSON array.
        assertEquals("UnitySendMessage(Picker, OnSaved, \"\")" + System.lineSeparator(), unityMessages());
    }

    @Test
    public void cancelAndSaveWithoutAGameActivityCloseWithoutAMessage() {
        // A null prior selection opens the picker with no row checked.
        AppSelectionActivity cancelled = openPicker(null);
        rows(cancelled).get(0).performClick();
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancelled.isFinishing());

        AppSelectionActivity orphaned = openPicker("[\"com.example.beta\"]");
        // Clearing the current activity sends Save down its early return, which finishes the
        // picker and sends no message.
        UnityPlayer.currentActivity = null;
        orphaned.findViewById(R.id.save_button).performClick();
        assertTrue(orphaned.isFinishing());
        assertEquals("", unityMessages());
    }
}
