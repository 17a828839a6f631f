/*
 * run builds a new MenuDialog over the given actions on every call and hands it the listener. The
 * chosen action is therefore handled by that listener, not here.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.content.Context;

import com.solrafen.norranex.ui.view.PDFForms.MenuDialog;

import java.util.List;

/**
 * Offers a choice of actions in a menu dialog; the chosen one goes to the listener.
 */
public class ChooseActionDialogAction extends MenuAction {
	private final Context context;
	private final List<MenuAction> actions;
	private final MenuDialog.ActionSelectedListener<MenuAction> actionSelectedListener;

	public ChooseActionDialogAction(Context context, String title, List<MenuAction> actions,
			MenuDialog.ActionSelectedListener<MenuAction> actionSelectedListener) {
		super(title);
		this.context = context;
		this.actions = actions;
		this.actionSelectedListener = actionSelectedListener;
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public void run() {
		// Tells the run listener about this action before the menu opens.
		super.run();
		MenuDialog<MenuAction> menuDialog = new MenuDialog<>(context, actions);
		menuDialog.setActionSelectListener(actionSelectedListener);
		menuDialog.show();
	}
}
