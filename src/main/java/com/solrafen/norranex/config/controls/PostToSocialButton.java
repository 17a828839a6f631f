package com.solrafen.norranex.config.controls;

/**
 * A button that shares a text with a social app: the text of the config or the value of a field.
 */
public class PostToSocialButton extends NorranexButton {
    private String textFieldId = "";
    private String postText = "";

    public PostToSocialButton(NorranexButton norranexButton) {
        super(norranexButton);
    }

    public String getTextFieldId() {
        return textFieldId;
    }

    public void setTextFieldId(String textFieldId) {
        this.textFieldId = textFieldId;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }
}
