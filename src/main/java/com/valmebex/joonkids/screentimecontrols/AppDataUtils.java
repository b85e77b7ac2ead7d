/*
 * Converts between a list of package names and the JSON array form that the Unity layer and the
 * app picker pass around, such as ["com.example.a","com.example.b"].
 */
package com.valmebex.joonkids.screentimecontrols;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class AppDataUtils {

    /**
     * Reads a JSON array of package names. A null or empty string, as the picker passes when
     * nothing was selected, gives an empty list; so does text that is not a JSON array.
     */
    public static List<String> decodeJsonToList(String json) {
        List<String> packages = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return packages;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                packages.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.e("AppDataUtils", "Not a JSON list of package names: " + json, e);
        }
        return packages;
    }

    /**
     * Writes the package names as a JSON array.
     */
    public static String encodeListToJson(List<String> packages) {
        return new JSONArray(packages).toString();
    }
}
