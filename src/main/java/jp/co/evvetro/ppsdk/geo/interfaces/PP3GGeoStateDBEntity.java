/*
 * A plain bean for one area's state row; PP3GGeoDetectManager reads it for the previous state and
 * writes it back with each new event.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/** Where the device stands against one geo area ("at", "inside", "left") and when each began. */
public class PP3GGeoStateDBEntity {
    private int geoID;
    /**
     * One of "at", "inside" or "left" as set by detection, or null on a new entity.
     */
    private String geoState;
    /**
     * Each event sets only its own time field, so the other two keep the times of earlier events.
     */
    private String geoAtTime;
    private String geoInsideTime;
    private String geoLeftTime;
    private String created;

    public int getGeoID() {
        return geoID;
    }

    public void setGeoID(int geoID) {
        this.geoID = geoID;
    }

    public String getGeoState() {
        return geoState;
    }

    public void setGeoState(String geoState) {
        this.geoState = geoState;
    }

    public String getGeoAtTime() {
        return geoAtTime;
    }

    public void setGeoAtTime(String geoAtTime) {
        this.geoAtTime = geoAtTime;
    }

    public String getGeoInsideTime() {
        return geoInsideTime;
    }

    public void setGeoInsideTime(String geoInsideTime) {
        this.geoInsideTime = geoInsideTime;
    }

    public String getGeoLeftTime() {
        return geoLeftTime;
    }

    public void setGeoLeftTime(String geoLeftTime) {
        this.geoLeftTime = geoLeftTime;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
