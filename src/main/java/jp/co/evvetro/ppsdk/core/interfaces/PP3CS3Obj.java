package jp.co.evvetro.ppsdk.core.interfaces;

/** One object to fetch from the data host: its path (with query) and its last modification. */
public class PP3CS3Obj {
    private String url;
    private String s3FileLastModified;

    public PP3CS3Obj(String url, String s3FileLastModified) {
        this.url = url;
        this.s3FileLastModified = s3FileLastModified;
    }

    public String getUrl() {
        return url;
    }

    public String getS3FileLastModified() {
        return s3FileLastModified;
    }
}
