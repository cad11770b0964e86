/*
 * Holds the name, id and image string for one actor as plain mutable values; the constructor fills
 * all three fields, and each getter or setter reads or replaces one of them, with no checks on
 * null or empty input.
 */
package com.quatator.app.model;

public class ActorFliterPojo {
    private String actorName;
    private String actorid;
    private String actorimage;

    public ActorFliterPojo(String actorName, String actorid, String actorimage) {
        this.actorName = actorName;
        this.actorid = actorid;
        this.actorimage = actorimage;
    }

    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public String getActorid() {
        return actorid;
    }

    public void setActorid(String actorid) {
        this.actorid = actorid;
    }

    public String getActorimage() {
        return actorimage;
    }

    public void setActorimage(String actorimage) {
        this.actorimage = actorimage;
    }
}
