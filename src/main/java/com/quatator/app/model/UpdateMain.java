/*
 * Gson model of the app-update response: status and message wrap a nested UpdateData holding the
 * offered version name and code, whether the update is forced, where to get it and its notes. Gson
 * fills the fields by their serialized names; there are no setters, and fields missing from the
 * JSON keep Java defaults (false, 0, null).
 */
package com.quatator.app.model;

import com.google.gson.annotations.SerializedName;

/** app-update: the latest version the server offers. */
public class UpdateMain {

    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private UpdateData data;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public UpdateData getData() {
        return data;
    }

    /**
     * Static, so Gson can create it without an outer UpdateMain instance.
     */
    public static class UpdateData {
        @SerializedName("version_number")
        private String version_number;
        @SerializedName("version_code")
        private int version_code;
        @SerializedName("force_update")
        private boolean force_update;
        @SerializedName("update_url")
        private String update_url;
        @SerializedName("description")
        private String description;

        public String getVersion_number() {
            return version_number;
        }

        public int getVersion_code() {
            return version_code;
        }

        public boolean isForce_update() {
            return force_update;
        }

        public String getUpdate_url() {
            return update_url;
        }

        public String getDescription() {
            return description;
        }
    }
}
