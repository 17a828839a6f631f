package com.solrafen.norranex.ui.view.PDFForms.actions;

import com.solrafen.norranex.ui.view.PDFForms.PdfField;

/**
 * A menu action on one field of the pdf form.
 */
public abstract class ItemMenuAction extends MenuAction {
	private final PdfField itemOptions;

	public ItemMenuAction(String title, PdfField itemOptions) {
		super(title);
		this.itemOptions = itemOptions;
	}

	public PdfField getItemOptions() {
		return itemOptions;
	}
}
