/*
 * Holds the settings of a community control: an explanatory title and message, both empty by
 * default, and a flag that starts false. The control id is set through the inherited setter at
 * construction.
 */
package com.solrafen.norranex.config.controls;

public class CommunityControl extends NorranexButton {

    private String explainCommunityMessage = "";
    private String explainCommunityTitle = "";
    private boolean disableAddDiscussions = false;

    /**
     * The id is stored through the superclass setter, so whatever that setter does with it applies
     * here too.
     */
    public CommunityControl(String controlId) {
        setControlId(controlId);
    }

    public String getExplainCommunityMessage() {
        return explainCommunityMessage;
    }

    public void setExplainCommunityMessage(String explainCommunityMessage) {
        this.explainCommunityMessage = explainCommunityMessage;
    }

    public String getExplainCommunityTitle() {
        return explainCommunityTitle;
    }

    public void setExplainCommunityTitle(String explainCommunityTitle) {
        this.explainCommunityTitle = explainCommunityTitle;
    }

    /**
     * Unlike the string settings, this flag's getter is named get rather than is.
     */
    public void setDisableAddDiscussions (boolean disableAddDiscussions) {
        this.disableAddDiscussions = disableAddDiscussions;
    }

    public boolean getDisableAddDiscussions() {
        return disableAddDiscussions;
    }
}
