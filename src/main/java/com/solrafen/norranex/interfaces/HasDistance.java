package com.solrafen.norranex.interfaces;

/**
 * Something that has a distance from the current location.
 */
public interface HasDistance {

    double getDistance();
}
