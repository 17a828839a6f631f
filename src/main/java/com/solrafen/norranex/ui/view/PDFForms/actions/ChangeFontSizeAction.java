/*
 * run opens a dialog with a number picker. OK passes the field and the picked size to the
 * listener; Cancel only closes the dialog.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.utils.Utils;

/**
 * Lets the user pick the font size of a user field; the new size goes to the listener.
 */
public class ChangeFontSizeAction extends ItemMenuAction {
	public interface FontChangedListener {
		void fontChanged(PdfField field, int newFontSize);
	}

	/**
	 * Picker bounds. Wrapping is turned off before setValue, so a stored size outside the bounds
	 * is clamped: 100 shows as 72, and 3 shows as 6.
	 */
	private static final int MIN_FONT_SIZE = 6;
	private static final int MAX_FONT_SIZE = 72;
	// used when the field has no font size of its own
	private static final int DEFAULT_FONT_SIZE = 12;

	private final Context context;
	private final FontChangedListener fontChangedListener;

	public ChangeFontSizeAction(Context context, String title, PdfField itemOptions,
			FontChangedListener fontChangedListener) {
		super(title, itemOptions);
		this.context = context;
		this.fontChangedListener = fontChangedListener;
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public void run() {
		// Tells the run listener about this action before the dialog opens.
		super.run();
		final NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(MIN_FONT_SIZE);
		picker.setMaxValue(MAX_FONT_SIZE);
		picker.setWrapSelectorWheel(false);
		Integer fontSize = getItemOptions().fontSize;
		picker.setValue(fontSize != null ? fontSize : DEFAULT_FONT_SIZE);

		new AlertDialog.Builder(context)
				.setTitle(toString())
				.setView(picker)
				.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing focus commits a number typed into the picker's text box, so
						// getValue returns it and not the earlier value.
						picker.clearFocus();
						fontChangedListener.fontChanged(getItemOptions(), picker.getValue());
						dialog.dismiss();
					}
				})
				.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
}
