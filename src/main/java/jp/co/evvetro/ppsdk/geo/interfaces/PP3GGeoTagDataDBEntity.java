/*
 * A plain bean for a geo tag row; PP3GGeoDetectManager reads only its name, adding it to the tag
 * names sent to the app.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/** A geo tag: its id and name (and, in a tag-to-area link, the area). */
public class PP3GGeoTagDataDBEntity {
    private int geoTagID;
    private String geoTagName;
    /**
     * Both int fields read 0 and both strings null until set.
     */
    private int geoID;
    private String created;

    public int getGeoTagID() {
        return geoTagID;
    }

    public void setGeoTagID(int geoTagID) {
        this.geoTagID = geoTagID;
    }

    public String getGeoTagName() {
        return geoTagName;
    }

    public void setGeoTagName(String geoTagName) {
        this.geoTagName = geoTagName;
    }

    public int getGeoID() {
        return geoID;
    }

    public void setGeoID(int geoID) {
        this.geoID = geoID;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
