package com.solrafen.norranex.config.controls;

/**
 * The reviews of a business, shown full screen from a nearby item.
 */
public class ReviewListControl extends NorranexButton {

    public ReviewListControl() {
    }
}
