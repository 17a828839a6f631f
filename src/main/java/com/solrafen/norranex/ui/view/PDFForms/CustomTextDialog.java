/*
 * A dialog fragment for editing the text value of a PDF form field. It has an input box, a
 * checkbox that forces single-line text, and, for plain and static text fields, a scrolling list
 * of buttons that insert values such as dates, image links, bar codes or map data at the cursor.
 * The caller must pass the field through setItemOptions before the dialog is first created.
 * Actions that open another activity record their index, so the returned result reaches the right
 * action through onActivityResult. On OK the text and a multiline flag go to the listener and, for
 * a TabBottomAppActivity host, back as an activity result under the stored request code.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.PDFForms.actions.ChooseImageFromLibraryAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.DrawImageAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetBarCodeValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetDateTimeValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetItemValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetMapValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetPhotoValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetValueFromActivityAction;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The fields survive rotation in two ways: setRetainInstance keeps the instance, and
 * onSaveInstanceState writes the same values to the bundle, which onCreateDialog then reads back.
 */
public class CustomTextDialog extends DialogFragment {
    private PdfField itemOptions;
    private EditText textView;
    private TextFinishedListener textFinishedListener;
    private List<SetItemValueAction> actions = null;
    private LinearLayout actionsLayout;
    /**
     * Index in actions of the last action run; -1 until an action button is pressed.
     */
    private int currentActionIndex = -1;
    private CheckBox isSingleLineCheckBox;
    private String parentControlId;
    private int requestCodeForActivityResult;
	/**
	 * Whether the single-line checkbox row is shown; read when the dialog is built, so set it
	 * before showing.
	 */
	private boolean canChangeMultiline = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.custom_text_dialog, null);
        final ScrollView actionsScroll = (ScrollView)view.findViewById(R.id.custom_text_dialog_actions_scroll);
        actionsScroll.setScrollbarFadingEnabled(false);
        textView = (EditText)view.findViewById(R.id.custom_text_dialog_text);
        actionsLayout = (LinearLayout)view.findViewById(R.id.custom_text_dialog_actions);
        isSingleLineCheckBox = (CheckBox) view.findViewById(R.id.multiline_checkbox);
        setRetainInstance(true);

        // Checking the box strips every newline first, because single-line mode cannot show them;
        // the selection is read before applySingleLine and put back after it.
        isSingleLineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override                                                             
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if(isChecked)
            	{
            		textView.setText(textView.getText().toString().replace("\n", ""));
            	}
                int selectionStart = textView.getSelectionStart();
                int selectionEnd = textView.getSelectionEnd();
                applySingleLine();
                textView.setSelection(selectionStart, selectionEnd);
            }
        });

        // On recreation the bundle's values replace the retained fields, so itemOptions comes from
        // the saved copy rather than whatever setItemOptions last passed.
        if (savedInstanceState != null) {
            itemOptions = (PdfField)savedInstanceState.getSerializable("item-option");
            parentControlId = savedInstanceState.getString("parent-control-id", "");
            currentActionIndex = savedInstanceState.getInt("current-action-index", -1);
            final String text = savedInstanceState.getString("text", "");
            // With no saved selection the cursor goes to the end of the restored text.
            final int selectionStart = savedInstanceState.getInt("text-view-selection-start", text.length());
            final int selectionEnd = savedInstanceState.getInt("text-view-selection-end", text.length());
            textView.setText(text);
            // The selection is set in a posted Runnable so it runs on a later pass of the message
            // loop, after the view has taken the restored text.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setSelection(selectionStart, selectionEnd);
                }
            });
            boolean isMultiline = savedInstanceState.getBoolean("multiline_flag");
            // The bundle stores "multiline", while the box means "single line", so the value is
            // inverted here and in onSaveInstanceState.
            isSingleLineCheckBox.setChecked(!isMultiline);
            requestCodeForActivityResult = savedInstanceState.getInt("requestCode");
            canChangeMultiline = savedInstanceState.getBoolean("canchangemultiline");
        } else {
            // A null isMultiline leaves the box unchecked, yet applySingleLine still treats null
            // as single-line.
            isSingleLineCheckBox.setChecked(itemOptions.isMultiline != null && !itemOptions.isMultiline);
        }
        // Number fields get a numeric keyboard; other field types keep the layout's input type.
        if(itemOptions.itemType == FieldType.TEXT_NUMBER)
        	textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.multiline_container);
        container.setVisibility(canChangeMultiline ? View.VISIBLE : View.GONE);
        TextView text = (TextView) container.findViewById(R.id.singleline_text_view);
        text.setText("Allow only single line");
        // Initial text is loaded only on a fresh start, since on restore the saved text was
        // already set above.
        if (savedInstanceState == null) {
            applyInitialText();
        }
        // The length filter is installed after the text is set, and TextView applies filters on
        // setText, so an initial value longer than maxLength is not cut here; typing and later
        // setText calls are.
        applyMaxTextLength();
        applySingleLine();
        createActionsView();
        return new AlertDialog.Builder(getActivity())
            .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                 @Override
				public void onClick(DialogInterface dialog, int whichButton) {
                    // The listener gets the text first; the activity result is sent only after the
                    // dialog is dismissed.
                    final String resultText = textView.getText().toString();
                    if (textFinishedListener != null) {
                        textFinishedListener.onTextFinished(resultText, !isSingleLineCheckBox.isChecked());
                    }
					dialog.dismiss();
					if (getActivity() instanceof TabBottomAppActivity) {
						Intent intent = new Intent();
						intent.putExtra("com.solrafen.norranex.ui.view.PDFForms.CustomTextDialog.RESULT_TEXT_KEY", resultText);
						// The multiline extra is true when the single-line box is unchecked,
						// matching the flag passed to onTextFinished.
						intent.putExtra("com.solrafen.norranex.ui.view.PDFForms.CustomTextDialog.RESULT_MULTILINE_KEY", !isSingleLineCheckBox.isChecked());
						TabBottomAppActivity activity = (TabBottomAppActivity)getActivity();
						// The result is delivered by calling the host's onActivityResult directly,
						// using the request code the caller set; forceSendActivityResults is then
						// called on the host.
						activity.onActivityResult(getRequestCodeForActivityResult(), Activity.RESULT_OK, intent);
						activity.forceSendActivityResults();
					}
                }
            })
            .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .setView(view)
            .create();
    }

    /**
     * Puts the field's stored value in the box; for a non-empty value a posted Runnable moves the
     * cursor to its end, e.g. "abc" puts the cursor at 3.
     */
    private void applyInitialText() {
        textView.setText(itemOptions.value);
        if (StringUtils.isNotEmpty(itemOptions.value)) {
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setSelection(itemOptions.value.length());
                }
            });
        }
    }

    /**
     * Single-line mode applies when the field has no multiline setting or the box is checked;
     * otherwise wrapping is restored with setSingleLine(false).
     */
    private void applySingleLine() {
        if (itemOptions.isMultiline == null || isSingleLineCheckBox.isChecked()) {
            textView.setSingleLine(true);
            textView.setLines(3);
            textView.setHorizontallyScrolling(false);
        } else {
            textView.setSingleLine(false);
        }
    }

    /**
     * A maxLength of 0 or less sets an empty filter array, which removes any length limit,
     * including one set in the layout.
     */
    private void applyMaxTextLength() {
        if (itemOptions.maxLength > 0) {
            textView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemOptions.maxLength)});
        } else {
            textView.setFilters(new InputFilter[0]);
        }
    }

    /**
     * Each key written here is read back in onCreateDialog; renaming one on only one side loses
     * that value on rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("text", textView.getText().toString());
        outState.putSerializable("item-option", itemOptions);
        outState.putString("parent-control-id", parentControlId);
        // The action index is kept so that when the dialog is recreated while an external activity
        // is open, the returned result still reaches the action that started it.
        outState.putInt("current-action-index", currentActionIndex);
        outState.putInt("text-view-selection-start", textView.getSelectionStart());
        outState.putInt("text-view-selection-end", textView.getSelectionEnd());
        outState.putBoolean("multiline_flag", !isSingleLineCheckBox.isChecked());
        outState.putInt("requestCode", getRequestCodeForActivityResult());
        outState.putBoolean("canchangemultiline", canChangeMultiline);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            final SetItemValueAction action = getCurrentAction();
            if (action instanceof SetValueFromActivityAction) {
                final SetValueFromActivityAction actionWithActivityResult = (SetValueFromActivityAction)action;
                try {
                    if (actionWithActivityResult instanceof DrawImageAction) {
                        PdfViewer.processDrawResult(data, actionWithActivityResult);
                    } else if (actionWithActivityResult instanceof SetBarCodeValueAction) {
                        PdfViewer.processBarCodeScan(getActivity(), getParentControlId(), data, actionWithActivityResult);
                    } else if (actionWithActivityResult instanceof SetMapValueAction) {
                        PdfViewer.processMapResult(data, actionWithActivityResult);
                    } else if (actionWithActivityResult instanceof SetPhotoValueAction) {
                        SetPhotoValueAction photoAction = (SetPhotoValueAction)actionWithActivityResult;
                        // Photo results are read from the action's own result file rather than
                        // from the returned Intent.
                        PdfViewer.processPhotoResult(getParentControlId(), photoAction.getResultFile().getPath(), actionWithActivityResult);
                    } else if (actionWithActivityResult instanceof ChooseImageFromLibraryAction) {
                        PdfViewer.processChooseFromLibraryResult(getActivity(), getParentControlId(), data, actionWithActivityResult);
                    }
                } catch (IOException e) {
                    Log.e(PdfViewer.TAG, "", e);
                }
            }
        }
    }

    private SetItemValueAction getCurrentAction() {
        return ((currentActionIndex <= 0) || (currentActionIndex >= actions.size()) ? null : actions.get(currentActionIndex));
    }

    /**
     * Action buttons are built only for TEXT and STATIC_TEXT fields; for other types actions stays
     * null and the actions layout stays empty. The list order is the button order and the index
     * that currentActionIndex points into.
     */
    private void createActionsView() {
        if ((itemOptions.itemType == FieldType.TEXT) || (itemOptions.itemType == FieldType.STATIC_TEXT)) {
            actions = new ArrayList<>();
            final Activity activity = getActivity();
            actions.add(new SetDateTimeValueAction(activity, "Date and Time", itemOptions, true, true));
            actions.add(new SetDateTimeValueAction(activity, "Date", itemOptions, true, false));
            actions.add(new SetDateTimeValueAction(activity, "Time", itemOptions, false, true));
            actions.add(new SetPhotoValueAction(activity, "", "Photo link", itemOptions, 0));
            actions.add(new ChooseImageFromLibraryAction(activity, "", "Image link", itemOptions, 0));
            actions.add(new DrawImageAction(activity, "", "Signature or Drawing link", itemOptions, 0));
            actions.add(new SetBarCodeValueAction(activity, "", "Bar/Qr image link", itemOptions, 1));
            actions.add(new SetBarCodeValueAction(activity, "", "Bar/Qr value", itemOptions, 2));
            actions.add(new SetMapValueAction(activity, "", "Map image link", itemOptions, 2));
            actions.add(new SetMapValueAction(activity, "", "Coordinates", itemOptions, 1));
            actions.add(new SetMapValueAction(activity, "", "Address", itemOptions, 3));

            for (SetItemValueAction action: actions) {
                // The starter is bound to this fragment, so activities launched by an action
                // return their results to this dialog's onActivityResult.
                final SetValueFromActivityAction.ActivityStarter activityStarter = SetValueFromActivityAction.activityStarter(this);
                if (action instanceof SetValueFromActivityAction) {
                    ((SetValueFromActivityAction)action).setActivityStarter(activityStarter);
                }
                action.setListener(new MenuAction.RunActionListener() {
                    @Override
					public void onRun(MenuAction action) {
                        // Records which action ran, found by its position in the list, so
                        // onActivityResult can find it.
                        currentActionIndex = actions.indexOf(action);
                    }
                });
            }

            // One listener is shared by every action and writes the produced value into the text
            // box. If the cursor sits at the end, the value is appended after a space (none when
            // the box is empty); otherwise it replaces the selection. The new cursor follows the
            // inserted value: "abc" with the cursor at 3 and value "X" gives "abc X" and 3 + 5 - 3
            // = 5; "hello world" with 0..5 selected and value "hi" gives "hi world" and 5 + 8 - 11
            // = 2.
            final SetItemValueAction.FieldValueListener listener = new SetItemValueAction.FieldValueListener() {
                @Override
				public void setFieldValue(PdfField itemOptions, String value) {
                    if (textView != null) {
                        // A null value is treated as empty, so at the end of non-empty text only a
                        // space is added.
                        if (value == null) {
                            value = "";
                        }
                        final Editable text = textView.getText();
                        final int selectionStart = textView.getSelectionStart();
                        final int selectionEnd = textView.getSelectionEnd();
                        final int lengthBefore = text.length();
                        if (selectionStart == text.length()) {
                            if (text.length() > 0) {
                                text.append(" ");
                            }
                            text.append(value);
                        } else {
                            text.replace(selectionStart, selectionEnd, value);
                        }
                        final int newSelection = selectionEnd + text.length() - lengthBefore;
                        // Setting the text again runs it through the length filter, so a value
                        // that goes past maxLength is cut to the limit.
                        textView.setText(text.toString());
                        textView.setSelection(newSelection);
                        // After inserting, the soft keyboard is forced open so the user can keep
                        // editing.
                        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(textView, InputMethodManager.SHOW_FORCED);
                    }
                }
            };

            final int backgroundId = ViewUtils.getSelectableBackgroundResId(activity);
            for (SetItemValueAction action: actions) {
                action.setFieldValueListener(listener);
                final Button actionButton = new Button(activity);
                {
                    final Drawable drawable = getResources().getDrawable(action.getIcon());
                    drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                }
                final int buttonPadding = getResources().getDimensionPixelSize(R.dimen.pdf_action_button_padding);
                actionButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                actionButton.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), 0, 0, 0);
                actionButton.setText(action.toString());
                actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.pdf_action_button_font_size));
                actionButton.setBackgroundResource(backgroundId);
                // The action is stored on the button as its tag, and the click handler reads it
                // back from there.
                actionButton.setTag(action);
                actionButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final SetItemValueAction action = (SetItemValueAction)v.getTag();
                        action.run();
                    }
                });
                actionsLayout.addView(actionButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        
    }
    
    /**
     * Must be called before the dialog is first created: onCreateDialog reads this field at once
     * when there is no saved state.
     */
    public void setItemOptions(PdfField itemOptions) {
        this.itemOptions = itemOptions;
    }

    /**
     * isMultilineText is true when the single-line box was left unchecked.
     */
    public static interface TextFinishedListener {
        void onTextFinished(String text, boolean isMultilineText);
    }

    public void setParentControlId(final String parentControlId) {
        this.parentControlId = parentControlId;
    }

    public String getParentControlId() {
        return parentControlId;
    }

	public void setCanChangeMultiline(boolean canChangeMultiline) {
		this.canChangeMultiline = canChangeMultiline;
	}

    /**
     * Request code passed to a TabBottomAppActivity host with the OK result; it is also saved and
     * restored with the instance state.
     */
    public int getRequestCodeForActivityResult() {
        return requestCodeForActivityResult;
    }

    public void setRequestCodeForActivityResult(int requestCodeForActivityResult) {
        this.requestCodeForActivityResult = requestCodeForActivityResult;
    }
}
