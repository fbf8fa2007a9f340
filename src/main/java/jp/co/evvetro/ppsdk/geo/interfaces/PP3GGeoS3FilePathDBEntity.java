/*
 * A plain bean for one data-file row, with getters and setters and no checks.
 */
package jp.co.evvetro.ppsdk.geo.interfaces;

/** A geo data file of the data host: its path, last modification, mesh, and whether it waits for an update. */
public class PP3GGeoS3FilePathDBEntity {
    /**
     * Row id, 0 until set.
     */
    private long id;
    /**
     * The three strings start empty rather than null, so a new entity can be read before its
     * setters run.
     */
    private String geoS3FilePath = "";
    private String lastUpdateTime = "";
    private String geoMesh = "";
    /**
     * Starts false; only its setter changes it.
     */
    private boolean updateFlag;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGeoS3FilePath() {
        return geoS3FilePath;
    }

    public void setGeoS3FilePath(String geoS3FilePath) {
        this.geoS3FilePath = geoS3FilePath;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getGeoMesh() {
        return geoMesh;
    }

    public void setGeoMesh(String geoMesh) {
        this.geoMesh = geoMesh;
    }

    public boolean getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(boolean updateFlag) {
        this.updateFlag = updateFlag;
    }
}
