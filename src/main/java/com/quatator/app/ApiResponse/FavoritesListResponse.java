/*
 * Models the favorites-list reply: Gson maps the top-level error, status, message and data keys,
 * and data wraps the records array of FavoriteRecord entries. Record fields use the short server
 * keys i, mt, mti and t, renamed to readable Java names.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavoritesListResponse {

    /**
     * The nested Error type shadows java.lang.Error inside this class, so this field is the JSON
     * error object, not a throwable.
     */
    @SerializedName("error")
    public Error error;
    @SerializedName("status")
    public boolean status;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public FavoritesData data;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public FavoritesData getData() {
        return data;
    }

    public void setData(FavoritesData data) {
        this.data = data;
    }

    public static class Error {
        @SerializedName("code")
        public String code;
        @SerializedName("message")
        public String message;
        @SerializedName("additional_info")
        public String additional_info;
    }

    public static class FavoritesData {

        @SerializedName("records")
        public List<FavoriteRecord> records;
    }

    public static class FavoriteRecord {

        /**
         * Primitive int fields default to 0 when the key is missing, so an id of 0 cannot be told
         * apart from an absent one.
         */
        @SerializedName("i")
        public int id;
        @SerializedName("mt")
        public int movieType;
        @SerializedName("mti")
        public String movieThumbnailImage;
        @SerializedName("t")
        public String tag;
        /**
         * This field has no annotation, so Gson fills it only from a viewType key. It is the one
         * record field with a setter, which lets callers assign it after parsing.
         */
        public String viewType;

        public int getId() {
            return id;
        }

        public String getMovieThumbnailImage() {
            return movieThumbnailImage;
        }

        public int getMovieType() {
            return movieType;
        }

        public String getTag() {
            return tag;
        }

        public String getViewType() {
            return viewType;
        }

        public void setViewType(String viewType) {
            this.viewType = viewType;
        }
    }


}
