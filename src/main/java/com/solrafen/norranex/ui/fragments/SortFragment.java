/*
 * Shows a dialog where the user reorders and checks the sort options of one advanced control,
 * which is found through the "advancedListId" argument. The working list holds new SortOption
 * objects built from the control's saved client options, or, if none are saved, one fresh option
 * per sortable field of the control's data source. A SortItemArrayAdapter owns that list, and
 * drag-and-drop moves reach it through the listeners attached in onResume. Pressing Sort writes
 * the adapter's list back to the control, or null if nothing is checked. It then calls the
 * optional Refreshable and dismisses the dialog.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControlBase;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.adapters.SortItemArrayAdapter;
import com.solrafen.norranex.ui.view.draganddrop.DragListener;
import com.solrafen.norranex.ui.view.draganddrop.DragNDropListView;
import com.solrafen.norranex.ui.view.draganddrop.DropListener;
import com.solrafen.norranex.ui.view.draganddrop.RemoveListener;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SortFragment extends DialogFragment {

    /**
     * Its adapter is always the SortItemArrayAdapter set in onCreateView, which the Sort button
     * handler relies on when it casts.
     */
    private ListView listView;
    private AdvancedControlBase advancedControl;

    /**
     * Starts as the control's saved options, where null means the user has no saved sort. After
     * Sort it becomes the adapter's list, or null again if no option is checked.
     */
    private List<SortOption> clientSortOptionList = null;

    /**
     * Optional callback for after new options are stored; when it is null the refresh is skipped.
     */
    private Refreshable refreshable;


    /**
     * Moves the row at position from to position to inside the adapter, then invalidates the list
     * so the rows redraw in their new order. Any other adapter type is ignored.
     */
    private DropListener mDropListener =
            new DropListener() {
                @Override
                public void onDrop(final int from, final int to) {
                    final ListAdapter adapter = listView.getAdapter();
                    if (adapter instanceof SortItemArrayAdapter) {
                        ((SortItemArrayAdapter) adapter).onDrop(from, to);
                        listView.invalidateViews();
                    }
                }
            };

    private RemoveListener mRemoveListener =
            new RemoveListener() {
            };


    /**
     * Hides and tints the dragged row while it moves. The row's earlier background is kept in a
     * field, so onStartDrag must run before onStopDrag for the same row.
     */
    private DragListener mDragListener =
            new DragListener() {
                int backgroundColor = 0xe0103010;
                int defaultBackgroundColor;

                @Override
                public void onDrag(final int x, final int y, final ListView listView) {
                }

                @Override
                public void onStartDrag(final View itemView) {
                    itemView.setVisibility(View.INVISIBLE);
                    // Captured before the tint below overwrites it, so onStopDrag can put it back.
                    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                    itemView.setBackgroundColor(backgroundColor);
                }

                @Override
                public void onStopDrag(final View itemView) {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(defaultBackgroundColor);
                }
            };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final View view = inflater.inflate(R.layout.sort_layout, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        listView = (ListView) view.findViewById(R.id.list);

        // The arguments must contain "advancedListId"; without arguments, getArguments returns
        // null and the next lines throw.
        final Bundle b = getArguments();
        final Config cfg = NorranexApplication.getConfig();
        final String advancedListId = b.getString("advancedListId");

        // Casts the result, so the id must name an AdvancedControlBase; the data source is reached
        // only through that control.
        advancedControl = (AdvancedControlBase) cfg.getControlById(advancedListId);
        final DataSource dataSource = cfg.getDataSourceById(advancedControl.getDataSourceId());

        clientSortOptionList = advancedControl.getClientSortOptions();
        final ArrayList<SortOption> sortOptionList = new ArrayList<SortOption>();

        // create sort option's list from sortable fields
        if (clientSortOptionList == null) {
            // Example: with fields A (sortable), B (not) and C (sortable), the list gets two
            // default options for A and C, in field order.
            final List<DataField> fieldList = dataSource.getFields();
            for (final DataField curField : fieldList) {
                if (curField.isSortable()) {
                    final SortOption sortOption = new SortOption();
                    sortOption.setFieldId(curField.getId());
                    sortOptionList.add(sortOption);
                }
            }
        }
        // create sort option's list from saved user options
        else {
            for (final SortOption curSortOption : clientSortOptionList) {
                // Each saved option is passed to a new SortOption, so the adapter works on its own
                // objects rather than the saved instances.
                sortOptionList.add(new SortOption(curSortOption));
            }
        }

        final SortItemArrayAdapter sortItemArrayAdapter = new SortItemArrayAdapter(getActivity(), dataSource, sortOptionList, advancedControl);
        listView.setAdapter(sortItemArrayAdapter);

        final SystemButton btnSort = (SystemButton) view.findViewById(R.id.sort_button);
        btnSort.setText(Utils.getLocalString("sortButton"));

        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (clientSortOptionList == null) {
                    clientSortOptionList = new ArrayList<>();
                }
                clientSortOptionList.clear();

                // The adapter's list reflects the drag order and check states the user set, and it
                // replaces the field.
                clientSortOptionList = ((SortItemArrayAdapter) listView.getAdapter()).getSortOptionList();

                // Example: three options with none checked give a count of 0, so null is stored
                // and the next opening rebuilds the list from the sortable fields.
                int checkedItemsCount = 0;
                for (final SortOption so : clientSortOptionList) {
                    if (so.isChecked()) {
                        ++checkedItemsCount;
                    }
                }
                if (checkedItemsCount == 0) {
                    clientSortOptionList = null;
                }

                // Stored before refresh is called, so whatever refresh triggers reads the new
                // options.
                advancedControl.setClientSortOptions(clientSortOptionList);

                if (refreshable != null) {
                    refreshable.refresh();
                }

                dismiss();
            }
        });

        ViewUtils.setBackgroundDrawable(view, new ColorDrawable(NorranexApplication.getAppTheme().getBackgroundColor()));
        return view;
    }

    /**
     * Listeners are attached only when the layout's list is a DragNDropListView; otherwise rows
     * cannot be dragged.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);
        }
    }

    /**
     * Must be called before Sort is pressed for the refresh to happen.
     */
    public void setRefreshable(final Refreshable refreshable) {
        this.refreshable = refreshable;
    }
}
