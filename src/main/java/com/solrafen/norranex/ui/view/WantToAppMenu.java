/*
 * Exposes the list of custom menu items an implementer supplies.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.ui.CustomMenuItem;

import java.util.List;

public interface WantToAppMenu {
    List<CustomMenuItem> getCustomMenuItem();
}
