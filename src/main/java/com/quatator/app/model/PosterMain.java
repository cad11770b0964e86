/*
 * Models one poster item that Gson reads from JSON through the SerializedName keys and that is
 * passed between Android components as a Parcelable. It can be built from a SeasonRS, from
 * explicit values, or from a Parcel. The first two constructors always leave genres non-null, and
 * the second constructor and setGen build that list by splitting a comma-separated gen string.
 * writeToParcel and the Parcel constructor must keep exactly the same field order, and the nested
 * PosterVideo and Link types follow the same rule for their own fields. GenreConverter turns genre
 * strings into MovieGenre objects.
 */
package com.quatator.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.quatator.app.ApiResponse.ActorRS;
import com.quatator.app.ApiResponse.SeasonRS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PosterMain implements Parcelable, Serializable {

    /**
     * The SerializedName values are the JSON keys Gson matches. The fields keep those short keys
     * while the getters use longer names, for example i through getId, nm through getName, rat
     * through getMovie_rating and mt through getMovie_type.
     */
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

    @SerializedName("gen")
    private String gen;

    /**
     * These primitive booleans are false when the JSON omits the key, while object fields with a
     * missing key stay null.
     */
    @SerializedName("is_favourite")
    private boolean is_favourite;

    @SerializedName("is_watch")
    private boolean is_watch;

    @SerializedName("watching_time")
    private String watching_time;

    @SerializedName("actors")
    private ArrayList<ActorRS> actors;

    @SerializedName("videos")
    private ArrayList<PosterVideo> videos;

    /**
     * Holds the genre names as separate strings next to the raw gen string; the constructors fill
     * it, and setGen and setGenres replace it.
     */
    @SerializedName("genres")
    private List<String> genres;

    @SerializedName("sessions")
    private ArrayList<SeasonRS> sessions;

    /**
     * Copies each scalar field from the SeasonRS and copies its genres into a new list, which is
     * empty when the source has none. The two flags start false, watching_time starts at
     * "00:00:00" and sessions starts as an empty list.
     */
    public PosterMain(SeasonRS seasonRS) {
        this.i = seasonRS.getId();
        this.nm = seasonRS.getName();
        this.plot = seasonRS.getPlot();
        this.rat = seasonRS.getRat();
        this.run = seasonRS.getRun();
        this.r_year = seasonRS.getR_year();
        this.movie_youtube_link = seasonRS.getMovie_youtube_link();
        this.movie_trailer = seasonRS.getMovie_trailer();
        this.mt = seasonRS.getMt();
        this.mpi = seasonRS.getMpi();
        this.mti = seasonRS.getMti();
        // videos and actors keep whatever list objects the SeasonRS getters return; no new list is
        // made here.
        this.videos = seasonRS.getVideos();
        this.actors = seasonRS.getActors();
        this.gen = seasonRS.getGen();
        this.genres = seasonRS.getGenres() != null ? new ArrayList<>(seasonRS.getGenres()) : new ArrayList<>();
        this.is_favourite = false;
        this.is_watch = false;
        this.watching_time = "00:00:00";
        this.sessions = new ArrayList<>();
    }

    /**
     * Stores each of the other arguments directly in its field, while the gen argument is used to
     * build genres. For gen "Action, Drama,,  " the split yields "Action", " Drama", "" and "  ".
     * Trimming removes the blank entries, so genres becomes [Action, Drama]. A null or blank gen
     * leaves genres empty.
     */
    public PosterMain(Integer id, String name, String plot, String movie_rating, String movie_runtime, String movie_releasedate_full, String movie_youtube_link, String movie_trailer, String movie_type, String movie_poster_image, String movie_thumbnail_image, ArrayList<PosterVideo> videos, ArrayList<ActorRS> actors, String gen, boolean is_favourite, boolean is_watch, String watching_time, ArrayList<SeasonRS> sessions) {
        this.i = id;
        this.nm = name;
        this.plot = plot;
        this.rat = movie_rating;
        this.run = movie_runtime;
        this.r_year = movie_releasedate_full;
        this.movie_youtube_link = movie_youtube_link;
        this.movie_trailer = movie_trailer;
        this.mt = movie_type;
        this.mpi = movie_poster_image;
        this.mti = movie_thumbnail_image;
        this.videos = videos;
        this.actors = actors;
        this.is_favourite = is_favourite;
        this.is_watch = is_watch;
        this.watching_time = watching_time;
        this.sessions = sessions;
        this.genres = new ArrayList<>(); // Initialize to prevent null
        if (gen != null && !gen.trim().isEmpty()) {
            String[] genArray = gen.split(",");
            for (String genre : genArray) {
                String trimmed = genre.trim();
                if (!trimmed.isEmpty()) {
                    this.genres.add(trimmed);
                }
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: the flag for i, eleven strings from nm
     * through gen, two bytes for the flags, watching_time, and then the lists.
     */
    protected PosterMain(Parcel in) {
        // The first readInt is the presence flag, and a second int is read as the id only when the
        // flag is non-zero. A null id therefore takes one int in the Parcel and a set id takes
        // two.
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
        gen = in.readString();
        // A byte of 0 means false and any other value means true, matching the 1 or 0 written for
        // each flag.
        is_favourite = in.readByte() != 0;
        is_watch = in.readByte() != 0;
        watching_time = in.readString();
        // The creators passed here must match the element types written by writeTypedList, in the
        // same order: actors, then videos, then genres, then sessions.
        actors = in.createTypedArrayList(ActorRS.CREATOR);
        videos = in.createTypedArrayList(PosterVideo.CREATOR);
        genres = in.createStringArrayList();
        sessions = in.createTypedArrayList(SeasonRS.CREATOR);
    }

    /**
     * Android uses this CREATOR to rebuild PosterMain objects from a Parcel and to allocate arrays
     * of them. It must stay public, static and named CREATOR for that lookup to work.
     */
    public static final Creator<PosterMain> CREATOR = new Creator<PosterMain>() {
        @Override
        public PosterMain createFromParcel(Parcel in) {
            return new PosterMain(in);
        }

        @Override
        public PosterMain[] newArray(int size) {
            return new PosterMain[size];
        }
    };

    /**
     * Each write here pairs with one read in the Parcel constructor. Adding, removing or
     * reordering a field on one side only shifts every later read and corrupts the rebuilt object.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Presence flag first, then the value, as the parcel constructor reads it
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
        dest.writeString(gen);
        dest.writeByte((byte) (is_favourite ? 1 : 0));
        dest.writeByte((byte) (is_watch ? 1 : 0));
        dest.writeString(watching_time);
        // writeTypedList and writeStringList record a null list as a marker that the create
        // methods turn back into null, so a null list comes back as null rather than empty.
        dest.writeTypedList(actors);
        dest.writeTypedList(videos);
        dest.writeStringList(genres);
        dest.writeTypedList(sessions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static Parcelable.Creator<PosterMain> getCREATOR() {
        return CREATOR;
    }

    // Getters and Setters

    public Integer getId() {
        return i;
    }

    public void setId(Integer id) {
        this.i = id;
    }

    public String getName() {
        return nm;
    }

    public void setName(String name) {
        this.nm = name;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getMovie_rating() {
        return rat;
    }

    public void setMovie_rating(String movie_rating) {
        this.rat = movie_rating;
    }

    public String getMovie_runtime() {
        return run;
    }

    public void setMovie_runtime(String movie_runtime) {
        this.run = movie_runtime;
    }

    public String getMovie_releasedate_full() {
        return r_year;
    }

    public void setMovie_releasedate_full(String movie_releasedate_full) {
        this.r_year = movie_releasedate_full;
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

    public String getMovie_type() {
        return mt;
    }

    public void setMovie_type(String movie_type) {
        this.mt = movie_type;
    }

    public String getMovie_poster_image() {
        return mpi;
    }

    public void setMovie_poster_image(String movie_poster_image) {
        this.mpi = movie_poster_image;
    }

    public String getMovie_thumbnail_image() {
        return mti;
    }

    public void setMovie_thumbnail_image(String movie_thumbnail_image) {
        this.mti = movie_thumbnail_image;
    }

    public String getGen() {
        return gen;
    }

    /**
     * Stores gen and, when it has non-blank text, rebuilds genres in a new list using the same
     * split-and-trim rule as the second constructor. With a null or blank gen, the existing genres
     * list is left unchanged.
     */
    public void setGen(String gen) {
        this.gen = gen;
        // Split the comma-separated string into a list
        if (gen != null && !gen.trim().isEmpty()) {
            this.genres = new ArrayList<>();
            String[] genArray = gen.split(",");
            for (String genre : genArray) {
                String trimmed = genre.trim();
                if (!trimmed.isEmpty()) {
                    this.genres.add(trimmed);
                }
            }
        }
    }

    public boolean isIs_favourite() {
        return is_favourite;
    }

    public void setIs_favourite(boolean is_favourite) {
        this.is_favourite = is_favourite;
    }

    public boolean isIs_watch() {
        return is_watch;
    }

    public void setIs_watch(boolean is_watch) {
        this.is_watch = is_watch;
    }

    public String getWatching_time() {
        return watching_time;
    }

    public void setWatching_time(String watching_time) {
        this.watching_time = watching_time;
    }

    public ArrayList<ActorRS> getActors() {
        return actors;
    }

    public void setActors(ArrayList<ActorRS> actors) {
        this.actors = actors;
    }

    public ArrayList<PosterVideo> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<PosterVideo> videos) {
        this.videos = videos;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's genres.
     */
    public List<String> getGenres() {
        return genres;
    }

    /**
     * Stores a new copy of the given list, or an empty list for null. Later changes to the
     * caller's list therefore do not reach genres, and gen is left as it was.
     */
    public void setGenres(List<String> genres) {
        this.genres = genres != null ? new ArrayList<>(genres) : new ArrayList<>();
    }

    public ArrayList<SeasonRS> getSessions() {
        return sessions;
    }

    public void setSessions(ArrayList<SeasonRS> sessions) {
        this.sessions = sessions;
    }

    /**
     * Helper class for converting genre strings to MovieGenre objects.
     */
    public static class GenreConverter {
        /**
         * Builds a new list with one MovieGenre for each entry that is non-null and not blank, and
         * returns an empty list for null input. For example, ["Drama", "  ", null, " Crime "]
         * yields two genres, "Drama" and "Crime", the second trimmed by the MovieGenre
         * constructor.
         */
        public static List<MovieGenre> convertGenres(List<String> genres) {
            List<MovieGenre> genreList = new ArrayList<>();
            if (genres != null) {
                for (String genre : genres) {
                    if (genre != null && !genre.trim().isEmpty()) {
                        genreList.add(new MovieGenre(genre));
                    }
                }
            }
            return genreList;
        }
    }

    /**
     * Nested class representing a movie genre.
     */
    
    public static class MovieGenre implements Parcelable, Serializable {
        /**
         * Setting the name through the constructor or setter always leaves it trimmed and
         * non-null. The Parcel constructor stores whatever string the Parcel holds, including
         * null.
         */
        private String genre_name;

        public MovieGenre(String genre_name) {
            this.genre_name = genre_name != null ? genre_name.trim() : "";
        }

        protected MovieGenre(Parcel in) {
            genre_name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(genre_name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MovieGenre> CREATOR = new Creator<MovieGenre>() {
            @Override
            public MovieGenre createFromParcel(Parcel in) {
                return new MovieGenre(in);
            }

            @Override
            public MovieGenre[] newArray(int size) {
                return new MovieGenre[size];
            }
        };

        public String getGenre_name() {
            return genre_name;
        }

        public void setGenre_name(String genre_name) {
            this.genre_name = genre_name != null ? genre_name.trim() : "";
        }
    }

    /**
     * Nested class representing video details associated with a movie.
     */
    
    public static class PosterVideo implements Parcelable, Serializable {
        /**
         * The fields are public and also have getters and setters, so code can reach them either
         * way. The only declared constructor reads them from a Parcel.
         */
        public Integer i;
        public String title;
        public String dec;
        public String video_thumbnail_image;
        public String link_1;
        public String link_2;
        public String link_3;
        public String link_4;
        public ArrayList<Link> links;
        public ArrayList<Link> links_3;

        /**
         * Reads the same sequence that writeToParcel writes: the id flag and the optional id,
         * seven strings, then the two Link lists.
         */
        protected PosterVideo(Parcel in) {
            i = in.readInt() == 0 ? null : in.readInt();
            title = in.readString();
            dec = in.readString();
            video_thumbnail_image = in.readString();
            link_1 = in.readString();
            link_2 = in.readString();
            link_3 = in.readString();
            link_4 = in.readString();
            links = in.createTypedArrayList(Link.CREATOR);
            links_3 = in.createTypedArrayList(Link.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Presence flag first, then the id, as the parcel constructor reads it
            dest.writeInt(i == null ? 0 : 1);
            if (i != null) dest.writeInt(i);
            dest.writeString(title);
            dest.writeString(dec);
            dest.writeString(video_thumbnail_image);
            dest.writeString(link_1);
            dest.writeString(link_2);
            dest.writeString(link_3);
            dest.writeString(link_4);
            // Both lists are written element by element through Link's writeToParcel, and a null
            // list is read back as null.
            dest.writeTypedList(links);
            dest.writeTypedList(links_3);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * PosterMain's Parcel constructor passes this CREATOR to createTypedArrayList to rebuild
         * its videos list.
         */
        public static final Creator<PosterVideo> CREATOR = new Creator<PosterVideo>() {
            @Override
            public PosterVideo createFromParcel(Parcel in) {
                return new PosterVideo(in);
            }

            @Override
            public PosterVideo[] newArray(int size) {
                return new PosterVideo[size];
            }
        };

        public Integer getId() {
            return i;
        }

        public void setId(Integer id) {
            this.i = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getVideo_thumbnail_image() {
            return video_thumbnail_image;
        }

        public void setVideo_thumbnail_image(String video_thumbnail_image) {
            this.video_thumbnail_image = video_thumbnail_image;
        }

        public String getDec() {
            return dec;
        }

        public void setDec(String dec) {
            this.dec = dec;
        }

        public String getLink_1() {
            return link_1;
        }

        public void setLink_1(String link_1) {
            this.link_1 = link_1;
        }

        public String getLink_2() {
            return link_2;
        }

        public void setLink_2(String link_2) {
            this.link_2 = link_2;
        }

        public String getLink_3() {
            return link_3;
        }

        public void setLink_3(String link_3) {
            this.link_3 = link_3;
        }

        public String getLink_4() {
            return link_4;
        }

        public void setLink_4(String link_4) {
            this.link_4 = link_4;
        }

        public ArrayList<Link> getLinks() {
            return links;
        }

        public void setLinks(ArrayList<Link> links) {
            this.links = links;
        }

        public ArrayList<Link> getLinks_3() {
            return links_3;
        }

        public void setLinks_3(ArrayList<Link> links_3) {
            this.links_3 = links_3;
        }

        /**
         * Nested class representing a link associated with a video.
         */
        
        public static class Link implements Parcelable, Serializable {
            private String subdomain;
            private String link;

            /**
             * Link writes subdomain before link and reads them in the same order; the two methods
             * must keep matching.
             */
            protected Link(Parcel in) {
                subdomain = in.readString();
                link = in.readString();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(subdomain);
                dest.writeString(link);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * PosterVideo's Parcel constructor uses this CREATOR for both links and links_3.
             */
            public static final Creator<Link> CREATOR = new Creator<Link>() {
                @Override
                public Link createFromParcel(Parcel in) {
                    return new Link(in);
                }

                @Override
                public Link[] newArray(int size) {
                    return new Link[size];
                }
            };

            public String getSubdomain() {
                return subdomain;
            }

            public void setSubdomain(String subdomain) {
                this.subdomain = subdomain;
            }

            public String getLink() {
                return link;
            }

            public void setLink(String link) {
                this.link = link;
            }
        }
    }
}
