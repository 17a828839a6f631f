/*
 * Shows a table-like value as a vertical list: an add row, a container of entry views, a
 * placeholder text, an optional remove-all button and, when one is set, an instructions view.
 * setValue recalculates the rows' formulas and hands the rows to a MultilineEntryAdapter. The
 * adapter builds entry views through DefaultItemFactory presenters and reports back through the
 * DataObserver methods, which rebuild or trim the container and call updateState. Entry clicks
 * arrive through the ItemPresenter listener methods: adding and editing push a form through the
 * FormManager, while deleting changes the value right here. After each state change the view
 * recomputes its own height from its frame.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.MultilineEntryInput;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.InstructionsPresenter;
import com.solrafen.norranex.ui.view.MultilineEntry.factories.DefaultItemFactory;
import com.solrafen.norranex.ui.view.MultilineEntry.presenters.ItemPresenter;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SCanBeCleared;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.TableHeaderLayout;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The multiline entry input ("MultilineEntry"): a list of entries, each filled in with the input's
 * form. The add row (as big as the input's frame) opens the form for a new entry, the entries follow
 * under it; a click on an entry opens it for editing, and the remove button of an entry asks
 * (Remove / Cancel) before removing it. The view grows with its entries; the placeholder message is
 * shown while there are none.
 */
