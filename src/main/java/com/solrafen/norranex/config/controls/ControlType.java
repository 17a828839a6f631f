/*
 * Lists the five display kinds a control can take.
 */
package com.solrafen.norranex.config.controls;

public enum ControlType {
    BUTTON_IMAGE,
    BUTTON_TEXT,
    FRAME,
    FULL_SCREEN,
    INVISIBLE,
}
