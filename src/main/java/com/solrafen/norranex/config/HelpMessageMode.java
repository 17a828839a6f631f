/*
 * Maps the integer codes 0 to 3 to help message modes; fromInt falls back to NOT_SHOW for any
 * other code, such as 7.
 */
package com.solrafen.norranex.config;

public enum HelpMessageMode {

	FIRST_USAGE(0),
	ON_NAVIGATION_BAR(1),
	BOTH(2),
	NOT_SHOW(3);

	public final int value;

	HelpMessageMode(int value) {
		this.value = value;
	}
	
	public static HelpMessageMode fromInt(int i) {
		for (HelpMessageMode helpMessageMode : HelpMessageMode.values()) {
			if (helpMessageMode.value == i) {
				return helpMessageMode;
			}
		}
		return NOT_SHOW;
	}
}
