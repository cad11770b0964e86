/*
 * Models the related-movies reply: an error object, a status flag, a message, and data.records
 * holding entries with id, type and thumbnail from the i, mt and mti keys.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RelatedMoviesResponse {
    @SerializedName("error")
    public Error error;
    @SerializedName("status")
    public boolean status;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public RelatedMoviesData data;

    public static class Error {
        @SerializedName("code")
        public String code;
        @SerializedName("message")
        public String message;
        @SerializedName("additional_info")
        public String additional_info;
    }

    public static class RelatedMoviesData {
        @SerializedName("records")
        public ArrayList<RelatedMovie> records;
    }

    public static class RelatedMovie {
        /**
         * Integer rather than int, so a missing or null key stays null instead of becoming 0.
         */
        @SerializedName("i")
        public Integer id;
        @SerializedName("mt")
        public Integer movieType;
        @SerializedName("mti")
        public String thumbnailImage;
    }
}
