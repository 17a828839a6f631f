/*
 * Contract for tools with a settable, readable int text size.
 */
package com.solrafen.norranex.draw.tools.interfaces;

public interface HasText {

	void setTextSize(int textSize);

    int getTextSize();
}
