package com.solrafen.norranex.draw.view;

/**
 * A drawing tool in the tool bar of the draw view: the tool id that SignView creates the tool by and its icon.
 */
public class ToolDescription {
	public final int toolId;
	public final int toolIcon;

	public ToolDescription(int toolId, int toolIcon) {
		this.toolId = toolId;
		this.toolIcon = toolIcon;
	}
}
