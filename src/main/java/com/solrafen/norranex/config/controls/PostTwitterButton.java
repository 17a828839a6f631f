/*
 * Button variant that only passes its source button to PostToSocialButton.
 */
package com.solrafen.norranex.config.controls;

public class PostTwitterButton extends PostToSocialButton {

    public PostTwitterButton(NorranexButton norranexButton) {
        super(norranexButton);
    }

}
