/*
 * A list view for a list-button control that fills itself with items fetched page by page and
 * opens a form when a row is tapped. The constructor looks up the control's configuration by id,
 * takes its frame and the cell controls of the last ListItemControl found, and refuses to build
 * without them. createView returns the view at once and starts paging through the requestor; a
 * shared accumulator and page counter in the handler carry state between responses until the
 * reported total is reached, then renderList installs a ListItemArrayAdapter. A row tap wraps the
 * chosen item in a form value keyed by this control's id and pushes it to the form manager.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.ListFieldControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ListButton;
import com.solrafen.norranex.config.controls.ListItemControl;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.ListItemArrayAdapter;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SListItem;
import com.solrafen.norranex.values.SListItemValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

public class SListView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = SListView.class.getSimpleName();

    private SListItemValue value;

    private String controlId;

    private NorranexFrame frame;
    private List<ListFieldControl> cellControls;

    private NewNorranexRequestor requestor;

    public SListView(Context context, String controlId) {
        super(context);
        // The cast throws ClassCastException if the id resolves to a control that is not a
        // ListButton.
        ListButton config = (ListButton) NorranexApplication.getConfig().getControlById(controlId);
        this.controlId = controlId;
        this.frame = config.getFrame();

        // The loop keeps overwriting cellControls, so when several ListItemControls exist the last
        // one wins.
        for (Control control : config.getControls()) {
            if (control instanceof ListItemControl) {
                cellControls = ((ListItemControl) control).getCellControls();
            }
        }

        // Reached when no ListItemControl was present or the one found supplied null cell
        // controls; the adapter cannot render rows without them.
        if (cellControls == null) {
            throw new IllegalStateException("not valid control");
        }
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = getAdapter();
        // The position indexes the adapter's item list, so the cast assumes every adapter item is
        // an SListItem.
        SListItem item = (SListItem) adapter.getItem(position);
        // The prefix is joined with no separator, e.g. control id "orders" gives
        // "simple-list-itemorders".
        item.setControlId("simple-list-item" + getControlId());
        SFormValue row = new SFormValue(getControlId());
        row.addControlValue(item);

        // The pushed form holds exactly one control value, the tapped item, under the list's own
        // control id.
        NorranexApplication.getFormManager().pushForm(row);
    }

    public void renderList(List<SListItem> items) {

        try {
            // A null list throws here and is caught below, so nothing is rendered and only a log
            // entry remains.
            Toast.makeText(getContext(), items.size() + " items loaded.", Toast.LENGTH_LONG).show();
            ListItemArrayAdapter adapter = new ListItemArrayAdapter(getContext(), items, cellControls);
            setAdapter(adapter);
        } catch (Exception exc) {
            Log.e(TAG, "On list render", exc);
        }

    }

    @Override
    protected void onFocusChanged(boolean gainFocus,
                                  int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // The first visible row is written back into the value so the scroll position is kept when
        // focus changes; skipped while no value is attached.
        if (value != null) {
            value.setCurrentTopItem(getFirstVisiblePosition());
        }
    }

    public static SView createView(Context context, ListButton config, final NewNorranexRequestor requestor) {
        final SListView view = new SListView(context, config.getControlId());

        try {
            final List<SListItem> listItems = new ArrayList<SListItem>();
            // loads pages one after another until the reported total count is reached
            BaseAsyncHandler<Pair<List<SListItem>, Integer>> handler = new BaseAsyncHandler<Pair<List<SListItem>, Integer>>() {
                // The same handler instance is reused for every page, so this counter persists
                // across responses; it starts at 0 to match the first request.
                int pageNum = 0;

                @Override
                public void onSuccess(Pair<List<SListItem>, Integer> result) {
                    // result.first is one page of items and result.second the total count. With a
                    // total of 45 and pages of 20: 20 < 45 asks for page 1, 40 < 45 asks for page
                    // 2, 45 >= 45 renders all 45.
                    listItems.addAll(result.first);
                    if (listItems.size() >= result.second) {
                        view.renderList(listItems);
                    } else {
                        pageNum++;
                        try {
                            // Passing this keeps the same accumulator and counter for the next
                            // page.
                            requestor.getListItems(config.getControlId(), pageNum, this);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                @Override
                public void onError(Exception exc) {

                }
            };

            // Exceptions thrown while issuing the first request are logged and the view is
            // returned without items.
            requestor.getListItems(config.getControlId(), 0, handler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Returned before any page has arrived; rows appear only when the handler renders the full
        // list.
        return view;
    }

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
    public SListItemValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    @Override
    public void setSViewListener(SViewListener SViewListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
