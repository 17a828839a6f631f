/*
 * Edits a table input control as a list: a clickable header row followed by one row per form
 * value, supplied by STableInputItemsAdapter. The constructor inflates the header at the control's
 * frame size and installs the adapter. setValue swaps in a value, marks the header as required
 * while the value is empty, points each row at the value's parent, notifies the listener and
 * resizes the list to fit header and rows. The clicked flag lets a header click reach the button
 * listener only once per setValue.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.adapters.STableInputItemsAdapter;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;

import java.util.List;

public class STableInputView extends ListView implements SCanBeChanged, SCanBeCleared, SClickable,
        SView<STableInputValue> {

    private static final String TAG = STableInputView.class.getName();

    private String controlId;
    private NorranexFrame frame;
    private TableInput tableInput;

    /**
     * Starts as the dummy listener so it is never null; the constructor hands this dummy to the
     * adapter, and setSViewListener replaces it in both places.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    private STableInputValue value;
    private TableHeaderLayout header;
    STableInputItemsAdapter adapter = null;

    private SButtonListener sButtonClickListener;
    private UserInputListener listener;

    /**
     * Set by the first header click and reset by setValue, so further clicks before the next value
     * arrives are ignored.
     */
    boolean clicked = false;

    public STableInputView(Context context, TableInput tableInput) {
        super(context);
        this.controlId = tableInput.getControlId();
        this.tableInput = tableInput;
        this.frame = tableInput.getFrame();
        this.value = new STableInputValue(controlId);

        ListView.LayoutParams layoutParams;
        // The context must be an Activity, since its layout inflater creates the header.
        Activity activity = (Activity) context;
        header = (TableHeaderLayout) activity.getLayoutInflater().inflate(R.layout.table_input_list_header, this,
                false);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button listener must be set before the first header click.
                if (!clicked) {
                    sButtonClickListener.onSButtonClick(STableInputView.this);
                }
                clicked = true;
            }
        });

        layoutParams = new AbsListView.LayoutParams((int) frame.getWidth(), (int) frame.getHeight());
        header.setLayoutParams(layoutParams);
        // Added as a non-selectable header before setAdapter, so the list's wrapped adapter puts
        // it at position 0, which measureListWithHeader relies on.
        addHeaderView(header, null, false);

        adapter = new STableInputItemsAdapter(getContext(), STableInputView.this, sViewListener);
        setAdapter(adapter);
        setDivider(null);
    }

    /**
     * Creates a new {@link STableInputView STableInputView} for the given control.
     *
     * @param tableInput table input control
     * @return new STableInputView
     */

    public static STableInputView createView(Context context, TableInput tableInput) {
        STableInputView tableView = new STableInputView(context, tableInput);
        return tableView;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Does nothing unless the state changes; it then pushes the new state to the adapter, the
        // value, the header and each child row currently attached.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (adapter != null) {
                adapter.setViewsAreEnabled(enabled);
            }
            if (value != null) {
                value.setEnabled(enabled);
            }
            header.setEnabled(enabled);
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                child.setEnabled(enabled);
            }
        }
    }

    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame sFrame) {
        this.frame = sFrame;
    }

    @Override
    public STableInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(STableInputValue value) {
        this.value = value;

        // A value flagged empty has its contents cleared before its rows are read.
        if (value.isEmpty()) {
            value.clear();
        }
        // mark header as required while the value is empty
        header.setRequired(tableInput.isRequired() && value.isEmpty());
        // init rows with parent value
        List<SFormValue> rows = value.getRows();
        for (SFormValue row: rows) {
            row.setParentValue(value.getParentValue());
        }
        adapter.setValues(rows);

        if (this.sViewListener.wantReceive()) {
            this.sViewListener.onValueChanged(this);
        }

        // Re-arms the header so the next click reaches the button listener again.
        clicked = false;

        // update height
        this.adjustHeight();
    }

    @Override
    public String getControlId() {
        return this.controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
        if (adapter != null) {
            adapter.setSViewListener(sViewListener);
        }
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

    @Override
    public void clear() {
        STableInputValue v = getValue();
        // Marks the current value empty and passes it through setValue, which clears it, shows the
        // required mark if the control is required and shrinks the list.
        v.setEmpty(true);
        setValue(v);
    }

    /**
     * Must be invoked when the row array is modified to reset the height
     */
    private void adjustHeight() {
        // Does nothing until the view is attached; once attached, it writes the computed height
        // into the existing layout params and asks the parent to lay out again.
        final ViewParent parent = getParent();
        if (parent != null) {
            final ViewGroup.LayoutParams params = getLayoutParams();
            params.height = STableInputView.measureListWithHeader(this);
            parent.requestLayout();
        }
    }

    /**
     * @param listView ListView with headerView on it
     * @return Height of ListView (include header and divider)
     */
    public static int measureListWithHeader(ListView listView) {
        // When a header is present, ListView returns a wrapping adapter, so its count includes the
        // header and position 0 is the header view.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return 0;
        }
        int totalHeight = 0;
        int listWidth = listView.getWidth();

        // make width value to spec
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.AT_MOST);

        if (listAdapter.getCount() > 0) {
            View headerView = listAdapter.getView(0, null, listView);
            // Correct height of header
            int headerHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(headerView.getLayoutParams().height,
                    MeasureSpec.AT_MOST);
            headerView.measure(widthMeasureSpec, headerHeightMeasureSpec);
            totalHeight = headerView.getMeasuredHeight();
        }
        int itemHeight = 0;
        // Only the first data row is measured, and its height is assumed for all rows; height spec
        // 0 is UNSPECIFIED, so that row takes its natural height. With a 40px header, three 30px
        // rows and 2px dividers the count is 4, giving 40 + 30*3 + 2*3 = 136.
        if (listAdapter.getCount() > 1) {
            final View listItem = listAdapter.getView(1, null, listView);

            listItem.measure(widthMeasureSpec, 0);
            itemHeight = listItem.getMeasuredHeight();
        }
        totalHeight += itemHeight * (listAdapter.getCount() - 1)
                + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        return totalHeight;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    public UserInputListener getUserInputListener() {
        return listener;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }
}
