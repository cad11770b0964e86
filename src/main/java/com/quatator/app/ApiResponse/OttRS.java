/*
 * Holds one OTT entry with string id, name and image, built by Gson from its i, nm and oi keys or
 * rebuilt from a Parcel. writeToParcel and the Parcel constructor must keep the same i, nm, oi
 * order.
 */
package com.quatator.app.ApiResponse;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OttRS implements Serializable, Parcelable
{

    public String i;
    public String nm;
    public String oi;

    public OttRS(Parcel in) {
        i = in.readString();
        nm = in.readString();
        oi = in.readString();

    }

    /**
     * Parameters arrive as name, id, image, not in field order, so swapping arguments at a call
     * site would store the name as the id.
     */
    public OttRS(String name,String id,String image) {
        this.nm = name;
        this.i = id;
        this.oi = image;

    }

    public static final Creator<OttRS> CREATOR = new Creator<OttRS>() {
        @Override
        public OttRS createFromParcel(Parcel in) {
            return new OttRS(in);
        }

        @Override
        public OttRS[] newArray(int size) {
            return new OttRS[size];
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
        dest.writeString(oi);

    }


    public String getId() {
        return i;
    }

    public void setId(String i) {
        this.i = i;
    }

    public String getNames() {
        return nm;
    }

    public void setNames(String name) {
        this.nm = name;
    }

    public String getOtt_image() {
        return oi;
    }

    public void setOtt_image(String actor_image) {
        this.oi = actor_image;
    }


}
