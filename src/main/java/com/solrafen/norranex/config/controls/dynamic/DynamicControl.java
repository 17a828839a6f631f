/*
 * Supplies a Control for a given Config.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;

public interface DynamicControl {

    Control getControl(Config config);
}
