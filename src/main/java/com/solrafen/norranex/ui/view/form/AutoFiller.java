/*
 * Chooses the DatasourceItem used to prefill a form value, based on the kind of control and the
 * value's mode. getAutoFillItem first adjusts the value's current item: it retargets it for a
 * UniversalForm, moves it to its parent for a container, and clears it for plain controls. It then
 * returns that item, a parent-wrapped variant, or a fresh row fetched for update forms. When
 * nothing usable comes back, it falls back to the first row of the form's submit data source. The
 * key must be set with setKey before any call that checks a server filter, and a static identity
 * set is shared by every instance.
 */
package com.solrafen.norranex.ui.view.form;

import android.util.Log;

import com.google.common.collect.Sets;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AbstractItemsSetInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AutoFiller {

    private static String TAG = AutoFiller.class.getSimpleName();

    /**
     * Static and identity-based, so it is shared by all AutoFiller instances for the life of the
     * process: once a container's value has moved to its parent item, later calls do not climb
     * another level, and values that are equal by content but distinct objects are tracked
     * separately.
     */
    private static Set<SFormValue> updatedFormValues = Sets.newIdentityHashSet();

    /**
     * A formType of 1 makes getUpdateItem return the value's current item as is, without any
     * query.
     */
    private int formType = 0;
    /**
     * Passed to the update and filter options to check readiness and build WHERE conditions; until
     * setKey is called it is null.
     */
    private String key;
    private boolean needUpdateData = false;

    public AutoFiller(int formType) {
        this.formType = formType;
    }

    /**
     * Mutates formValue's item before choosing, so calling this twice on the same value can see a
     * different starting item.
     */
    public DatasourceItem getAutoFillItem(Control currentControl, SFormValue formValue){

        DatasourceItem autoFillDataForm = null;

        if (currentControl instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) currentControl;
            FormAction formAction = form.getDataSourceAction();
            // Only the item's data source id is retargeted to the action's; the item itself is
            // kept.
            if (formAction != null) {
                formValue.getDatasourceItem().setDataSourceId(formAction.getDataSourceId());
            }
        } else if (currentControl.isControlContainer()) {
            if (!updatedFormValues.contains(formValue)) {
                formValue.setDatasourceItem(formValue.getDatasourceItem().getParentItem());
                updatedFormValues.add(formValue);
            }
        } else {
            // Plain controls lose their item here, so in modes 0 and 1 they return null and drop
            // to the fallback query.
            if (!(currentControl instanceof AdvancedControl)
                    && !(currentControl instanceof AbstractItemsSetInput)) {
                formValue.setDatasourceItem(null);
            }
        }

        // Can switch formValue to mode 2 as a side effect; the mode stays on the value.
        int mode = getFormMode(currentControl, formValue);

        switch (mode) {
            case 0:
                autoFillDataForm = formValue.getDatasourceItem();
                break;
            // Returns the current item but leaves formValue holding a parent wrapper around it, so
            // afterwards the returned item and the value's item are different objects.
            case 1:
                autoFillDataForm = formValue.getDatasourceItem();
                if (autoFillDataForm != null) {
                    formValue.setDatasourceItem(autoFillDataForm.createParentWrapper());
                }
                break;
            case 2:
                autoFillDataForm = getUpdateItem(formValue, currentControl);
                break;
            default:
                break;
        }
        // An empty item triggers the fallback just like null; the fallback still returns null
        // unless the control is a UniversalForm with an auto-fill submit action.
        if (autoFillDataForm == null || autoFillDataForm.isEmpty()) {
            autoFillDataForm = getAutoFillDataForForm(currentControl);
        }
        return autoFillDataForm;
    }


    /**
     * Only a container that wraps a PdfFormControl whose action submits as UPDATE forces mode 2;
     * otherwise the value's existing mode is returned.
     */
    private int getFormMode(Control currentControl, SFormValue formValue) {
        if (currentControl.isControlContainer()) {
            Control wrappedControl = currentControl.getWrappedControl();
            if (wrappedControl instanceof PdfFormControl) {
                PdfFormControl pdfControl = (PdfFormControl) wrappedControl;
                FormAction action = pdfControl.getDataSourceAction();
                if (action != null) {
                    if (action.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                        formValue.setMode(2);
                    }
                }
            }
        }
        return formValue.getMode();
    }

    /**
     * Returns this for chaining, and only affects the CURRENT_ITEM branch of getUpdateItem.
     */
    public AutoFiller forceUpdateData(boolean needUpdateData) {
        this.needUpdateData = needUpdateData;
        return this;
    }

    private DatasourceItem getUpdateItem(SFormValue formValue, Control currentControl) {
        DatasourceItem autoFillDataForm = null;
        // For UniversalForm controls dsAction is read without a null check, so this path expects
        // an update form to have a data source action.
        if (formType == 1) {
            autoFillDataForm = formValue.getDatasourceItem();
        } else {
            if (currentControl instanceof UniversalForm) {
                UniversalForm form = (UniversalForm) currentControl;
                FormAction dsAction = form.getDataSourceAction();
                if (dsAction.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                    if (dsAction.getFillFormFrom() == DataSourceEnums.FillFormFrom.CURRENT_ITEM) {
                        // Replaces the item with a copy of its parent whose parent is that
                        // original, so edits land on the copy and the original stays reachable for
                        // comparison; if there is no parent, the existing item is kept.
                        DatasourceItem datasourceItem = formValue.getDatasourceItem()
                                .getParentItem();
                        if (datasourceItem != null) {
                            DatasourceItem oldDatasourceItem = datasourceItem.copy();
                            oldDatasourceItem.setParentItem(datasourceItem);
                            formValue.setDatasourceItem(oldDatasourceItem);
                        }
                        if (needUpdateData) {
                            updateCurrentDatasourceItem(formValue, form, dsAction);
                        }
                        autoFillDataForm = formValue.getDatasourceItem();
                    } else {
                        // Other fill sources go to the server by filter; if the filter is not
                        // ready for the key or no row matches, null is returned and the caller
                        // falls back.
                        if (form.getUpdateActionServerFilter().isFilterReady(key)) {
                            if (updateDatasourceItem(formValue, form, dsAction)) {
                                autoFillDataForm = formValue.getDatasourceItem();
                            }
                        } else {
                            Log.d(TAG, "search filter is not ready");
                        }
                    }
                }
            } else if (currentControl.isControlContainer()) {
                Control wrappedControl = currentControl.getWrappedControl();
                if (wrappedControl instanceof PdfFormControl) {
                    PdfFormControl pdfControl = (PdfFormControl) wrappedControl;
                    FormAction dsAction = pdfControl.getDataSourceAction();
                    if (dsAction.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                        if (pdfControl.getUpdateActionServerFilter().isFilterReady(key)) {
                            // The fetched row, which may be null, is stored on the pdf control's
                            // own SPdfFormValue and returned, while formValue's item is left
                            // unchanged.
                            autoFillDataForm = updatePdfFormValue(formValue, pdfControl, dsAction);
                            SValue pdfSValue = formValue.getValueByControlId(wrappedControl
                                    .getControlId());
                            if (pdfSValue != null) {
                                SPdfFormValue pdfFormValue = (SPdfFormValue) pdfSValue;
                                pdfFormValue.setDataSourceItem(autoFillDataForm);
                            }
                        } else {
                            Log.d(TAG, "search filter is not ready");
                        }
                    }
                }
            } else {
                // Containers that do not wrap a pdf form also end with null here, and other
                // controls reuse the current item.
                autoFillDataForm = formValue.getDatasourceItem();
            }
        }
        return autoFillDataForm;
    }

    /**
     * Re-reads the current item from the server by its primary key and swaps in the fresh row
     * while keeping the old parent link.
     */
    private void updateCurrentDatasourceItem(SFormValue formValue, UniversalForm form, FormAction dsAction) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dsAction.getDataSourceId());
        query.setAggregateFunction(dsAction.getAggregateFunction());
        query.setStart(0);
        query.setSortOptions(form.getServerSortOptions());
        DatasourceItem currentItem = formValue.getDatasourceItem();
        if (currentItem != null) {
            // The data source comes from the current item's id, which the UniversalForm branch of
            // getAutoFillItem already set to the action's data source.
            DataSource ds = NorranexApplication.getConfig().getDataSourceById(currentItem.getDataSourceId());
            DataField primaryKeyField = ds.getPrimaryKeyField();
            List<WhereItem> f = new ArrayList<WhereItem>();
            f.add(new WhereItem(primaryKeyField, AdvancedSearchCondition.EQUALS, currentItem.getPrimaryKey(), "AND"));
            query.setWhereItems(f);

            try {
                final DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                if (result.getItems() != null && !result.getItems().isEmpty()) {
                        // Keeps the previous parent so the copy-and-original chain built in
                        // getUpdateItem survives the replacement.
                        DatasourceItem datasourceItem = formValue.getDatasourceItem().getParentItem();
                        formValue.setDatasourceItem(result.getItems().get(0));
                        formValue.getDatasourceItem().setParentItem(datasourceItem);
                    }
            } catch (Exception e){
                Log.e(TAG, e.toString());
            }
        } else {
            Log.e(TAG, "current item is null. Cannot update current item.");
        }
    }

    /**
     * Returns true only when a row was found and swapped in; on no rows or an exception it returns
     * false and formValue is untouched.
     */
    private boolean updateDatasourceItem(SFormValue formValue, UniversalForm form, FormAction dsAction) {

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dsAction.getDataSourceId());
        query.setAggregateFunction(dsAction.getAggregateFunction());
        query.setStart(0);
        query.setSortOptions(form.getServerSortOptions());
        // The filter writes its own conditions into the query, resolved against key.
        form.getUpdateActionServerFilter().assignToQuery(key, query);
        try {
            final DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            if (result.getItems() != null && !result.getItems().isEmpty()) {
                DatasourceItem datasourceItem = formValue.getDatasourceItem().getParentItem();
                formValue.setDatasourceItem(result.getItems().get(0));
                formValue.getDatasourceItem().setParentItem(datasourceItem);
                return true;
            }
        } catch(Exception e){
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * Returns the first matching row without touching formValue, or null on no rows or an
     * exception.
     */
    private DatasourceItem updatePdfFormValue(SFormValue formValue, PdfFormControl pdfControl, FormAction dsAction) {

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dsAction.getDataSourceId());
        query.setAggregateFunction(dsAction.getAggregateFunction());
        query.setStart(0);
        query.setSortOptions(pdfControl.getServerSortOptions());
        pdfControl.getUpdateActionServerFilter().assignToQuery(key, query);

        try {
            final DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            List<DatasourceItem> items = result.getItems();
            if (items != null && !items.isEmpty()) {
                return items.get(0);
            }
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
        return null;
    }
    
    /**
     * Fallback used when the mode-specific lookup gave null or an empty item.
     */
    private DatasourceItem getAutoFillDataForForm(Control currentControl) {
        
        DatasourceItem autoFillDataForm = null;

        if (currentControl instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) currentControl;

            FormAction dsAction = null;

            // The loop does not break, so when several actions have this type the last one wins.
            for (FormAction a : form.getActions()) {
                if ("submitByDatasource".equals(a.getActionType())) {
                    dsAction = a;
                }
            }

            if (dsAction != null) {
                if (dsAction.isAutoFillData()) {
                    SelectDataQuery query = new SelectDataQuery();
                    query.setDataSourceId(dsAction.getDataSourceId());
                    query.setStart(0);
                    // Only the first row is used, so the page size is 1; the other queries here
                    // leave it unset.
                    query.setPageSize(1);
                    try {
                        final DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                        if (result.getItems() != null && !result.getItems().isEmpty()) {
                            autoFillDataForm = result.getItems().get(0);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
        return autoFillDataForm;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
