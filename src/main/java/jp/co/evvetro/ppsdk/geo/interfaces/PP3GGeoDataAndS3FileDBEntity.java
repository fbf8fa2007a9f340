/*
 * A plain bean with getters and setters for one row linking a geo area to a data file; nothing
 * checks the values, so numbers start at 0 and created at null.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/** The link of a geo area to the data file it came from. */
public class PP3GGeoDataAndS3FileDBEntity {
    private long id;
    private String created;
    /**
     * Refers to the file row by a long id, the same type as PP3GGeoS3FilePathDBEntity's id.
     */
    private long geoS3FilePathID;
    private int geoID;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public long getGeoS3FilePathID() {
        return geoS3FilePathID;
    }

    public void setGeoS3FilePathID(long geoS3FilePathID) {
        this.geoS3FilePathID = geoS3FilePathID;
    }

    public int getGeoID() {
        return geoID;
    }

    public void setGeoID(int geoID) {
        this.geoID = geoID;
    }
}
