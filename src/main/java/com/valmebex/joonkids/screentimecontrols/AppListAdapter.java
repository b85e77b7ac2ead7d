/*
 * Backs the app picker list by showing each given ApplicationInfo as an icon, a label and a
 * checkbox. Its own set of selected package names is the only record of the user's choice. The set
 * starts from the JSON passed in, changes with row and checkbox taps, and is returned as JSON when
 * AppSelectionActivity saves.
 */
package com.valmebex.joonkids.screentimecontrols;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A custom adapter to display a list of installed applications with checkboxes for selection.
 */
public class AppListAdapter extends BaseAdapter {

    private final Context context;
    private final List<ApplicationInfo> apps;
    /**
     * Holds package names rather than positions, so a choice survives scrolling and row recycling.
     */
    private final Set<String> selectedPackages;

    /**
     * Constructor for the AppListAdapter.
     *
     * @param context   The application context.
     * @param apps      A list of applications to display.
     * @param previousSelectedApps A JSON string containing a list of package names that are already selected.
     */
    public AppListAdapter(Context context, List<ApplicationInfo> apps, String previousSelectedApps) {
        this.context = context;
        this.apps = apps;
        // Use a HashSet for efficient lookups
        this.selectedPackages = new HashSet<>(AppDataUtils.decodeJsonToList(previousSelectedApps));
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Re-use an existing view if possible for better performance
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app_selection, parent, false);
        }

        final ApplicationInfo appInfo = apps.get(position);
        final PackageManager pm = context.getPackageManager();

        ImageView appIcon = convertView.findViewById(R.id.app_icon);
        TextView appName = convertView.findViewById(R.id.app_name);
        final CheckBox checkBox = convertView.findViewById(R.id.app_checkbox);

        appIcon.setImageDrawable(pm.getApplicationIcon(appInfo));
        appName.setText(pm.getApplicationLabel(appInfo));

        // Set the checkbox state based on whether the app is in our selected set
        checkBox.setChecked(selectedPackages.contains(appInfo.packageName));

        // Set listener on the whole row for a better user experience
        convertView.setOnClickListener(v -> {
            // Both listeners are replaced on every bind, so a recycled row acts on its current
            // app. A row tap flips membership and the checkbox together.
            if (selectedPackages.contains(appInfo.packageName)) {
                selectedPackages.remove(appInfo.packageName);
                checkBox.setChecked(false);
            } else {
                selectedPackages.add(appInfo.packageName);
                checkBox.setChecked(true);
            }
        });

        // Also ensure the checkbox itself works correctly
        checkBox.setOnClickListener(v -> {
            // The checkbox has already toggled itself when this runs, so its new state decides
            // whether the package is added or removed.
            if (checkBox.isChecked()) {
                selectedPackages.add(appInfo.packageName);
            } else {
                selectedPackages.remove(appInfo.packageName);
            }
        });

        return convertView;
    }

    /**
     * Gets the final set of selected apps as a JSON string.
     *
     * @return A JSON string representing the list of selected package names, or an empty string if none selected.
     */
    public String getNewSelectedAppData() {
        if (selectedPackages.isEmpty()) {
            // An empty selection gives an empty string, not an empty JSON list, and the caller
            // sends it on unchanged.
            return "";
        }
        // Set order is not kept, so the order of packages in the JSON can differ between saves.
        return AppDataUtils.encodeListToJson(new ArrayList<>(selectedPackages));
    }
}
