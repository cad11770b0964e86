/*
 * Gson reads status as a string, along with message, an ApiError error and a BaseRs data; error or
 * data is null when its key is missing.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

/** Envelope of the catalogue endpoints: data holds the records as BaseRs. */
public class BaseRSNew {

    /**
     * status is a string here, unlike the boolean status of ActorRSMain and
     * ContinueWatchListResponse.
     */
    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;
    @SerializedName("error")
    private ApiError error;
    @SerializedName("data")
    private BaseRs data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ApiError getError() {
        return error;
    }

    public BaseRs getData() {
        return data;
    }
}
