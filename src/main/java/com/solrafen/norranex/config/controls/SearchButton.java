/*
 * Holds the settings of a search control as text values, set one by one after the constructor
 * stores the control id. No value is checked or converted here, so each getter returns exactly
 * what its setter was last given.
 */
package com.solrafen.norranex.config.controls;

/**
 * A business search (searchType "business") or a search inside a web site.
 */
public class SearchButton extends NorranexButton {
    /**
     * Every field starts as an empty string, which stands for "not set" throughout this class.
     */
    private String findDestinationText = "";
    /**
     * Kept as a string even though it reads like a switch, so any parsing happens wherever the
     * value is read.
     */
    private String forceResultMatch = "";
    private String searchRestrictionText = "";
    private String searchType = "";
    /**
     * Kept as text like the other display options, not as a boolean; it starts as an empty string.
     */
    private String showOnlineSwitch = "";
    private String showSearchBar = "";
    private String websiteUrl = "";

    /**
     * Takes only an id rather than copying a NorranexButton, so every search-specific value stays
     * empty until its setter runs.
     */
    public SearchButton(String controlId) {
        setControlId(controlId);
    }

    public String getFindDestinationText() {
        return findDestinationText;
    }

    public void setFindDestinationText(String findDestinationText) {
        this.findDestinationText = findDestinationText;
    }

    public String getForceResultMatch() {
        return forceResultMatch;
    }

    public void setForceResultMatch(String forceResultMatch) {
        this.forceResultMatch = forceResultMatch;
    }

    public String getSearchRestrictionText() {
        return searchRestrictionText;
    }

    public void setSearchRestrictionText(String searchRestrictionText) {
        this.searchRestrictionText = searchRestrictionText;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getShowOnlineSwitch() {
        return showOnlineSwitch;
    }

    public void setShowOnlineSwitch(String showOnlineSwitch) {
        this.showOnlineSwitch = showOnlineSwitch;
    }

    public String getShowSearchBar() {
        return showSearchBar;
    }

    public void setShowSearchBar(String showSearchBar) {
        this.showSearchBar = showSearchBar;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }
}
