/*
 * Holds one slider entry's three string fields so it can pass between Android components as a
 * Parcel or through Java serialization. The getters and setters map onto the short public fields.
 */
package com.quatator.app.ApiResponse;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SliderRS implements Serializable , Parcelable {

   public String i, sti, mt;

    /**
     * Reads the fields in the same order writeToParcel writes them (i, sti, mt). Changing one
     * order without the other would put values into the wrong fields.
     */
    protected SliderRS(Parcel in) {
        i = in.readString();
        sti = in.readString();
        mt = in.readString();
    }

    public static final Creator<SliderRS> CREATOR = new Creator<SliderRS>() {
        @Override
        public SliderRS createFromParcel(Parcel in) {
            return new SliderRS(in);
        }

        @Override
        public SliderRS[] newArray(int size) {
            return new SliderRS[size];
        }
    };

    public String getMovie_id() {
        return i;
    }

    public void setMovie_id(String movie_id) {
        this.i = movie_id;
    }

    public String getSlider_thumbnail_image() {
        return sti;
    }

    public void setSlider_thumbnail_image(String slider_thumbnail_image) {
        this.sti = slider_thumbnail_image;
    }

    public String getMovie_type() {
        return mt;
    }

    public void setMovie_type(String movie_type) {
        this.mt = movie_type;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only plain strings are written, with no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(i);
        dest.writeString(sti);
        dest.writeString(mt);
    }
}
