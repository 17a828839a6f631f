/*
 * A NorranexButton subtype set up only with the control id passed to its constructor.
 */
package com.solrafen.norranex.config.controls;

public class DrawingButton extends NorranexButton {
    private final static String TAG = DrawingButton.class.getName();
    public DrawingButton(String controlId) {
        setControlId(controlId);
    }
}
