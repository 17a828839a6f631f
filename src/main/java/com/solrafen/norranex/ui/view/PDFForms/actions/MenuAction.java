package com.solrafen.norranex.ui.view.PDFForms.actions;

/**
 * An entry of the pdf form menus (field actions, the add-field toolbar, the text dialog buttons).
 * Its title is what the menus show (they list the actions through toString()).
 */
public abstract class MenuAction {
	public interface RunActionListener {
		void onRun(MenuAction action);
	}

	private final String title;
	private RunActionListener listener;

	public MenuAction(String title) {
		this.title = title;
	}

	/**
	 * @return drawable resource id of the action icon, 0 if it has none
	 */
	public abstract int getIcon();

	/**
	 * Runs the action; subclasses call super.run() first so the listener learns which action runs.
	 */
	public void run() {
		if (listener != null) {
			listener.onRun(this);
		}
	}

	public void setListener(RunActionListener listener) {
		this.listener = listener;
	}

	@Override
	public String toString() {
		return title;
	}
}
