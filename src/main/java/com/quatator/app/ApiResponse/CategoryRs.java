/*
 * A category record that Gson maps from the keys i, nm and ci onto id, name and category_image; it
 * is Serializable, so it can be put into an Intent extra.
 */
package com.quatator.app.ApiResponse;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CategoryRs implements Serializable {

    @SerializedName("i")
    private String id;
    @SerializedName("nm")
    private String name;
    @SerializedName("ci")
    private String category_image;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory_image() {
        return category_image;
    }
}
