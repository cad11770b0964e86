/*
 * Gson maps the actor response onto ActorData, whose public fields take the JSON keys as named and
 * whose getters expose them under longer names; movies_actors reuses the GenerRS.Poster type.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** Envelope of actors/detail/{id}: the actor with its titles. */
public class ActorRSMain {

    @SerializedName("status")
    private boolean status;
    @SerializedName("data")
    private ActorData data;

    /**
     * Null when the response has no data object.
     */
    public ActorData getData() {
        return data;
    }

    /**
     * The fields are public and have no annotations, so Gson matches them to JSON keys by their
     * exact names, i, nm and ai included.
     */
    public static class ActorData {
        public String i;
        public String nm;
        public String ai;
        public String gender;
        public String about;
        public String birthdate;
        public ArrayList<GenerRS.Poster> movies_actors;

        public String getId() {
            return i;
        }

        public String getName() {
            return nm;
        }

        public String getActor_image() {
            return ai;
        }

        public String getGender() {
            return gender;
        }

        public String getAbout() {
            return about;
        }

        public String getBirthdate() {
            return birthdate;
        }

        public ArrayList<GenerRS.Poster> getMovies_actors() {
            return movies_actors;
        }
    }
}
