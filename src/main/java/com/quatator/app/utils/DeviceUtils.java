/*
 * Returns a device id: ANDROID_ID when it is present and non-empty, otherwise a random UUID made
 * once and kept under device_uuid, so later calls return the same value.
 */
package com.quatator.app.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUtils {

    /** A stable id of this device: ANDROID_ID, else a UUID kept in the settings. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        PrefManager prefManager = new PrefManager(context);
        id = prefManager.getString("device_uuid");
        // PrefManager gives "" for a missing key, so this is the first-call check.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefManager.setString("device_uuid", id);
        }
        return id;
    }
}
