/*
 * A reply with a string status, a message and an optional ApiError, the same fields as BaseRSNew
 * minus data; error is null when the reply has none.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

public class FavoritesResponse {

    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;
    @SerializedName("error")
    private ApiError error;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ApiError getError() {
        return error;
    }
}
