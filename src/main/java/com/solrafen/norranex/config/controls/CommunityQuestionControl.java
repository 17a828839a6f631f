/*
 * A NorranexButton subtype set up only with the control id given to its constructor.
 */
package com.solrafen.norranex.config.controls;

public class CommunityQuestionControl extends NorranexButton {
    public CommunityQuestionControl (String controlId) {
        setControlId(controlId);
    }
}
