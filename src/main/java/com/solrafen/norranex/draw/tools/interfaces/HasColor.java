/*
 * Contract for tools exposing an int color, read and written.
 */
package com.solrafen.norranex.draw.tools.interfaces;

public interface HasColor {
	int getColor();

	void setColor(int color);
}