public class MultilineEntryView extends LinearLayout implements SView<STableInputValue>, SCanBeChanged, SCanBeCleared,
        ItemPresenter.OnItemListener, ItemAdapter.DataObserver {
    private static final String TAG = MultilineEntryView.class.getSimpleName();

    private final MultilineEntryInput control;
    private final MultilineEntryAdapter adapter;
    private final MultilineEntryFormulasManager formulasManager;
    private final ActionView actionView;
    private final LinearLayout itemsContainer;
    private final TextView placeholderView;
    private final TableHeaderLayout addEntryView;

    private String controlId;
    private NorranexFrame frame;
    private STableInputValue value;
    /**
     * Starts as SViewListener.DUMMY so value-change notifications need no null check;
     * userInputListener, by contrast, may be null and is checked in notifyUserInput.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private InstructionsPresenter instructionsPresenter;

    public MultilineEntryView(Context context, MultilineEntryInput control) {
        super(context);
        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        setOrientation(VERTICAL);

        // A missing control list becomes an empty one, and the same list feeds both the formulas
        // manager and the item factory.
        List<Control> formControls = control.getControls() != null ? control.getControls() : new ArrayList<Control>();
        formulasManager = new MultilineEntryFormulasManager(null, formControls);

        // A single action view serves all entries and is handed to the adapter; its Remove and
        // Cancel labels are localized, with English fallbacks.
        actionView = new ActionView(context);
        actionView.setDismissViewBackgroundColor(Color.WHITE);
        actionView.setActionViewBackgroundColor(Color.LTGRAY);
        actionView.setActionDividerColor(Color.GRAY);
        actionView.setTextRemove(Utils.getLocalString("removeButton", "Remove"), ColorStateList.valueOf(Color.RED));
        actionView.setTextCancel(Utils.getLocalString("cancelButton", "Cancel"), ColorStateList.valueOf(Color.DKGRAY));

        adapter = new MultilineEntryAdapter(actionView, new DefaultItemFactory(formControls));
        // Both listeners are attached before any items are set, so the first adapter update
        // already reaches onChanged and the click callbacks.
        adapter.setOnItemListener(this);
        adapter.registerAdapterDataObserver(this);

        // the add row has the size of the input's frame, like the header of a table input
        addEntryView = (TableHeaderLayout) ((Activity) context).getLayoutInflater()
                .inflate(R.layout.table_input_list_header, this, false);
        addEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEntry();
            }
        });
        // The frame is dereferenced here, so the control must have one when the view is built; its
        // double sizes are rounded, so 120.6 becomes 121 pixels.
        addEntryView.setLayoutParams(new LinearLayout.LayoutParams((int) Math.round(frame.getWidth()),
                (int) Math.round(frame.getHeight())));
        addView(addEntryView);

        // Holds one view per entry in adapter order; onChanged and notifyItemRemoved address its
        // children by position.
        itemsContainer = new LinearLayout(context);
        itemsContainer.setOrientation(VERTICAL);
        addView(itemsContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        placeholderView = new TextView(context);
        placeholderView.setText(control.getPlaceholderMessage());
        placeholderView.setTextColor(Color.GRAY);
        placeholderView.setTypeface(StylingUtils.getAppTypeFace());
        Config config = NorranexApplication.getConfig();
        if (config != null) {
            // The size is in pixels: an initial size of 14 with scale 2.0 gives 28 px. Without a
            // config the TextView keeps its default size.
            placeholderView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScale()));
        }
        addView(placeholderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (control.isShowRemoveAllButton()) {
            Button removeAllButton = new Button(context);
            removeAllButton.setText(Utils.getLocalString("removeAllButton", "Remove all"));
            removeAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while disabled. clear goes through setValue, so the value listener
                    // hears of the change, and the user-input listener is told separately.
                    if (isViewEnabled()) {
                        clear();
                        notifyUserInput();
                    }
                }
            });
            addView(removeAllButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        addEntryView.setRequired(control.isRequired());
    }

    public static SView createView(Context context, MultilineEntryInput control) {
        return new MultilineEntryView(context, control);
    }

    /**
     * Shows the view of the presenter (the instructions of the input) under the entries.
     */
    public void setInstructionsPresenter(InstructionsPresenter presenter) {
        // Removes the previous presenter's view first, so repeated calls never stack two
        // instruction views; the error starts hidden until updateState decides whether to show it.
        if (instructionsPresenter != null) {
            removeView(instructionsPresenter.getView());
        }
        instructionsPresenter = presenter;
        if (presenter != null) {
            addView(presenter.getView());
            presenter.hideError();
        }
    }

    private void addEntry() {
        if (!isViewEnabled()) {
            return;
        }
        // Hides the keyboard before navigating away; the new entry value shares the table's parent
        // value, or none when no value is set yet.
        Utils.hideKeyboard(getContext(), this);
        SFormValue parentValue = value != null ? value.getParentValue() : null;
        SFormValue entryValue = new SFormValue(controlId);
        entryValue.setParentValue(parentValue);
        DatasourceItem entryItem;
        // A valid parent datasource item is wrapped for the entry, otherwise the entry starts from
        // an empty item; in both cases the item takes the control's data source id.
        if (parentValue != null && parentValue.getDatasourceItem() != null
                && DatasourceItem.isItemValid(parentValue.getDatasourceItem())) {
            entryItem = parentValue.getDatasourceItem().createParentWrapper();
        } else {
            entryItem = DatasourceItem.createEmpty();
        }
        entryItem.setDataSourceId(control.getDataSourceId());
        entryValue.setDatasourceItem(entryItem);

        Bundle arguments = new Bundle();
        // The table id travels with the pushed form and names this input as the one the add form
        // belongs to.
        arguments.putString("table_id", controlId);
        NorranexApplication.getFormManager()
                .pushFormForResult(entryValue, FormManager.NavigationAction.ENTER_TABLE_ADD_FORM, arguments);
    }

    @Override
    public void onItemEdit(SFormValue formValue, int position) {
        if (!isViewEnabled() || formValue == null) {
            return;
        }
        // The form receives a clone rather than the value the adapter holds, with the parent value
        // set again on the clone; the row position and this input's id go along in the arguments.
        SFormValue copyValue = formValue.clone(formValue.getControlId());
        copyValue.setParentValue(formValue.getParentValue());

        Bundle arguments = new Bundle();
        arguments.putString("table_id", controlId);
        arguments.putInt("position", position);
        arguments.putString("parentControlId", controlId);
        NorranexApplication.getFormManager().pushFormForResult(copyValue,
                FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, arguments);
    }

    @Override
    public void onItemDelete(SFormValue formValue, int position) {
        // The value row is removed only for an in-range position, but the adapter is asked to
        // remove the item in every case; afterwards both the user-input and the value listeners
        // are told.
        if (value != null && position >= 0 && position < value.size()) {
            value.remove(position);
        }
        adapter.removeItem(position);
        updateState();
        notifyUserInput();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    // ---- ItemAdapter.DataObserver ---------------------------------------------------------------

    @Override
    public void onChanged() {
        // Rebuilds the whole container from the adapter, so each adapter change recreates one view
        // per entry.
        itemsContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            itemsContainer.addView(adapter.getView(itemsContainer, i));
        }
        updateState();
    }

    @Override
    public void notifyItemRemoved(int position) {
        // An out-of-range position skips the view removal but still refreshes the state.
        if (position >= 0 && position < itemsContainer.getChildCount()) {
            View removed = itemsContainer.getChildAt(position);
            itemsContainer.removeViewAt(position);
            // If the removed child was the shared action view, the loop below strips the action
            // view down to its first child.
            if (removed == actionView) {
                // the removed entry's view stays inside the action view
                while (actionView.getChildCount() > 1) {
                    actionView.removeViewAt(1);
                }
            }
        }
        updateState();
    }

    private void updateState() {
        // The placeholder shows only when there are no entries and the message is non-empty; the
        // required marker and the instructions error use the same empty test, and only for
        // required inputs.
        boolean empty = adapter.isEmpty();
        placeholderView.setVisibility(empty && StringUtils.isNotEmpty(control.getPlaceholderMessage()) ? VISIBLE : GONE);
        addEntryView.setRequired(control.isRequired() && empty);
        if (instructionsPresenter != null) {
            if (control.isRequired() && empty) {
                instructionsPresenter.showError();
            } else {
                instructionsPresenter.hideError();
            }
        }
        adjustHeight();
    }

    /**
     * Makes the view as high as its entries need, at least as high as its frame.
     */
    private void adjustHeight() {
        ViewParent parent = getParent();
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the view is attached there is no parent or layout params, so this returns early
        // and onAttachedToWindow runs it again.
        if (parent == null || params == null || frame == null) {
            return;
        }
        int width = (int) Math.round(frame.getWidth());
        // Measures at the frame's exact width with an unlimited height to get the height the
        // entries really need.
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The result is never shorter than the frame: with a frame height of 120, content
        // measuring 340 gives 340, and content measuring 80 gives 120.
        int height = Math.max(getMeasuredHeight(), (int) Math.round(frame.getHeight()));
        // The parent is asked for a new layout only when the height actually changes, so repeated
        // calls cost only a measure.
        if (params.height != height) {
            params.height = height;
            parent.requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        adjustHeight();
    }

    private void notifyUserInput() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    // ---- SView ----------------------------------------------------------------------------------

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public STableInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(STableInputValue value) {
        // A null value becomes an empty value for this control id, so the view holds a non-null
        // value after every call.
        if (value == null) {
            value = new STableInputValue(controlId);
        }
        this.value = value;
        // A value that reports itself empty is cleared as well, so no leftover rows reach the
        // adapter.
        if (value.isEmpty()) {
            value.clear();
        }
        // The adapter gets a copied row list, separate from the value's own list, and formulas are
        // recalculated on those rows before they are shown.
        List<STableInputValue.TableRow> tableRows = new ArrayList<>(value.getTableRow());
        formulasManager.recalculateAll(tableRows);
        adapter.setParentValue(value.getParentValue());
        adapter.setItems(tableRows);
        // Every call, including those from clear, notifies the value listener when it wants
        // events.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
        addEntryView.setEnabled(isEnabled);
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            itemsContainer.getChildAt(i).setEnabled(isEnabled);
        }
        // The value counts as enabled only while the view is both enabled and visible; setVisible
        // applies the same rule from the other side.
        if (value != null) {
            value.setEnabled(isEnabled && isVisible());
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
        if (value != null) {
            value.setEnabled(isVisible && isViewEnabled());
        }
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public void clear() {
        // Reuses the current value object when there is one, so anything else holding that object
        // sees the emptied table too; setValue then refreshes the adapter and the value listener,
        // but not the user-input listener.
        STableInputValue cleared = value != null ? value : new STableInputValue(controlId);
        cleared.clear();
        setValue(cleared);
    }
}
