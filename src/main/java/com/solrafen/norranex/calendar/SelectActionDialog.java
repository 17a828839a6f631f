/*
 * Shows a dialog offering edit and delete actions and reports the choice to an
 * OnActionSelectListener. The nested Builder copies labels and availability flags into a new
 * dialog and then calls init, which inflates the layout and sets up both buttons. A button is
 * shown only when its availability flag and its visibility flag are both true. Clicking cancels
 * the dialog and reports the matching action. When shown with one option left, the dialog closes
 * itself and reports that option at once.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

public class SelectActionDialog extends AlertDialog implements DialogInterface.OnShowListener, View.OnClickListener {

    private CalendarListeners.OnActionSelectListener onActionSelectListener;
    private String editText;
    private String deleteText;
    /**
     * Availability is set by the builder and visibility by the public setters; getEditVisible and
     * getDeleteVisible combine them.
     */
    private boolean isEditAvailable = true;
    private boolean isDeleteAvailable = true;
    private boolean isEditVisible = true;
    private boolean isDeleteVisible = true;

    private SelectActionDialog(Context context) {
        super(context);
    }

    /**
     * Reads the labels and flags, so it must run after Builder.create copies them; button
     * visibility is fixed here, while onShow rereads the flags each time the dialog appears.
     */
    private void init() {
        View contentView = getLayoutInflater().inflate(R.layout.select_action_dialog, null, false);
        setView(contentView);
        Button editButton = (Button) contentView.findViewById(R.id.edit_action_button);
        editButton.setText(editText);
        editButton.setOnClickListener(this);
        editButton.setVisibility(getEditVisible() ? View.VISIBLE : View.GONE);
        Button deleteButton = (Button) contentView.findViewById(R.id.delete_action_button);
        deleteButton.setText(deleteText);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(getDeleteVisible() ? View.VISIBLE : View.GONE);
        setOnShowListener(this);
    }

    /**
     * The dialog is cancelled before the listener runs, and any view other than the edit button
     * counts as delete.
     */
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        cancel();
        if (viewId == R.id.edit_action_button) {
            onActionSelectListener.onEditSelected();
        }
        else {
            onActionSelectListener.onDeleteSelected();
        }
    }

    /**
     * Must be set before a click or before showing with one option left, since both paths call the
     * listener.
     */
    public void addSelectActionEvent(CalendarListeners.OnActionSelectListener listener) {
        onActionSelectListener = listener;
    }

    private void setEditAvailable(boolean isVisible) {
        isEditAvailable = isVisible;
    }

    private void setDeleteAvailable(boolean isVisible) {
        isDeleteAvailable = isVisible;
    }

    public void setEditVisible(boolean isVisible) {
        isEditVisible = isVisible;
    }

    public void setDeleteVisible(boolean isVisible) {
        isDeleteVisible = isVisible;
    }

    private boolean getEditVisible() {
        return isEditVisible && isEditAvailable;
    }

    private boolean getDeleteVisible() {
        return isDeleteVisible && isDeleteAvailable;
    }

    /**
     * With one option left there is nothing to choose, so the dialog closes and reports it: edit
     * available and delete hidden cancels and calls onEditSelected. With neither available it only
     * cancels.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        if (!getEditVisible() && !getDeleteVisible()) {
            dialog.cancel();
        }
        else if (!getEditVisible()) {
            dialog.cancel();
            onActionSelectListener.onDeleteSelected();
        }
        else if (!getDeleteVisible()) {
            dialog.cancel();
            onActionSelectListener.onEditSelected();
        }
    }

    /**
     * Defaults are the Edit and Delete labels with both actions available.
     */
    static public class Builder extends AlertDialog.Builder {

        private String editText = "Edit";
        private String deleteText = "Delete";
        private boolean isEditAvailable = true;
        private boolean isDeleteAvailable = true;

        public Builder(Context context) {
            super(context);
        }

        public Builder setEditText(String editText) {
            this.editText = editText;
            return this;
        }

        public String getEditText() {
            return editText;
        }

        public Builder setDeleteText(String deleteText) {
            this.deleteText = deleteText;
            return this;
        }

        public String getDeleteText() {
            return deleteText;
        }

        public Builder setEditAvailable(boolean isAvailable) {
            isEditAvailable = isAvailable;
            return this;
        }

        public boolean getEditAvailable() {
            return isEditAvailable;
        }

        public Builder setDeleteAvailable(boolean isAvailable) {
            isDeleteAvailable = isAvailable;
            return this;
        }

        public boolean getDeleteAvailable() {
            return isDeleteAvailable;
        }

        /**
         * Creates a cancelable dialog, copies the labels and availability into it, then calls
         * init, which depends on those values being set.
         */
        @Override
        public SelectActionDialog create() {
            final SelectActionDialog selectActionDialog = new SelectActionDialog(getContext());

            selectActionDialog.editText = getEditText();
            selectActionDialog.deleteText = getDeleteText();
            selectActionDialog.setCancelable(true);

            selectActionDialog.setEditAvailable(getEditAvailable());
            selectActionDialog.setDeleteAvailable(getDeleteAvailable());

            selectActionDialog.init();
            return selectActionDialog;
        }


    }
}
