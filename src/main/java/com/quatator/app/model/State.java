/*
 * Immutable location value built from a server id, a name and an ISO code; only the id and the
 * name have getters.
 */
package com.quatator.app.model;

/** A state of the location pickers: the server id (a decimal string) and the name shown. */
public class State {

    private final String id;
    private final String name;
    private final String isoCode;

    public State(String id, String name, String isoCode) {
        this.id = id;
        this.name = name;
        this.isoCode = isoCode;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
