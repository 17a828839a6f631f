/*
 * A holder of custom menu items that can be added one at a time or as a list, and cleared.
 */
package com.solrafen.norranex.ui.fragments;

import com.solrafen.norranex.ui.CustomMenuItem;

import java.util.List;

public interface AppMenuProvider {

	void addCustomMenuItem(CustomMenuItem customMenuItem);

	void addCustomMenuItems(List<CustomMenuItem> customMenuItems);

	void clearAllCustomMenuItems();
}
