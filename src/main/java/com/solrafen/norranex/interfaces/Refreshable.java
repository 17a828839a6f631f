package com.solrafen.norranex.interfaces;

/**
 * A view that reloads what it shows.
 */
public interface Refreshable {

    void refresh();
}
