/*
 * The reply to a continue-watch update: Gson reads a boolean status and a message, and status is
 * false when its key is missing.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

public class ContinueWatchResponse {

    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
