package com.solrafen.norranex.interfaces;

/**
 * Told when an image view has loaded its image.
 */
public interface SImageViewListener {

    void onImageLoaded();
}
