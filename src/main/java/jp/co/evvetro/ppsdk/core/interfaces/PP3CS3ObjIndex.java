package jp.co.evvetro.ppsdk.core.interfaces;

import java.util.ArrayList;

/** A data host listing: the prefix listed, its files, and whether the list was cut short. */
public class PP3CS3ObjIndex {
    private boolean truncated;
    private String prefix;
    private final ArrayList<PP3CS3IndexDataEntity> files = new ArrayList<>();

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public ArrayList<PP3CS3IndexDataEntity> getFiles() {
        return files;
    }
}
