/*
 * Mutable plan holder that the caller fills one field at a time through the setters. Every value
 * is stored as the string it was given, with no parsing or checks, so getters return null for any
 * field that was never set.
 */
package com.quatator.app.model;

/** A plan on sale, filled by hand from the plans list. */
public class Subscription {

    private String planid;
    private String title;
    private String price;
    private String duration;
    private String description;
    /**
     * Kept as the given string; nothing here turns it into a number or applies it to the price.
     */
    private String discount;

    public void setPlanid(String planid) {
        this.planid = planid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }
}
