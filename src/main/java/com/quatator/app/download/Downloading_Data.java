package com.quatator.app.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloading_Data {




	/**
	 * Preference file name and key for the stored list; renaming either leaves existing entries
	 * unread, and getArray then returns an empty list.
	 */
	public static final String PREFERENCES_Download = "Downloading_Data";
	public static final String Share_Download= "Downloading_Data_Array";
	/**
	 * Reassigned on every read and write, so it always refers to the file most recently opened.
	 */
	public static SharedPreferences sharedpreferences_Download;

	//// Add data
	public static void addDownload(Context mContext, HashMap<String, String> hashMapData) {
		ArrayList<HashMap<String, String>> downloads = getArray(mContext);

		// There is no duplicate check, so a second entry with the same URL is stored too; later
		// remove and update calls reach only the earlier one.
		downloads.add(hashMapData);

		// Convert ArrayList to JSON string
		String json_string = arrayList_to_json_string(downloads);

		// Save JSON string to SharedPreferences
		sharedpreferences_Download = mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE);
		// Every write replaces the whole stored array with the list just read and changed.
		SharedPreferences.Editor myEdit = sharedpreferences_Download.edit();
		myEdit.putString(Share_Download, json_string);
		myEdit.apply(); // Use apply() instead of commit() for asynchronous save
	}


	//// Remove data
	public static void removeDownload(Context mContext, String sURL) {
		ArrayList<HashMap<String, String>> downloads = getArray(mContext);

		for (int i = 0; i < downloads.size(); i++) {
			HashMap<String, String> tempMap = downloads.get(i);
			String tempURL = tempMap.get("URL");
			if (sURL.equals(tempURL)) {
				downloads.remove(i);
				break;
			}
		}

		// Convert ArrayList to JSON string
		String json_string = arrayList_to_json_string(downloads);

		// Save JSON string to SharedPreferences
		sharedpreferences_Download = mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE);
		SharedPreferences.Editor myEdit = sharedpreferences_Download.edit();
		myEdit.putString(Share_Download, json_string);
		myEdit.apply(); // Use apply() instead of commit() for asynchronous save
	}


	//// Update data
	public static void updateDownload(Context mContext, HashMap<String, String> hashMapUpdate) {
		ArrayList<HashMap<String, String>> downloads = getArray(mContext);

		for (int i = 0; i < downloads.size(); i++) {
			HashMap<String, String> tempMap = downloads.get(i);
			String tempURL = tempMap.get("URL");
			if (hashMapUpdate.get("URL").equals(tempURL)) {
				downloads.set(i, hashMapUpdate);
				break;
			}
		}

		// Convert ArrayList to JSON string
		String json_string = arrayList_to_json_string(downloads);

		// Save JSON string to SharedPreferences
		sharedpreferences_Download = mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE);
		SharedPreferences.Editor myEdit = sharedpreferences_Download.edit();
		myEdit.putString(Share_Download, json_string);
		myEdit.apply(); // Use apply() instead of commit() for asynchronous save
	}

	//// Get data

	public static HashMap<String, String> getMap(Context mContext, String sURL) {
		ArrayList<HashMap<String, String>> downloads = getArray(mContext);
		// Returns an empty map, never null, when no entry has this URL. Changes to the result are
		// not saved.
		HashMap<String, String> hashMapreturn = new HashMap<>();


		for (int i = 0; i < downloads.size(); i++) {
			HashMap<String, String> tempMap = downloads.get(i);
			String tempURL = tempMap.get("URL");
			if (sURL.equals(tempURL)) {
				hashMapreturn = downloads.get(i);
				break;
			}
		}


		return hashMapreturn;
	}

	//// Update file size
	public static void updateFileSize(Context mContext, String sURL, String sFileSize) {
		ArrayList<HashMap<String, String>> downloads = getArray(mContext);

		for (int i = 0; i < downloads.size(); i++) {
			HashMap<String, String> tempMap = downloads.get(i);
			String tempURL = tempMap.get("URL");
			if (sURL.equals(tempURL)) {
				tempMap.put("Size", sFileSize);
				downloads.set(i, tempMap);
				break;
			}
		}

		// Convert ArrayList to JSON string
		String json_string = arrayList_to_json_string(downloads);

		// Save JSON string to SharedPreferences
		sharedpreferences_Download = mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE);
		SharedPreferences.Editor myEdit = sharedpreferences_Download.edit();
		myEdit.putString(Share_Download, json_string);
		myEdit.apply(); // Use apply() instead of commit() for asynchronous save
	}


	//// Update resumable flag
	public static void updateIsResumable(Context mContext, String sURL, String sIsResumable) {
		ArrayList<HashMap<String, String>> downloads = getArray(mContext);

		for (int i = 0; i < downloads.size(); i++) {
			HashMap<String, String> tempMap = downloads.get(i);
			String tempURL = tempMap.get("URL");
			if (sURL.equals(tempURL)) {
				tempMap.put("IsResumable", sIsResumable);
				downloads.set(i, tempMap);
				break;
			}
		}

		// Convert ArrayList to JSON string
		String json_string = arrayList_to_json_string(downloads);

		// Save JSON string to SharedPreferences
		sharedpreferences_Download = mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE);
		SharedPreferences.Editor myEdit = sharedpreferences_Download.edit();
		myEdit.putString(Share_Download, json_string);
		myEdit.apply(); // Use apply() instead of commit() for asynchronous save
	}

	//// Update downloaded size
	public static HashMap<String, String> updateDownloadedSize(Context mContext, String sURL, String sFileSize) {
		ArrayList<HashMap<String, String>> downloads = getArray(mContext);

		HashMap<String, String> hashMapreturn = new HashMap<>();

		for (int i = 0; i < downloads.size(); i++) {
			HashMap<String, String> tempMap = downloads.get(i);
			String tempURL = tempMap.get("URL");
			if (sURL.equals(tempURL)) {
				tempMap.put("DownloadedSize", sFileSize);
				downloads.set(i, tempMap);
				hashMapreturn = tempMap;
				break;
			}
		}

		// Convert ArrayList to JSON string
		String json_string = arrayList_to_json_string(downloads);

		// Save JSON string to SharedPreferences
		sharedpreferences_Download = mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE);
		SharedPreferences.Editor myEdit = sharedpreferences_Download.edit();
		myEdit.putString(Share_Download, json_string);
		myEdit.apply(); // Use apply() instead of commit() for asynchronous save

		return hashMapreturn;
	}


	//// Json object to String
	public static String arrayList_to_json_string(ArrayList<HashMap<String, String>> arrayList) {
		// Create a JSONArray
		JSONArray results = new JSONArray();
		// Iterate through the ArrayList and add each HashMap as a JSONObject to the JSONArray
		for (Map<String, String> map : arrayList) {
			JSONObject jsonObject = new JSONObject();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				try {
					// With org.json, putting a null value removes the key, so entries with null
					// values are saved without that key.
					jsonObject.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			results.put(jsonObject);
		}

		// Convert the JSONArray to a JSON string
		return results.toString();
	}


	//// Get data

	public static ArrayList<HashMap<String, String>> getArray(Context mContext) {

		String sJson = "";
		sharedpreferences_Download = mContext.getSharedPreferences(PREFERENCES_Download, Context.MODE_PRIVATE);
		// A missing key and an empty stored string both give an empty list.
		if (sharedpreferences_Download.contains(Share_Download)) {
			sJson = sharedpreferences_Download.getString(Share_Download, "");
		}

		//String to Json object

		ArrayList<HashMap<String, String>> mylist = new ArrayList<>();

		if (!sJson.equals("") || sJson.equals("null")) {
			// On malformed JSON, parsing stops, and the entries read before the error are still
			// returned.
			try {
				JSONArray results = new JSONArray(sJson);
				for (int i = 0; i < results.length(); i++) {
					JSONObject jsonObject = results.getJSONObject(i);

					// Access values using the keys
					Iterator<String> iterate = jsonObject.keys();
					HashMap<String, String> tempMap = new HashMap<>();

					while (iterate.hasNext()) {
						String tempkey = iterate.next();
						String value = (String) jsonObject.get(tempkey);
						tempMap.put(tempkey, value);
					}

					mylist.add(tempMap);
				}
			} catch (JSONException e) {

			}
		}

		return mylist;
	}


}
