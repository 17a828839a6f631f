/*
 * Declares a view whose contents can be reset through one clear method.
 */
package com.solrafen.norranex.ui.view;

public interface SCanBeCleared {

    void clear();

}
