/*
 * Keeps finished downloads as one JSON array string under completed_downloads in the private
 * DownloadDataManager preferences. saveCompletedDownload renames a download entry's keys to the
 * record's own names, drops a stored record with the same url, appends the new one and rewrites
 * the whole array. getCompletedDownloads keeps only the records whose file, found from the url
 * through P_Download.getFilePath, still exists. read parses the stored array back into string
 * maps.
 */
package com.quatator.app.utils;

import android.content.Context;

import com.quatator.app.download.Downloading_Data;
import com.quatator.app.download.P_Download;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of completed downloads that the player reads (id, episode, names and images of what
 * was downloaded). The download service writes one record per finished download.
 */
public class DownloadDataManager {

    private static final String PREFS = "DownloadDataManager";
    private static final String KEY = "completed_downloads";

    /** Stores the record of a finished Downloading_Data entry, replacing one of the same URL. */
    public static void saveCompletedDownload(Context context, HashMap<String, String> entry) {
        HashMap<String, String> record = new HashMap<>();
        record.put("id", entry.get("movie_id"));
        record.put("episode_id", entry.get("episode_id"));
        record.put("title", entry.get("Title"));
        // When P_Download.isNull gives "" for Type, the record stores "0"; otherwise it keeps the
        // raw Type.
        record.put("type", P_Download.isNull(entry.get("Type")).isEmpty() ? "0" : entry.get("Type"));
        record.put("episode_name", entry.get("episode_name"));
        record.put("movie_name", entry.get("Name"));
        record.put("movie_thumbnail_image", entry.get("movieThumbnailImage"));
        record.put("movie_poster_image", entry.get("moviePosterImage"));
        record.put("show_name", entry.get("s_name"));
        record.put("url", entry.get("URL"));

        ArrayList<HashMap<String, String>> records = read(context);
        for (int i = 0; i < records.size(); i++) {
            // Only the first record with a matching url is removed, and the new one goes to the
            // end, so a re-saved download moves to the last position.
            if (P_Download.isNull(record.get("url")).equals(records.get(i).get("url"))) {
                records.remove(i);
                break;
            }
        }
        records.add(record);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, Downloading_Data.arrayList_to_json_string(records)).apply();
    }

    /** The records whose downloaded file is still there. */
    public static ArrayList<HashMap<String, String>> getCompletedDownloads(Context context) {
        ArrayList<HashMap<String, String>> present = new ArrayList<>();
        for (HashMap<String, String> record : read(context)) {
            // Records whose file has gone stay stored; they are only left out of the returned
            // list.
            if (new File(P_Download.getFilePath(context, record.get("url"))).exists()) {
                present.add(record);
            }
        }
        return present;
    }

    private static ArrayList<HashMap<String, String>> read(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        ArrayList<HashMap<String, String>> records = new ArrayList<>();
        // No stored key gives "" and so an empty list.
        if (json.isEmpty()) {
            return records;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, String> record = new HashMap<>();
                for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns non-string JSON values into text, so every field comes back
                    // as a string.
                    record.put(key, object.getString(key));
                }
                records.add(record);
            }
        } catch (JSONException e) {
            // Keeps the records read before the error.
        }
        return records;
    }
}
