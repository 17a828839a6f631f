/*
 * Button subtype that adds no fields or methods of its own.
 */
package com.solrafen.norranex.config.controls;

public class NavigationDivider extends NorranexButton {
}
