package com.solrafen.norranex.interfaces;

/**
 * A view that follows the pause and resume of the activity that shows it.
 */
public interface ActivityLifecycleListener {

    void onPause();

    void onResume();
}
