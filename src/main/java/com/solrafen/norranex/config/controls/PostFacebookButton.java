/*
 * Button variant that only passes its source button to PostToSocialButton.
 */
package com.solrafen.norranex.config.controls;

public class PostFacebookButton extends PostToSocialButton {

    public PostFacebookButton(NorranexButton norranexButton) {
        super(norranexButton);
    }

}
