package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableSelectionValue;

import java.util.List;

/**
 * Keeps the rows of a table selection in step with the checked items. Each checked item gives a row
 * whose values are the item's fields mapped to the inputs of the control (see
 * {@link TableSelectionControl#getFields()}), stored with the item's hash code. A multiple selection
 * keeps any number of rows, the other modes one.
 * <p>
 * Reloading the list unchecks the items; the view gives the value back after each load
 * ({@link #setValue(STableSelectionValue)}) and the items it holds are checked again.
 */
public class TableSelectionPresenterImpl extends AdvancedListPresenterImpl implements TableSelectionPresenter {

    private STableSelectionValue value;

    // "selected by default": loaded items are checked until the user changes the selection
    private boolean selectAllOnLoad;

    public TableSelectionPresenterImpl(AdvancedControl control, DatasourceItem parentDatasourceItem,
                                       DataSourceDataProvider dataProvider, DataLoader loader,
                                       NewNorranexRequestor requestor) {
        super(control, parentDatasourceItem, dataProvider, loader, requestor);
        value = new STableSelectionValue(control.getControlId());
        selectAllOnLoad = isMultipleSelection() && getTableSelectionControl().isSelectAllOnLoad();
    }

    @Override
    public STableSelectionValue getValue() {
        return value;
    }

    @Override
    public void setValue(STableSelectionValue newValue) {
        if (newValue == null) {
            newValue = new STableSelectionValue(getControl().getControlId());
        }
        if (newValue != value && !newValue.getItemsHashCodes().isEmpty()) {
            // a selection made before wins over the default one
            selectAllOnLoad = false;
        }
        value = newValue;

        CheckManager<DatasourceItem> checkManager = getCheckManager();
        if (checkManager != null) {
            checkManager.uncheckAllItems();
            checkManager.setCheckedItemsHashes(value.getItemsHashCodes());
        }
        getView().dataInvalidated();
    }

    @Override
    protected CheckManager<DatasourceItem> createCheckManager() {
        return isMultipleSelection() ? super.createCheckManager() : new DatasourceSingleItemCheckManager();
    }

    @Override
    protected void checkItemInternal(DatasourceItem item, int position, boolean isChecked) {
        super.checkItemInternal(item, position, isChecked);
        selectAllOnLoad = false;
        if (isMultipleSelection()) {
            if (isChecked) {
                addRow(item);
            } else {
                value.removeWithItemHashCode(getCheckManager().getItemHashCode(item));
            }
        } else {
            value.clear();
            if (isChecked) {
                addRow(item);
            }
            // the item checked before is unchecked now
            getView().dataInvalidated();
        }
    }

    @Override
    public void selectAll(boolean isSelectAllMode) {
        selectAllOnLoad = false;
        super.selectAll(isSelectAllMode);
        if (isSelectAllMode) {
            for (DatasourceItem item : getDataProvider().getItems()) {
                addRow(item);
            }
        } else {
            value.clear();
        }
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        if (selectAllOnLoad && newLoadedItems != null) {
            CheckManager<DatasourceItem> checkManager = getCheckManager();
            for (DatasourceItem item : newLoadedItems) {
                checkManager.setItemChecked(item, true);
                addRow(item);
            }
        }
        super.onDataLoaded(newLoadedItems);
    }

    private void addRow(DatasourceItem item) {
        int itemHashCode = getCheckManager().getItemHashCode(item);
        if (!value.getItemsHashCodes().contains(itemHashCode)) {
            value.add(createRow(item), itemHashCode);
        }
    }

    private SFormValue createRow(DatasourceItem item) {
        TableSelectionControl control = getTableSelectionControl();
        SFormValue row = new SFormValue(control.getControlId());
        row.addControlValues(DataSourceUtils.getSValues(control.getDataSourceId(), control.getFields(), item.getValues()));
        row.setDatasourceItem(item);
        return row;
    }

    private boolean isMultipleSelection() {
        return getTableSelectionControl().getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE;
    }

    private TableSelectionControl getTableSelectionControl() {
        return (TableSelectionControl) getControl();
    }
}
