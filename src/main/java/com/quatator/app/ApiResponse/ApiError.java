/*
 * Gson fills this from the error member of BaseRSNew and FavoritesResponse; code is read as a
 * string.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/** The error object of the response envelopes: additional_info may be a string or an object. */
public class ApiError {
    @SerializedName("code")
    public String code;
    @SerializedName("message")
    public String message;
    @SerializedName("additional_info")
    public JsonElement additional_info;
}
