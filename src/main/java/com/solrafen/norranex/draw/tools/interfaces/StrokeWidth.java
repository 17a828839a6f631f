/*
 * Contract for tools whose float stroke width can be set and read.
 */
package com.solrafen.norranex.draw.tools.interfaces;

public interface StrokeWidth {
	void setStrokeWidth(float width);

	float getStrokeWidth();
}
