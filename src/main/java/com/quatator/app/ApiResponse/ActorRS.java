/*
 * Holds one actor entry (string id, name, image and gender), read from API JSON by field name and
 * passed between Android components as a Parcelable. The Parcel constructor and writeToParcel move
 * the four fields in the same order: i, nm, ai, gender. A change to one must be mirrored in the
 * other.
 */
package com.quatator.app.ApiResponse;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ActorRS implements Serializable, Parcelable
{

    public String i;
    public String nm;
    public String ai;
    public String gender;

    public ActorRS(Parcel in) {
        i = in.readString();
        nm = in.readString();
        ai = in.readString();
        gender = in.readString();
    }

    /**
     * Arguments come as name, id, image, which differs from the field order, and gender stays
     * null.
     */
    public ActorRS(String name,String id,String image) {
        this.nm = name;
        this.i = id;
        this.ai = image;

    }

    /**
     * Android uses this to rebuild ActorRS objects and arrays from a Parcel, as SeasonRS does when
     * it reads its actor list.
     */
    public static final Creator<ActorRS> CREATOR = new Creator<ActorRS>() {
        @Override
        public ActorRS createFromParcel(Parcel in) {
            return new ActorRS(in);
        }

        @Override
        public ActorRS[] newArray(int size) {
            return new ActorRS[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(i);
        dest.writeString(nm);
        dest.writeString(ai);
        dest.writeString(gender);
    }


    public String getId() {
        return i;
    }

    public void setId(String id) {
        this.i = id;
    }

    public String getNames() {
        return nm;
    }

    public void setNames(String name) {
        this.nm = name;
    }

    public String getActor_image() {
        return ai;
    }

    public void setActor_image(String actor_image) {
        this.ai = actor_image;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
