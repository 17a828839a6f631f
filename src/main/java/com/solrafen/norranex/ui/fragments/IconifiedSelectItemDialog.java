/*
 * Shows a titled list dialog whose rows pair a text label with an icon set in a colored circle,
 * and reports the tapped row's index to the hosting activity. Callers configure it through the
 * nested Builder. The Builder checks that the item and icon lists exist and have equal length,
 * then packs them into the fragment's argument bundle. onCreateDialog reads the same keys back, so
 * the key strings in build and onCreateDialog must stay in step. The adapter decorates each
 * platform select-dialog row with its icon, and a tap reaches the activity through
 * onItemChosenSelected.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.ui.ColoredCircleDrawable;

import java.util.ArrayList;

public class IconifiedSelectItemDialog extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments come only from setArguments, normally through Builder.build; without them
		// there is nothing to show, so creation fails immediately.
		Bundle args = getArguments();

		if (args == null) {
			throw new IllegalArgumentException("Start arguments must be specified");
		}

		ArrayList<String> titles = args.getStringArrayList("ITEM_TITLES");
		ArrayList<Integer> itemIcons = args.getIntegerArrayList("ITEM_ICONS");
		// Missing keys fall back to a transparent circle and a white tint; Builder.build writes
		// both keys, so these defaults apply only to bundles assembled elsewhere.
		int iconBakcground = args.getInt("ITEM_ICON_BACKGROUND", Color.TRANSPARENT);
		int iconColor = args.getInt("ITEM_ICON_COLOR", Color.WHITE);
		String title = args.getString("DIALOG_TITLE");

		// The flag is applied both to the fragment and to the AlertDialog builder, and the default
		// is not cancelable unless the caller opted in.
		boolean cancelable = args.getBoolean("cancelable", false);
		setCancelable(cancelable);

		return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setAdapter(new ItemsAdapter(getActivity(), iconColor, iconBakcground, itemIcons, titles), new DialogInterface.OnClickListener() {
				// which is the adapter position, so it is the index into the titles and icons
				// lists that were passed to the Builder.
				public void onClick(DialogInterface dialog, int which) {
					onItemChosenSelected(which);
				}
			})
			.setCancelable(cancelable)
			.create();
	}

	/**
	 * Lets ArrayAdapter supply each row's text and only decorates the returned view; titles and
	 * icons are matched by position, which is why Builder requires equal sizes.
	 */
	private class ItemsAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final int iconColor;
		private int iconBackground;
		private ArrayList<Integer> icons;
		private final ArrayList<String> titles;

		public ItemsAdapter(Context context, int iconColor, int iconBackground, ArrayList<Integer> icons, ArrayList<String> titles) {
			super(context, android.R.layout.select_dialog_item, titles);
			this.context = context;
			this.iconColor = iconColor;
			this.iconBackground = iconBackground;
			this.icons = icons;
			this.titles = titles;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The parent creates or recycles a row from select_dialog_item with the title already
			// set; the TextView cast below depends on that layout's root being a TextView.
			View view = super.getView(position, convertView, parent);

			Integer iconRes = icons.get(position);
			Context context = view.getContext();

			// Wrapping through DrawableCompat lets setTint work on platform versions without
			// native drawable tinting.
			Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, iconRes != null ? iconRes : 0));

			// A color value of 0, fully transparent, means no tint, so the icon keeps its own
			// colors.
			if (iconColor != 0) {
				DrawableCompat.setTint(icon, iconColor);
			}

			ColoredCircleDrawable iconDrawable = new ColoredCircleDrawable(iconBackground, icon);
			int iconSize = context.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_size);
			int iconInnerPadding = context.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_inner_padding);
			// setCompoundDrawables uses the drawable's existing bounds rather than intrinsic ones,
			// so they must be set here; a 40px dimension, for example, gives a 40x40 square at the
			// left of the row.
			iconDrawable.setBounds(0, 0, iconSize, iconSize);
			iconDrawable.setInnerPadding(iconInnerPadding);

			TextView textView = (TextView) view;
			textView.setCompoundDrawables(iconDrawable, null, null, null);
			textView.setCompoundDrawablePadding(
				context.getResources().getDimensionPixelOffset(R.dimen.dialog_icon_padding));

			return view;
		}
	}

	/**
	 * Called from the dialog's click listener; a host activity that does not implement the
	 * listener is treated as a programming error rather than silently ignored.
	 */
	private void onItemChosenSelected(int position) {
		Activity activity = getActivity();

		if (activity instanceof ItemChoosingListener) {
			ItemChoosingListener iChoosingListener = (ItemChoosingListener) activity;
			iChoosingListener.onItemChosen(position);
		} else {
			throw new ClassCastException("Activity must implement ItemChoosingListenr");
		}
	}

	public interface ItemChoosingListener {
		void onItemChosen(int position);
	}

	/**
	 * Collects the dialog settings and turns them into fragment arguments; each call to build
	 * creates a new fragment.
	 */
	public static class Builder {
		private String title = "";
		private ArrayList<String> items;
		private ArrayList<Integer> icons;
		private int iconBackgroundColor;
		private int iconColor;
		private boolean cancellable = false;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setItems(ArrayList<String> items) {
			this.items = items;
			return this;
		}

		public Builder setIcons(ArrayList<Integer> icons) {
			this.icons = icons;
			return this;
		}

		public Builder setIconBackground(int color) {
			this.iconBackgroundColor = color;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancellable = cancelable;
			return this;
		}

		/**
		 * Validation runs before anything is created. Three titles with two icons, for example,
		 * fail here rather than with an index error when the third row is drawn.
		 */
		public DialogFragment build() {
			if (items == null) {
				throw new IllegalStateException("Items must be specified");
			}

			if (icons == null) {
				throw new IllegalStateException("Icons must be specified");
			}

			if(icons.size() != items.size()) {
				throw new IllegalStateException("Size of icons and items arrays must be equal");
			}

			IconifiedSelectItemDialog fragment = new IconifiedSelectItemDialog();
			Bundle args = new Bundle();
			args.putStringArrayList("ITEM_TITLES", items);
			args.putIntegerArrayList("ITEM_ICONS", icons);
			args.putInt("ITEM_ICON_BACKGROUND", iconBackgroundColor);
			args.putInt("ITEM_ICON_COLOR", iconColor);
			args.putString("DIALOG_TITLE", title);
			args.putBoolean("cancelable", cancellable);
			fragment.setArguments(args);
			return fragment;
		}
	}
}
