/*
 * Groups several optional lists, one GenerRS and an int viewType into one mutable, Serializable
 * object. Every field starts as null or 0 and is filled only through its setter. Each getter
 * returns the stored reference directly, so callers must check for null before use.
 */
package com.quatator.app.model;

import com.quatator.app.ApiResponse.ActorRS;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.ApiResponse.OttRS;
import com.quatator.app.ApiResponse.SliderRS;

import java.io.Serializable;
import java.util.List;

public class Data implements Serializable {

    /**
     * Because the class is Serializable, Java serialization writes these lists along with the
     * object, so the list types and their elements must themselves be serializable or writing
     * throws.
     */
    private List<SliderRS> slides = null;
    private List<OttRS> ottRS = null;
    private List<ActorRS> actors = null;
    private List<GenerRS> genres = null;
    private List<PosterMain> posterMains = null;
    private GenerRS generRS =null;
    private int viewType = 0;

    public List<SliderRS> getSlides() {
        return slides;
    }

    public void setSlides(List<SliderRS> slides) {
        this.slides = slides;
    }

    public List<OttRS> getOttRS() {
        return ottRS;
    }

    public void setOttRS(List<OttRS> ottRS) {
        this.ottRS = ottRS;
    }

    public List<ActorRS> getActors() {
        return actors;
    }

    public void setActors(List<ActorRS> actors) {
        this.actors = actors;
    }

    public List<GenerRS> getGenres() {
        return genres;
    }

    public void setGenres(List<GenerRS> genres) {
        this.genres = genres;
    }

    public List<PosterMain> getPosterMains() {
        return posterMains;
    }

    public void setPosterMains(List<PosterMain> posterMains) {
        this.posterMains = posterMains;
    }

    public GenerRS getGenerRS() {
        return generRS;
    }

    public void setGenerRS(GenerRS generRS) {
        this.generRS = generRS;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
