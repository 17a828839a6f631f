package com.solrafen.norranex.interfaces;

/**
 * Told when the data shown by the sender have become out of date.
 */
public interface InvalidateListener {

    void invalidated(Object sender);
}
