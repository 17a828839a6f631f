/*
 * Holds single-element int arrays used as custom view state sets.
 */
package com.solrafen.norranex.ui.view;

public class CustomViewStates {
    // Define custom states here

    public static final int[] REQUIRED_STATE_SET = {2130772214};
    public static final int[] ENABLE_VIEW_STATE_SET = {2130772379};
}
