/*
 * Holds a detail record: id, name, plot, rating, runtime, release year, links, type, images,
 * actors, videos and genres. It is built from a PosterMain, by Gson from the short keys i, nm, rat
 * and so on, or from a Parcel. Genres exist in two forms: the raw comma-separated gen string, and
 * the genres list, which getGenres fills lazily from gen when no list is set. The Parcel
 * constructor and writeToParcel move every field, including both genre forms, in one fixed order.
 */
package com.quatator.app.ApiResponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.quatator.app.model.PosterMain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SeasonRS implements Parcelable,Serializable {

    @SerializedName("i")
    private Integer i;

    @SerializedName("nm")
    private String nm;

    @SerializedName("plot")
    private String plot;

    @SerializedName("rat")
    private String rat;

    @SerializedName("run")
    private String run;

    @SerializedName("r_year")
    private String r_year;

    @SerializedName("movie_youtube_link")
    private String movie_youtube_link;

    @SerializedName("movie_trailer")
    private String movie_trailer;

    @SerializedName("mt")
    private String mt;

    @SerializedName("mpi")
    private String mpi;

    @SerializedName("mti")
    private String mti;

    @SerializedName("actors")
    private ArrayList<ActorRS> actors;

    @SerializedName("videos")
    private ArrayList<PosterMain.PosterVideo> videos;

    @SerializedName("gen")
    private String gen;

    /**
     * This field is not annotated, so Gson fills it only from a genres key. Gson writes fields
     * directly and never calls setGen, so after parsing this list may be null while gen holds
     * text.
     */
    private List<String> genres;

    /**
     * Copies the detail fields from posterMain. Actors and videos keep whatever lists posterMain's
     * getters return, while genres is copied into a new list, or an empty one when posterMain has
     * none. The gen field is left null.
     */
    public SeasonRS(PosterMain posterMain) {
        this.i = posterMain.getId();
        this.nm = posterMain.getName();
        this.plot = posterMain.getPlot();
        this.rat = posterMain.getMovie_rating();
        this.run = posterMain.getMovie_runtime();
        this.r_year = posterMain.getMovie_releasedate_full();
        this.movie_youtube_link = posterMain.getMovie_youtube_link();
        this.movie_trailer = posterMain.getMovie_trailer();
        this.mt = posterMain.getMovie_type();
        this.mpi = posterMain.getMovie_poster_image();
        this.mti = posterMain.getMovie_thumbnail_image();
        this.actors = posterMain.getActors();
        this.videos = posterMain.getVideos();
        this.genres = posterMain.getGenres() != null ? new ArrayList<>(posterMain.getGenres()) : new ArrayList<>();
    }

    /**
     * Must read in exactly writeToParcel's order, field for field. A flag of 0 restores a null id
     * and skips the value read.
     */
    protected SeasonRS(Parcel in) {
        i = in.readInt() == 0 ? null : in.readInt();
        nm = in.readString();
        plot = in.readString();
        rat = in.readString();
        run = in.readString();
        r_year = in.readString();
        movie_youtube_link = in.readString();
        movie_trailer = in.readString();
        mt = in.readString();
        mpi = in.readString();
        mti = in.readString();
        actors = in.createTypedArrayList(ActorRS.CREATOR);
        videos = in.createTypedArrayList(PosterMain.PosterVideo.CREATOR);
        gen = in.readString();
        genres = in.createStringArrayList();
    }

    public static final Creator<SeasonRS> CREATOR = new Creator<SeasonRS>() {
        @Override
        public SeasonRS createFromParcel(Parcel in) {
            return new SeasonRS(in);
        }

        @Override
        public SeasonRS[] newArray(int size) {
            return new SeasonRS[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // presence flag first, then the value, as read back in SeasonRS(Parcel)
        if (i == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(i);
        }
        dest.writeString(nm);
        dest.writeString(plot);
        dest.writeString(rat);
        dest.writeString(run);
        dest.writeString(r_year);
        dest.writeString(movie_youtube_link);
        dest.writeString(movie_trailer);
        dest.writeString(mt);
        dest.writeString(mpi);
        dest.writeString(mti);
        // Typed lists go through each element's writeToParcel, so ActorRS and PosterVideo field
        // order governs these bytes too.
        dest.writeTypedList(actors);
        dest.writeTypedList(videos);
        dest.writeString(gen);
        dest.writeStringList(genres);
    }

    public Integer getId() {
        return i;
    }

    public void setId(Integer i) {
        this.i = i;
    }

    public String getName() {
        return nm;
    }

    public void setName(String nm) {
        this.nm = nm;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getRat() {
        return rat;
    }

    public void setRat(String rat) {
        this.rat = rat;
    }

    public String getRun() {
        return run;
    }

    public void setRun(String run) {
        this.run = run;
    }

    public String getR_year() {
        return r_year;
    }

    public void setR_year(String r_year) {
        this.r_year = r_year;
    }

    public String getMovie_youtube_link() {
        return movie_youtube_link;
    }

    public void setMovie_youtube_link(String movie_youtube_link) {
        this.movie_youtube_link = movie_youtube_link;
    }

    public String getMovie_trailer() {
        return movie_trailer;
    }

    public void setMovie_trailer(String movie_trailer) {
        this.movie_trailer = movie_trailer;
    }

    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public String getMpi() {
        return mpi;
    }

    public void setMpi(String mpi) {
        this.mpi = mpi;
    }

    public String getMti() {
        return mti;
    }

    public void setMti(String mti) {
        this.mti = mti;
    }

    public ArrayList<ActorRS> getActors() {
        return actors;
    }

    public void setActors(ArrayList<ActorRS> actors) {
        this.actors = actors;
    }

    public ArrayList<PosterMain.PosterVideo> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<PosterMain.PosterVideo> videos) {
        this.videos = videos;
    }

    public String getGen() {
        return gen;
    }

    /**
     * Stores gen and, when it holds non-blank text, replaces genres with its comma-separated
     * parts, trimmed and with empty parts dropped. Example: " Drama, ,Action " gives [Drama,
     * Action]. A null or blank gen leaves the previous genres list untouched.
     */
    public void setGen(String gen) {
        this.gen = gen;
        if (gen != null && !gen.trim().isEmpty()) {
            genres = new ArrayList<>();
            for (String genre : gen.split(",")) {
                String trimmed = genre.trim();
                if (!trimmed.isEmpty()) {
                    genres.add(trimmed);
                }
            }
        }
    }

    /**
     * Parses gen on first use only when no list is set, caching the result in genres. It never
     * returns null. With neither source it returns a fresh empty list that is not stored, so
     * additions to it are lost. A stored list is returned directly, so edits to it change this
     * object.
     */
    public List<String> getGenres() {
        if (genres == null && gen != null && !gen.trim().isEmpty()) {
            genres = new ArrayList<>();
            for (String genre : gen.split(",")) {
                String trimmed = genre.trim();
                if (!trimmed.isEmpty()) {
                    genres.add(trimmed);
                }
            }
        }
        return genres == null ? new ArrayList<>() : genres;
    }

    /**
     * Copies the given list, so later changes by the caller do not leak in, and null becomes
     * empty. gen is not updated, so getGen can disagree with getGenres afterwards.
     */
    public void setGenres(List<String> genres) {
        this.genres = genres != null ? new ArrayList<>(genres) : new ArrayList<>();
    }
}
