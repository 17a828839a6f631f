/*
 * Contract for views that write their state into a StateBundle and read it back.
 */
package com.solrafen.norranex.ui.view;

public interface CanSaveState {

    void saveState(StateBundle stateBundle);

    void restoreState(StateBundle stateBundle);

}
