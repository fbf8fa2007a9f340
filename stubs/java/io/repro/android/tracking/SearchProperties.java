// Stand-in for the Repro SDK (not served by a registry): the properties of a search event.
package io.repro.android.tracking;

import java.util.HashMap;
import java.util.Map;

public class SearchProperties {
    private String contentId;
    private String searchString;
    private final Map<String, Object> extras = new HashMap<>();

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras.clear();
        this.extras.putAll(extras);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }
}
