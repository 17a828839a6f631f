/*
 * Builds one table row item whose constructor inflates a fixed child layout into itself. It keeps
 * references to the remove, edit, photo, text and cell-container views and exposes them through
 * getters, so callers can fill them and attach listeners. setEnabled switches the row's controls
 * together.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;

public class TableInputItemView extends RelativeLayout {

	private final ImageView deleteButton;
	private final ImageView editButton;
	private final ImageView photoView;
	private final TextView textView;
    private final ExpandableAbsoluteLayout expandableAbsoluteLayout;

	/**
	 * Passing parent supplies the right layout params without attaching the view. The cast relies
	 * on that layout's root being this class.
	 */
	public static TableInputItemView inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return (TableInputItemView) inflater.inflate(R.layout.table_input_item_layout, parent, false);
	}

	public TableInputItemView(Context context) {
		this(context, null);
	}

	public TableInputItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TableInputItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // The children must be attached before the findViewById lookups below, or each lookup
        // would return null.
        LayoutInflater.from(context).inflate(R.layout.table_input_item_layout_children, this, true);


        deleteButton = (ImageView) findViewById(R.id.btn_remove);
        editButton = (ImageView) findViewById(R.id.btn_edit);
        photoView = (ImageView) findViewById(R.id.img_item_photo);
        textView = (TextView) findViewById(R.id.txt_item_text);
        expandableAbsoluteLayout = (ExpandableAbsoluteLayout) findViewById(R.id.table_cell_container);
	}

    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            editButton.setEnabled(enabled);
            // The edit button is disabled, while the delete button only stops taking clicks. Both
            // drawables drop to alpha 70 of 255 while disabled.
            editButton.getDrawable().setAlpha(enabled ? 255 : 70);
            deleteButton.setClickable(enabled);
            deleteButton.getDrawable().setAlpha(enabled ? 255 : 70);
            textView.setEnabled(enabled);
        }
    }

    public ImageView getDeleteButton() {
		return deleteButton;
	}

	public ImageView getEditButton() {
		return editButton;
	}

	public ImageView getPhotoView() {
		return photoView;
	}

	public TextView getTextView() {
		return textView;
	}

    public ExpandableAbsoluteLayout getExpandableAbsoluteLayout() {
        return expandableAbsoluteLayout;
    }

}
