/*
 * Keeps the finished downloads as one JSON array string under Share_Download in the
 * Downloaded_Data preferences. Every change reads the whole list, edits it in memory and writes it
 * all back through save, which uses Downloading_Data's serializer. Entries are flat string maps,
 * and "URL" identifies an entry when one is removed.
 */
package com.quatator.app.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The finished downloads: the Downloading_Data entries the download service completed, kept as a
 * JSON list in their own preference file (Downloading_Data is its twin).
 */
public class Downloaded_Data {

	public static final String PREFERENCES_Download = "Downloaded_Data";
	public static final String Share_Download = "Downloaded_Data_Array";

	//// Add data
	public static void addDownload(Context mContext, HashMap<String, String> hashMapData) {
		// Duplicates are not checked, so adding the same URL twice stores two entries.
		ArrayList<HashMap<String, String>> list = getArray(mContext);
		list.add(hashMapData);
		save(mContext, list);
	}

	//// Remove data
	public static void removeDownload(Context mContext, String sURL) {
		// Only the first entry with this URL is removed. A null or unknown URL leaves the list as
		// it was, but it is still written back.
		ArrayList<HashMap<String, String>> list = getArray(mContext);
		for (int i = 0; i < list.size(); i++) {
			if (sURL != null && sURL.equals(list.get(i).get("URL"))) {
				list.remove(i);
				break;
			}
		}
		save(mContext, list);
	}

	//// Get data
	public static ArrayList<HashMap<String, String>> getArray(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE);
		String sJson = prefs.getString(Share_Download, "");
		ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
		// A missing key reads as an empty list.
		if (sJson.equals("")) {
			return mylist;
		}
		try {
			JSONArray results = new JSONArray(sJson);
			for (int i = 0; i < results.length(); i++) {
				JSONObject jsonObject = results.getJSONObject(i);
				Iterator<String> keys = jsonObject.keys();
				HashMap<String, String> tempMap = new HashMap<>();
				while (keys.hasNext()) {
					String key = keys.next();
					// getString turns every value, numbers included, into its string form.
					tempMap.put(key, jsonObject.getString(key));
				}
				mylist.add(tempMap);
			}
		} catch (JSONException e) {
			// Keeps the entries read before the error.
		}
		return mylist;
	}

	private static void save(Context mContext, ArrayList<HashMap<String, String>> list) {
		// apply updates the in-memory preferences at once and writes to disk later, so the next
		// getArray already sees the change.
		mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE).edit()
				.putString(Share_Download, Downloading_Data.arrayList_to_json_string(list)).apply();
	}
}
