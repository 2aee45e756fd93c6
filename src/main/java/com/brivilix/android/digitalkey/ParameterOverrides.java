/*
 * Reads the face-capture overrides from their own preferences file and returns them as a
 * name-to-integer map. Each load call builds a new map from what is stored at that moment.
 */
package com.brivilix.android.digitalkey;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Capture settings that override the face-capture defaults: the integer entries of the
 * "ParameterOverrides" preferences.
 */
public class ParameterOverrides {
    private final SharedPreferences preferences;

    public ParameterOverrides(Context context) {
        preferences = context.getSharedPreferences("ParameterOverrides", Context.MODE_PRIVATE);
    }

    public Map<String, Integer> load() {
        Map<String, Integer> overrides = new HashMap<>();
        // Entries of any other stored type, such as strings, booleans, longs or floats, are
        // skipped, so they never override anything. An empty file yields an empty map.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                overrides.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
        return overrides;
    }
}
