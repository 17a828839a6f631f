/*
 * Mutable holder for one list field control's display settings: color, control type, font size,
 * frame, text and url. Every string starts as "" and color as 0.
 */
package com.solrafen.norranex.config;

import com.solrafen.norranex.config.controls.NorranexFrame;

public class ListFieldControl {

	private int color = 0;
	private String controlType = "";
	private String fontSize = "";
	/**
	 * Stays null until setFrame is called, so callers of getFrame must handle null.
	 */
	private NorranexFrame frame = null;
	private String text = "";
	private String url = "";

	public void setColor(int color) {
		this.color = color;
	}

	public void setControlType(String controlType) {
		this.controlType = controlType;
	}

	public String getControlType() {
		return controlType;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFrame(NorranexFrame frame) {
		this.frame = frame;
	}

	public NorranexFrame getFrame() {
		return frame;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

}
