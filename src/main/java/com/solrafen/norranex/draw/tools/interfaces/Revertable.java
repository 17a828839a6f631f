/*
 * Contract for undo, redo, and checking whether the tool is reverted.
 */
package com.solrafen.norranex.draw.tools.interfaces;

public interface Revertable {

	void undo();

	void redo();

	boolean reverted();
}
