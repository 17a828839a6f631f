/*
 * Shows a dialog in which the user edits a dropdown's list of options. The options passed to the
 * constructor fill a list view that has a delete button on each row, and an edit box with an Add
 * button appends new entries. OK hands the current list to the registered listener and then
 * dismisses the dialog. The views are looked up in onCreate, so getOptions only works once
 * onCreate has set the adapter, while setEditCompleteListener may be called any time before OK is
 * pressed. A data-set observer on the adapter enables the OK button only while at least one option
 * remains.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

class EditDropdownOptionsDialog extends Dialog {


    /**
     * Receives the options as they stand when OK is pressed; it is not called when the dialog is
     * cancelled.
     */
    public interface OnEditCompleteListener {
        void complete(List<Option> data);
    }

    private ListView optionsList;
    private TextView valueTitle;
    private EditText valueEdit;
    private Button addButton;
    private Button okButton;
    private Button cancelButton;
    /**
     * Options given to the constructor; onCreate builds the list adapter over this list.
     */
    private List<Option> initialOptions;
    /**
     * Stays null until setEditCompleteListener is called, and OK then only dismisses.
     */
    private OnEditCompleteListener editCompleteListener;

    public EditDropdownOptionsDialog(Context context, List<Option> options) {
        super(context);
        this.initialOptions = options;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropdown_options_dialog);
        optionsList = (ListView) findViewById(R.id.options_list);
        valueTitle = (TextView) findViewById(R.id.value_text);
        valueEdit = (EditText) findViewById(R.id.value_edit);
        addButton = (Button) findViewById(R.id.add_option_button);
        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter set near the end of onCreate is an OptionsListArrayAdapter, so this
                // cast holds. The typed text becomes both the title and the value, so typing "Red"
                // adds an option whose title and value are both "Red".
                ArrayAdapter<Option> adapter = (ArrayAdapter<Option>) optionsList.getAdapter();
                adapter.add(new Option(valueEdit.getText().toString(), valueEdit.getText().toString()));
                // Clearing the text fires afterTextChanged, which disables Add until something
                // non-blank is typed again.
                valueEdit.setText("");
                valueEdit.requestFocus();
            }
        });

        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Add is enabled only for text that has a non-whitespace character, so "   "
                // cannot be added.
                addButton.setEnabled(StringUtils.isNotBlank(s));
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editCompleteListener != null) {
                    List<Option> result = getOptions();
                    editCompleteListener.complete(result);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener.
                cancel();
            }
        });

        final ArrayAdapter adapter = new OptionsListArrayAdapter(getContext(), initialOptions);

        // The observer runs only after the list changes, so before the first add or delete the OK
        // button keeps the state the layout gives it. After that, deleting the last option
        // disables OK and adding one enables it again.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                super.onInvalidated();
                okButton.setEnabled(adapter.getCount() > 0);
            }

            @Override
            public void onChanged() {
                super.onInvalidated();
                okButton.setEnabled(adapter.getCount() > 0);
            }
        });

        optionsList.setAdapter(adapter);

        // Runs last because it sets text on the views found above.
        localize();
    }


    private void localize() {
        valueTitle.setText(Utils.getLocalString("valueTitle", "Value"));
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        okButton.setText(Utils.getLocalString("okButton", "OK"));
        cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
    }


    /**
     * Copies the adapter's current items, in display order, into a new list, so the listener gets
     * its own list object.
     */
    private List<Option> getOptions() {
        List<Option> options = new ArrayList<>();
        final ArrayAdapter<Option> adapter = (ArrayAdapter<Option>) optionsList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            options.add(adapter.getItem(i));
        }
        return options;
    }

    public void setEditCompleteListener(OnEditCompleteListener listener) {
        editCompleteListener = listener;
    }

    /**
     * Shows each option's title next to a delete button that removes that option from the adapter.
     */
    private static class OptionsListArrayAdapter extends ArrayAdapter<Option> {
        public OptionsListArrayAdapter(Context context, List<Option> initialObjects) {
            super(context, R.layout.dropdown_options_list_item, initialObjects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row is inflated only when no convertView is offered. The click
            // listener is replaced on each bind, so a reused row deletes the option it now shows.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dropdown_options_list_item, null);
            }

            Option o = getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.text1);
            final ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.delete_option);
            name.setText(o.title);
            final Option option = o;
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OptionsListArrayAdapter.this.remove(option);
                    // Fires the observer's onInvalidated, which checks again whether OK stays
                    // enabled.
                    notifyDataSetInvalidated();
                }
            });
            return convertView;
        }
    }
}
