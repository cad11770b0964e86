/*
 * Gson reads the data object as a map from each key to an ImageData holding one url, so a new key
 * needs no code change; getDatas returns null when data is missing.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/** The image base URLs, keyed by kind (mti, mpi, vti, ai, oi, ci, sti). */
public class ImageBaseRS {

    @SerializedName("status")
    private boolean status;
    @SerializedName("data")
    private Map<String, ImageData> datas;

    public boolean getStatus() {
        return status;
    }

    public Map<String, ImageData> getDatas() {
        return datas;
    }

    public static class ImageData {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
