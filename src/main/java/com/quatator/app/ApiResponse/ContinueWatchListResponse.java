/*
 * Gson maps the continue-watch payload onto a list of records; each ContinueWatchRecord holds one
 * title with its artwork paths and watching time, plus episode fields for series. The episode id
 * is kept as a string and read through getEpisodeIdAsString and getEpisodeIdAsInt, which turn a
 * null, blank or non-numeric value into "" and 0.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** movies/continue-watch: the user's unfinished titles, newest first. */
public class ContinueWatchListResponse {

    @SerializedName("status")
    private boolean status;
    @SerializedName("data")
    private ContinueWatchData data;

    public boolean isStatus() {
        return status;
    }

    public ContinueWatchData getData() {
        return data;
    }

    public static class ContinueWatchData {
        @SerializedName("records")
        private List<ContinueWatchRecord> records;

        public List<ContinueWatchRecord> getRecords() {
            return records;
        }
    }

    public static class ContinueWatchRecord {
        @SerializedName("i")
        private int id;
        @SerializedName("nm")
        private String name;
        @SerializedName("mt")
        private int movieType;
        @SerializedName("mti")
        private String movieThumbnailImage;
        @SerializedName("mpi")
        private String moviePosterImage;
        @SerializedName("t")
        private String tag;
        @SerializedName("watching_time")
        private String watchingTime;
        /** Only series records carry an episode: a number or a numeric string. */
        @SerializedName("episode_id")
        private String episodeId;
        /**
         * Gson calls the implicit no-argument constructor, so this initializer runs and a missing
         * episode_index stays -1 rather than 0.
         */
        @SerializedName("episode_index")
        private int episodeIndex = -1;
        /**
         * Defaults to 0 when the key is missing, unlike episodeIndex.
         */
        @SerializedName("episode_number")
        private int episodeNumber;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getMovieType() {
            return movieType;
        }

        public String getMovieThumbnailImage() {
            return movieThumbnailImage;
        }

        public String getMoviePosterImage() {
            return moviePosterImage;
        }

        public String getTag() {
            return tag;
        }

        public String getWatchingTime() {
            return watchingTime;
        }

        /**
         * True only for positive ids: "12" gives true, while "0", "-3", "abc", a blank value or a
         * missing key give false.
         */
        public boolean hasEpisodeId() {
            return getEpisodeIdAsInt() > 0;
        }

        /**
         * The same number as getEpisodeIdAsInt, unboxed; 0 when there is no usable id.
         */
        public int getEpisodeId() {
            return getEpisodeIdAsInt();
        }

        public String getEpisodeIdAsString() {
            // Trims, so " 7 " later parses as 7.
            return episodeId == null ? "" : episodeId.trim();
        }

        /**
         * The boxed result is never null: parse failures, including the empty string that a null
         * id becomes, return 0.
         */
        public Integer getEpisodeIdAsInt() {
            try {
                return Integer.parseInt(getEpisodeIdAsString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public int getEpisodeIndex() {
            return episodeIndex;
        }

        public int getEpisodeNumber() {
            return episodeNumber;
        }
    }
}
