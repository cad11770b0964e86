/*
 * Acts as a single response envelope for many API calls. Gson fills whichever record lists the
 * server sent, each under its own JSON key, and leaves the rest null. Callers read the field that
 * matches their request, alongside the shared error code, message and version_number. Movie lists
 * reuse GenerRS.Poster, categories reuse GenerRS, actors use ActorRS and OTT entries use OttRS.
 * The nested Advertisement is the one type here that can also travel as a Parcelable.
 */
package com.quatator.app.ApiResponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.quatator.app.model.PosterMain;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseRs {
    @SerializedName("getAllCategory-records")
    public ArrayList<CategoryRs> categoryRs;

    public ArrayList<GenerRS.Poster> getRelatedMovies() {
        return relatedMovies;
    }

    public void setRelatedMovies(ArrayList<GenerRS.Poster> relatedMovies) {
        this.relatedMovies = relatedMovies;
    }

    public PosterMain getMovieDetail() {
        return movieDetail;
    }

    public void setMovieDetail(PosterMain movieDetail) {
        this.movieDetail = movieDetail;
    }

    /**
     * The detail key maps to a single PosterMain object, not a list.
     */
    @SerializedName("detail")
    public PosterMain movieDetail;

    @SerializedName("relatedMovies")
    public ArrayList<GenerRS.Poster> relatedMovies;

    @SerializedName("records")
    public ArrayList<SliderRS> sliderRS;

    @SerializedName("getMovie-records")
    public ArrayList<GenerRS.Poster> allMovie;

    @SerializedName("getAdvertisment-records")
    public ArrayList<Advertisement> advertisement;
    public ArrayList<Advertisement> getAdvertisement() {
        return advertisement;
    }

    @SerializedName("getMovieByCategory-records")
    public ArrayList<GenerRS.Poster> movieByCategory;
    public ArrayList<GenerRS.Poster> getMovieByCategory() {
        return movieByCategory;
    }

    public void setMovieByCategory(ArrayList<GenerRS.Poster> movieByCategory) {
        this.movieByCategory = movieByCategory;
    }
    /**
     * Unlike the list fields, this key holds an object whose movies array sits one level deeper,
     * so callers go through getMovies() on the wrapper.
     */
    @SerializedName("getAllMovieByOtt-records")
    public getAllMovieByAppCategory getAllMovieByOttMovies;
    /**
     * This method shares its name with the field, which Java allows because fields and methods
     * live in separate namespaces. The setter is named setMovieByOttCategory rather than after the
     * field.
     */
    public getAllMovieByAppCategory getAllMovieByOttMovies() {
        return getAllMovieByOttMovies;
    }
    public void setMovieByOttCategory(getAllMovieByAppCategory getAllMovieByOttMovies) {
        this.getAllMovieByOttMovies = getAllMovieByOttMovies;
    }
    /**
     * Wrapper type for the two object-shaped responses, OTT movies and app-category movies. Its
     * movies key carries no annotation, so Gson matches it by field name.
     */
    public static class getAllMovieByAppCategory {
        public ArrayList<GenerRS.Poster> movies;


        public ArrayList<GenerRS.Poster> getMovies() {
            return movies;
        }

        public void setMovies(ArrayList<GenerRS.Poster> movies) {
            this.movies = movies;
        }
    }

    /**
     * Advertisement entry with id, image, type and link strings. The only constructor is the
     * protected Parcel one, so outside code gets instances from Gson deserialization or CREATOR
     * rather than a constructor.
     */
    public static class Advertisement implements Serializable, Parcelable {

        public String i;
        public String advertisement_image;
        public String advertisement_type;
        public String advertisement_link;

        /**
         * Reads fields in the exact order writeToParcel writes them (i, image, type, link);
         * reordering either side silently swaps values.
         */
        protected Advertisement(Parcel in) {
            i = in.readString();
            advertisement_image = in.readString();
            advertisement_type = in.readString();
            advertisement_link = in.readString();
        }

        public static final Creator<Advertisement> CREATOR = new Creator<Advertisement>() {
            @Override
            public Advertisement createFromParcel(Parcel in) {
                return new Advertisement(in);
            }

            @Override
            public Advertisement[] newArray(int size) {
                return new Advertisement[size];
            }
        };
        public String getId() {
            return i;
        }
        public void setId(String i) {
            this.i = i;
        }
        public String getAdvertisement_image() {
            return advertisement_image;
        }
        public void setAdvertisement_image(String advertisement_image) {
            this.advertisement_image = advertisement_image;
        }
        public String getAdvertisement_type() {
            return advertisement_type;
        }
        public void setAdvertisement_type(String advertisement_type) {
            this.advertisement_type = advertisement_type;
        }
        public String getAdvertisement_link() {
            return advertisement_link;
        }
        public void setAdvertisement_link(String advertisement_link) {
            this.advertisement_link = advertisement_link;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(i);
            dest.writeString(advertisement_image);
            dest.writeString(advertisement_type);
            dest.writeString(advertisement_link);
        }


    }

    public String getVersion_number() {
        return version_number;
    }

    public void setVersion_number(String version_number) {
        this.version_number = version_number;
    }

    /**
     * This field is private, unlike the others, yet Gson still sets it by reflection; code outside
     * the class must use the getter.
     */
    @SerializedName("version_number")
    private String version_number;


    public getAllMovieByAppCategory getGetCategoryMovies() {
        return getCategoryMovies;
    }

    public void setGetCategoryMovies(getAllMovieByAppCategory getCategoryMovies) {
        this.getCategoryMovies = getCategoryMovies;
    }
    /**
     * Shares the getAllMovieByAppCategory wrapper type with getAllMovieByOttMovies and differs
     * only in the JSON key.
     */
    @SerializedName("getAllMovieByAppCategory-records")
    public getAllMovieByAppCategory getCategoryMovies;

    public ArrayList<GenerRS.Poster> getAllMovie() {
        return allMovie;
    }

    public void setAllMovie(ArrayList<GenerRS.Poster> allMovie) {
        this.allMovie = allMovie;
    }

    @SerializedName("getSession-records")
    public ArrayList<GenerRS.Poster> allSession;

    public ArrayList<GenerRS.Poster> getAllSession() {
        return allSession;
    }

    public void setAllSession(ArrayList<GenerRS.Poster> allSession) {
        this.allSession = allSession;
    }

    /**
     * Each GenerRS here is a category carrying its own poster or movies list; GenerRS.getPoster
     * decides which one is returned.
     */
    @SerializedName("getAllAppCategoryList-records")
    public ArrayList<GenerRS> appCategory;

    public ArrayList<GenerRS> getAppCategory() {
        return appCategory;
    }

    public void setAppCategory(ArrayList<GenerRS> appCategory) {
        this.appCategory = appCategory;
    }

    public ArrayList<CategoryRs> getCategoryRs() {
        return categoryRs;
    }

    public void setCategoryRs(ArrayList<CategoryRs> categoryRs) {
        this.categoryRs = categoryRs;
    }

    public ArrayList<SliderRS> getSliderRS() {
        return sliderRS;
    }

    public void setSliderRS(ArrayList<SliderRS> sliderRS) {
        this.sliderRS = sliderRS;
    }


    @SerializedName("getAllActor-records")
    public ArrayList<ActorRS> actorRS;

    public ArrayList<ActorRS> getActorRS() {
        return actorRS;
    }

    public void setActorRS(ArrayList<ActorRS> actorRS) {
        this.actorRS = actorRS;
    }

    /**
     * The field and the getter are both called getOttRS, while the setter is setGetOttRS.
     */
    @SerializedName("getAllOtt-records")
    public ArrayList<OttRS> getOttRS;

    public ArrayList<OttRS> getOttRS() {
        return getOttRS;
    }

    public void setGetOttRS(ArrayList<OttRS> getOttRS) {
        this.getOttRS = getOttRS;
    }

    public void setAdvertisement(ArrayList<Advertisement> advertisement){
        this.advertisement = advertisement;
    }

    /**
     * Despite the field name, this maps the JSON error key, kept as a plain string rather than an
     * object as in FavoritesListResponse.
     */
    @SerializedName("error")
    public String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
    /**
     * Search results use the same Poster shape as the other movie lists.
     */
    @SerializedName("getSearchMovieSessions-records")
    public ArrayList<GenerRS.Poster> searchResult;

    public ArrayList<GenerRS.Poster> getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(ArrayList<GenerRS.Poster> searchResult) {
        this.searchResult = searchResult;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    @SerializedName("message")
    public String message;
}
