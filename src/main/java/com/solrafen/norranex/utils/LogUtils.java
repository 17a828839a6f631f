package com.solrafen.norranex.utils;

import com.solrafen.norranex.config.controls.Control;

/**
 * Text about things, for the log.
 */
public class LogUtils {

    private LogUtils() {
    }

    /**
     * @return the class, id, name, type and frame of the control
     */
    public static String makeLogInfoForControl(Control control) {
        if (control == null) {
            return "null";
        }
        return control.getClass().getSimpleName()
                + "{id=" + control.getControlId()
                + ", name=" + control.getName()
                + ", type=" + control.getControlTypeConfig()
                + ", frame=" + control.getFrame()
                + "}";
    }
}
