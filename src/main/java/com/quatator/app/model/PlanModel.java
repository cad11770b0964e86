/*
 * Carries eight string fields describing one plan: type, id, pack, start, expiry, price, days
 * remaining and state. All are set once in the constructor and exposed only through getters, so an
 * instance cannot be changed after creation.
 */
package com.quatator.app.model;

public class PlanModel {
    private String type;
    private String id;
    private String pack;
    private String expired;
    private String packageStart;
    private String price;
    private String daysRemaining;
    private String state;

    /**
     * Arguments are stored in parameter order without parsing or checks, so values that look
     * numeric, such as price or days remaining, stay strings and may be null.
     */
    public PlanModel(String type, String id, String pack, String expired, String packageStart, String price, String daysRemaining, String state) {
        this.type = type;
        this.id = id;
        this.pack = pack;
        this.expired = expired;
        this.packageStart = packageStart;
        this.price = price;
        this.daysRemaining = daysRemaining; // Initialize daysRemaining
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getPack() {
        return pack;
    }

    public String getPrice() {
        return price;
    }

    public String getExpired() {
        return expired;
    }

    public String getPackageStart() {
        return packageStart;
    }

    public String getDaysRemaining() {
        return daysRemaining;
    } // Getter for daysRemaining

    public String getState() {
        return state;
    }
}
