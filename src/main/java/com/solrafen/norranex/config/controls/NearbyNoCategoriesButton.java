/*
 * Keeps a button's nearby-search settings, with the data source name starting as "Google" and
 * search text as empty; the constructor sets the control id through the inherited setter.
 */
package com.solrafen.norranex.config.controls;

public class NearbyNoCategoriesButton extends NorranexButton {

    private String dataSource = "Google";
    private String searchText = "";
    /**
     * Null until set, unlike the other two fields, which start non-null.
     */
    private String excludeFromSearch;

    public NearbyNoCategoriesButton(String controlId) {
        setControlId(controlId);
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getExcludeFromSearch() {
        return excludeFromSearch;
    }

    public void setExcludeFromSearch(String excludeFromSearch) {
        this.excludeFromSearch = excludeFromSearch;
    }
}
