/*
 * Wraps AlertDialog around an inflated layout that holds a list and a clear button, and exposes
 * both views so callers can attach adapters and click handlers after construction.
 */
package com.solrafen.norranex.ui.view.customListDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.norranex_corp.time_reporting.R;

public class CustomListDialog extends AlertDialog{
	private ListView options;
	private Button clearButton;

	public CustomListDialog(Context context){
		// Delegates with theme 0, so all construction and inflation happens in the themed
		// constructor below.
		this(context, 0);
	}

	public CustomListDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// Builds the dialog first, then applies the cancel settings on top of it.
		this(context, 0);
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
	}

	public CustomListDialog(Context context, int theme) {
		super(context, theme);
		Context mContext = getContext();
		// Inflates through getContext(), the dialog's themed context, with no parent because the
		// dialog provides the container through setView.
		View view = LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_with_list, null);
		setView(view);
		options = (ListView) view.findViewById(R.id.listViewOptions);
		clearButton = (Button) view.findViewById(R.id.clearButton);
	}

	/**
	 * Returns the list from the custom layout instead of AlertDialog's built-in list, so callers
	 * of getListView work with the inflated one.
	 */
	@Override
	public ListView getListView(){
		return options;
	}
	
	public Button getClearButton() {
		return clearButton;
	}
}
