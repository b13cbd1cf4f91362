package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Key-value store on one SharedPreferences file, shared by every screen. String lists are kept
 * as JSON arrays. Each call to getInstance wraps the same file, so no state lives here.
 */
public class HistoryStore {

    private final SharedPreferences preferences;

    private HistoryStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("history_store", Context.MODE_PRIVATE);
    }

    public static HistoryStore getInstance(Context context) {
        return new HistoryStore(context);
    }

    /**
     * Returns a new list on every call, empty when the key is absent, so callers may change it.
     */
    public ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A null list removes the key, so it reads back as an empty list.
     */
    public void putList(String key, ArrayList<String> list) {
        if (list == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, new JSONArray(list).toString()).apply();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
