package com.solrafen.norranex.interfaces;

import java.io.Serializable;

/**
 * A view that keeps its state when the form that holds it is saved and restored.
 */
public interface HasSerializableState {

    Serializable getState();

    void loadState(Serializable state);
}
