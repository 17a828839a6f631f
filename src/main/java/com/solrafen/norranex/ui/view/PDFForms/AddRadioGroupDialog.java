/*
 * Collects a radio-button group name and a list of enable values, and hands both to a listener
 * when OK is pressed. onCreate wires the views. Typing a value enables Add, and Add or the
 * keyboard action appends the text to the list's adapter. A watcher on the name field and a
 * data-set observer on that adapter both re-check whether OK may be enabled. The name field's
 * suggestions come from the list stored by setGroups, so that call has to come before onCreate.
 * Cancel closes the dialog without notifying the listener.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class AddRadioGroupDialog extends Dialog {
    private AutoCompleteTextView groupNameEdit;
    private Button cancelButton;
    private Button okButton;
    private Button addButton;
    private ListView valuesList;
    private EditText valueEdit;
    /**
     * Read only once, in onCreate, so setting a new list afterwards does not reach the
     * autocomplete adapter.
     */
    private List<String> groups = null;
    /**
     * Optional; when it is null, OK only dismisses the dialog.
     */
    private OnEditCompleteListener editCompleteListener;
    private TextView groupNameText;
    private TextView valueText;

    public AddRadioGroupDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_options_dialog);

        valuesList = (ListView) findViewById(R.id.options_list);
        groupNameText = (TextView) findViewById(R.id.group_name_text);
        groupNameEdit = (AutoCompleteTextView) findViewById(R.id.group_name_edit);
        // Uses whatever list setGroups stored before creation; if setGroups was never called, this
        // is null here.
        groupNameEdit.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, groups));
        valueText = (TextView) findViewById(R.id.value_text);
        valueEdit = (EditText) findViewById(R.id.value_edit);
        addButton = (Button) findViewById(R.id.add_option_button);
        // Add and OK both start disabled, because the value field is empty and the list has no
        // entries yet.
        addButton.setEnabled(false);
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setEnabled(false);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        ImageButton showGroupsButton = (ImageButton) findViewById(R.id.show_groups_button);

        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the name changed here, but isPropertiesValid rechecks both the trimmed name
                // and the list count.
                okButton.setEnabled(isPropertiesValid());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character enables Add, including spaces, so the button can add a blank value
                // even though the keyboard action refuses one.
                addButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        valueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result;
                // For blank text, returning false leaves the event unhandled, so the keyboard's
                // default action runs and nothing is added.
                if (StringUtils.isNotBlank(v.getText())) {
                    addValue();
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addValue();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are copied out of the adapter only when a listener is set; the dialog is
                // dismissed in either case.
                if (editCompleteListener != null) {
                    final List<String> options = getValues();
                    // The name is passed as typed, untrimmed, even though validity was judged on
                    // its trimmed form.
                    editCompleteListener.complete(groupNameEdit.getText().toString(), options);
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() is used instead of dismiss() so that any cancel listener fires; the
                // edit listener is not called.
                cancel();
            }
        });
        showGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupNameEdit.showDropDown();
            }
        });

        // Starts empty. This adapter is the only store of added values, and addValue,
        // isPropertiesValid and getValues all read it.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        // Keeps OK in step with the list: each adapter.add triggers onChanged, which reruns the
        // validity check.
        adapter.registerDataSetObserver(new DataSetObserver() {
            private void updateInterface() {
                okButton.setEnabled(isPropertiesValid());
            }
            @Override
            public void onInvalidated() {
                super.onInvalidated();
                updateInterface();
            }

            @Override
            public void onChanged() {
                super.onChanged();
                updateInterface();
            }
        });
        valuesList.setAdapter(adapter);

        // Runs last because it sets the text of views that are looked up above.
        localize();
    }

    public void addValue() {
        // Called from both the Add button and the keyboard action, and relies on the adapter
        // installed in onCreate being an ArrayAdapter of strings.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) valuesList.getAdapter();
        adapter.add(valueEdit.getText().toString());
        // Clearing the field fires the value watcher with length 0, which disables Add until more
        // text is typed.
        valueEdit.setText("");
        valueEdit.requestFocus();
    }

    private boolean isPropertiesValid() {
        // Example: a name of two spaces trims to length 0, so OK stays disabled even with values
        // listed. A name of "Size" with one value enables OK.
        return StringUtils.trim(groupNameEdit.getText().toString()).length() > 0 && valuesList.getCount() > 0;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    private List<String> getValues() {
        // Builds a new list so the listener does not receive the adapter's own storage. Items keep
        // the order in which they were added.
        final List<String> result = new ArrayList<>();
        final ArrayAdapter<String> adapter = (ArrayAdapter<String>) valuesList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            result.add(adapter.getItem(i));
        }
        return result;
    }

    public void setEditCompleteListener(OnEditCompleteListener editCompleteListener) {
        this.editCompleteListener = editCompleteListener;
    }

    private void localize() {
        // Sets the labels in code, which replaces any text the layout gave these views.
        groupNameText.setText(Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group:"));
        valueText.setText(Utils.getLocalString("pdfRadioEnableValue", "Enable Value:"));
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        okButton.setText(Utils.getLocalString("okButton", "OK"));
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
    }

    public interface OnEditCompleteListener {
        /**
         * Receives the group name as typed and a separate list of the values in the order they
         * were added.
         */
        void complete(String newGroup, List<String> values);
    }
}
