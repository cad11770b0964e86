/*
 * Describes a category and its movie entries as delivered by the API, plus the nested Poster,
 * Movie and MovieLanguage types used across the response classes. A category carries its entries
 * under either a poster or a movies key, and getPoster hides that difference by preferring movies.
 * Poster holds list-row data such as name, type, thumbnail, tag, rating, dates, genres, languages
 * and actors. The Poster(String) constructor builds a Poster holding only a viewType. Every class
 * here is Serializable, and only MovieLanguage is also Parcelable.
 */
package com.quatator.app.ApiResponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatator.app.model.PosterMain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenerRS  implements Serializable {

    public String i;
    public String nm;
    public ArrayList<Poster> poster;
    public String type;

    /**
     * Starts null, so getPoster falls back to poster unless Gson or setMovies supplies a list.
     */
    public ArrayList<Poster> movies = null;

    public String getId() {
        return i;
    }

    public void setId(String i) {
        this.i = i;
    }

    public String getName() {
        return nm;
    }

    public void setName(String nm) {
        this.nm = nm;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns movies whenever it is non-null, even if empty, so a payload with both keys yields
     * movies and poster is ignored; with neither key the result is null. Example: movies = [] and
     * poster = [a, b] returns [].
     */
    public ArrayList<Poster> getPoster() {
        if (movies != null) {
            return movies;
        }
        return poster;
    }

    public void setPoster(ArrayList<Poster> poster) {
        this.poster = poster;
    }

    /**
     * Returns the raw field, unlike getPoster, so it returns null when the entries arrived under
     * the poster key.
     */
    public ArrayList<Poster> getMovies() {
        return movies;
    }

    public void setMovies(ArrayList<Poster> movies) {
        this.movies = movies;
    }

    /**
     * One movie entry. Gson matches the short keys i, nm, mt, mti and t by field name, and it also
     * sets the private fields by reflection.
     */
    public static class Poster implements Serializable {
        public String i;
        public String nm;
        public String mt;
        public String mti;
        public String t;
        public String movie_rating;
        private String releasedate;
        private String last_added_date;
        private List<PosterMain.MovieGenre> movie_genre;
        private ArrayList<MovieLanguage> movie_languages;
        public String viewType;


        private ArrayList<ActorRS> movies_actors;

        public String getViewType() {
            return viewType;
        }

        public void setViewType(String viewType) {
            this.viewType = viewType;
        }



        public Poster() {

        }

        public String getMovie_rating() {
            return movie_rating;
        }

        public void setMovie_rating(String movie_rating) {
            this.movie_rating = movie_rating;
        }

        public String getReleasedate() {
            return releasedate;
        }

        public void setReleasedate(String releasedate) {
            this.releasedate = releasedate;
        }

        public String getLast_added_date() {
            return last_added_date;
        }

        public void setLast_added_date(String last_added_date) {
            this.last_added_date = last_added_date;
        }

        public List<PosterMain.MovieGenre> getMovie_genre() {
            return movie_genre;
        }

        public void setMovie_genre(List<PosterMain.MovieGenre> movie_genre) {
            this.movie_genre = movie_genre;
        }

        public String getId() {
            return i;
        }

        public void setId(String i) {
            this.i = i;
        }

        public String getName() {
            return nm;
        }

        public void setName(String nm) {
            this.nm = nm;
        }

        /**
         * Getter names differ from the fields: getMovie_type reads mt, getMovie_thumbnail_image
         * reads mti and getTag reads t.
         */
        public String getMovie_type() {
            return mt;
        }

        public void setMovie_type(String movie_type) {
            this.mt = movie_type;
        }

        public String getMovie_thumbnail_image() {
            return mti;
        }

        public void setMovie_thumbnail_image(String movie_thumbnail_image) {
            this.mti = movie_thumbnail_image;
        }

        public String getTag() {
            return t;
        }

        public void setTag(String t) {
            this.t = t;
        }

        public ArrayList<ActorRS> getMovies_actors() {
            return movies_actors;
        }

        public void setMovies_actors(ArrayList<ActorRS> movies_actors) {
            this.movies_actors = movies_actors;
        }

        public ArrayList<MovieLanguage> getMovie_languages() {
            return movie_languages;
        }

        public void setMovie_languages(ArrayList<MovieLanguage> movie_languages) {
            this.movie_languages = movie_languages;
        }


        /**
         * Builds a Poster whose only set field is viewType. Id, name, image and lists stay null,
         * so code reading them must handle null.
         */
        public Poster(String viewType) {
            this.viewType = viewType;
        }

        /**
         * A nested Movie object with the same short keys; it is filled only when the JSON entry
         * contains a movie key.
         */
        public Movie movie;

    }
    /**
     * Uses the same i, nm, mt, mti and t keys as Poster, but with getters named getMovieType and
     * getThumbnailImage.
     */
    public static class Movie implements Serializable {
        public String i;
        public String nm;
        public String mt;
        public String mti;
        public String t;


        public String getId() {
            return i;
        }

        public void setId(String i) {
            this.i = i;
        }

        public String getName() {
            return nm;
        }

        public void setName(String nm) {
            this.nm = nm;
        }

        public String getMovieType() {
            return mt;
        }

        public void setMovieType(String movie_type) {
            this.mt = movie_type;
        }

        public String getThumbnailImage() {
            return mti;
        }

        public void setThumbnailImage(String movie_thumbnail_image) {
            this.mti = movie_thumbnail_image;
        }

        public String getTag() {
            return t;
        }

        public void setTag(String t) {
            this.t = t;
        }

    }

    /**
     * Language entry with an int id, parcelled as readInt/writeInt followed by the string, in that
     * order on both sides.
     */
    public static class MovieLanguage implements Serializable, Parcelable {
        /**
         * This is a primitive, so a missing key in JSON gives 0.
         */
        public int i;
        public String language;

        protected MovieLanguage(Parcel in) {
            i = in.readInt();
            language = in.readString();
        }

        public static final Creator<MovieLanguage> CREATOR = new Creator<MovieLanguage>() {
            @Override
            public MovieLanguage createFromParcel(Parcel in) {
                return new MovieLanguage(in);
            }

            @Override
            public MovieLanguage[] newArray(int size) {
                return new MovieLanguage[size];
            }
        };

        public int getId() {
            return i;
        }

        public void setId(int i) {
            this.i = i;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(i);
            dest.writeString(language);
        }


    }


}
