/*
 * A button control built at runtime from only a control id; it serves as its own DynamicControl by
 * returning itself for any config.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexButton;

public class RSSItemControl extends NorranexButton implements DynamicControl {

    public RSSItemControl(String controlId) {
        setControlId(controlId);
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }
}
