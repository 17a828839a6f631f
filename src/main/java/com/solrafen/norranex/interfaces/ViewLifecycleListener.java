package com.solrafen.norranex.interfaces;

/**
 * A view that is told when the view of its fragment is destroyed.
 */
public interface ViewLifecycleListener {

    void onDestroyView();
}
