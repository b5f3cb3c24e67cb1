package data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The searches made, newest first, kept in the app's preferences across restarts.
 */
public class SearchHistory {

    private static final String KEY = "queries";
    private final SharedPreferences prefs;

    public SearchHistory(Context context) {
        prefs = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
    }

    private ArrayList<String> load() {
        ArrayList<String> queries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                queries.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return queries;
    }

    private void store(ArrayList<String> queries) {
        prefs.edit().putString(KEY, new JSONArray(queries).toString()).apply();
    }

    /** Each search as a map with its text under "name". */
    public ArrayList<Map<String, String>> getAll() {
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        for (String query : load()) {
            Map<String, String> row = new HashMap<>();
            row.put("name", query);
            rows.add(row);
        }
        return rows;
    }

    /** Puts the query first; a repeated query moves up instead of showing twice. */
    public void add(String query) {
        ArrayList<String> queries = load();
        queries.remove(query);
        queries.add(0, query);
        store(queries);
    }

    public void remove(String query) {
        ArrayList<String> queries = load();
        queries.remove(query);
        store(queries);
    }

    public void clear() {
        store(new ArrayList<>());
    }
}
