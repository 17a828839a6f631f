/*
 * Submits a form's values to a configured data source as a runnable task, either as one custom
 * command or as record adds and updates. run picks the path from the form action, then records
 * success and an ActionResult. Record submission first tries to find a relationship between the
 * target data source and the form's parent data source; if any step of that throws, it submits
 * without one. After a successful main write, the rows of table input and table selection values
 * are written to their child data sources through the same relationship logic. Ids that link
 * parent and child records come from form values, stored items or a fresh GUID.
 */
package com.solrafen.norranex.submit.tasks;

import android.util.Log;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.HasFieldId;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceCustomCommandResult;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.database.relationship.RelationshipUtils;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the shared Config used for every data source and control lookup in the submission chain.
 * It also holds the requestor used only for custom commands.
 */
class SendToDatasourceTask extends FormSubmitTask {
    public static final String TAG = SendToDatasourceTask.class.getSimpleName();
    private NewNorranexRequestor requestor;
    /**
     * Read only when no FormAction is present; the action-based constructor leaves it at its
     * default and run takes the id from the action instead.
     */
    private int datasourceId;
    private Config config;
    /**
     * When false, run returns without doing anything while the device is offline.
     */
    private boolean pendingQueriesAllowed;

    /**
     * Task for the case when we don't know datasource_ID at the parent fragment
     * It found this id from Form Action
     */
    public SendToDatasourceTask(Config config, FormAction action, SFormValue formValue, boolean pendingQueriesAllowed) {
        super(action, formValue);
        init(config, pendingQueriesAllowed);
    }

    /**
     * Delegates first so init runs, then sets the id that run uses because the action is null.
     */
    public SendToDatasourceTask(Config config, int datasourceId, SFormValue formValue, boolean pendingQueriesAllowed) {
        this(config, formValue, pendingQueriesAllowed);
        this.datasourceId = datasourceId;
    }

    private SendToDatasourceTask(Config config, SFormValue formValue, boolean pendingQueriesAllowed) {
        // A null action makes run take the action-less branch, which submits to datasourceId with
        // no submission type.
        super(null, formValue);
        init(config, pendingQueriesAllowed);

    }

    private void init(Config config, boolean pendingQueriesAllowed) {
        // Called by every constructor, so requestor, config and the offline flag are set before
        // run.
        this.requestor = getRequestor();
        this.config = config;
        this.pendingQueriesAllowed = pendingQueriesAllowed;
    }

    @Override
    public void run() {
        FormAction action = getAction();
        ActionResult datasourceSubmitResult = null;

        // This early return leaves the success flag and the action result unset.
        if (!Utils.isConnected() && !pendingQueriesAllowed) {
            return;
        }
        // Command mode takes precedence over multiple adding; without an action, a single record
        // is sent to the constructor's datasourceId.
        if (action != null) {
            if (action.isUseCommandMode()) {
                datasourceSubmitResult = sendCustomCommand(action, getFormValue());
            } else if (action.isMultipleAdding()) {
                datasourceSubmitResult = sendMultipleToDatasource(action.getDataSourceId(), action);
            } else {
                datasourceSubmitResult = sendToDatasource(action.getDataSourceId(), action);
            }
        } else {
            datasourceSubmitResult = sendToDatasource(datasourceId, null);
        }
        // Each branch returns a non-null ActionResult, so the result can be read here directly.
        setSuccessfullyFinished(datasourceSubmitResult.isSuccess());
        setActionResult(datasourceSubmitResult);
    }

    /**
     * Sends the action's command with two maps: one built from the form's values, and one holding
     * the raw values of the form's item, or of its parent when the item is empty. The success flag
     * is set true first and then replaced by the command's outcome. An IOException turns it false.
     */
    private ActionResult sendCustomCommand(FormAction formAction, SFormValue form) {
        ActionResult actionResult = new ActionResult();
        Map<String, String> inputs = DataSourceUtils.getValuesForCustomCommand(form.getValues());
        HashMap<String, String> dsValues = new HashMap<>();
        actionResult.setSuccess(true);
        DatasourceItem datasourceItem = form.getDatasourceItem();

        // Raw values come from the item itself when it has data; otherwise from a non-empty
        // parent. With neither, the command gets an empty map.
        if (datasourceItem != null) {
            if (!datasourceItem.isEmpty()) {
                dsValues.putAll(datasourceItem.getRawValues());
            } else if (datasourceItem.getParentItem() != null && !datasourceItem.getParentItem().isEmpty()) {
                dsValues.putAll(datasourceItem.getParentItem().getRawValues());
            }
        }

        try {
            DataSourceCustomCommandResult commandResult = requestor.executeCustomListOperation(formAction.getCommand(), formAction.getDataSourceId(), dsValues, inputs);
            actionResult.setSuccess(commandResult.isSuccess());
            // The error message is copied into the result only for the custom error code, so other
            // failures carry no message.
            if (!actionResult.isSuccess() && commandResult.getErrorCode() == DataSourceUtils.ERROR_CUSTOM) {
                actionResult.setResult(commandResult.getErrorMessage());
            }
        } catch (IOException e) {
            actionResult.setSuccess(false);
            Log.e(TAG, "on sendCustomCommand", e);
        }
        return actionResult;
    }

    /**
     * Looks up the parent data source: the parent item's one if present, otherwise the form item's
     * own. It then finds the relationship shared with the target and submits through callSubmit.
     * Any exception in this chain, for example a missing datasource item, triggers the fallback
     * without parent linkage.
     */
    private ActionResult sendToDatasource(int dataSourceId, FormAction formAction) {
        ActionResult actionResult;
        SFormValue formValue = getFormValue();
        try {
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
            Integer integer = parentItem != null ? parentItem.getDataSourceId() : formValue.getDatasourceItem().getDataSourceId();
            DataSource dataSourceParent = config.getDataSourceById(integer);
            Relationship relationship = RelationshipUtils.getCommonRelationship(dataSource, dataSourceParent);

            actionResult = callSubmit(relationship, dataSource, formValue, formAction);

        } catch (Exception e) {
            Log.e(TAG, "unable submit to child. Start submit without parent");
            // Fallback: no related field, relation value or preserved child values, so the record
            // is written on its own.
            actionResult = sendToDatasource(dataSourceId, formValue, null, null, null, formAction);

        }

        return actionResult;
    }


    /**
     * Adds one record for each row of every table input value in the form. This is supported only
     * in mode 1; any other mode throws on purpose and is reported as a failure.
     */
    private ActionResult sendMultipleToDatasource(int dataSourceId, FormAction action) {
        ActionResult actionResult = new ActionResult();
        // Starts as a failure, so a form with no table rows returns success false.
        actionResult.setSuccess(false);
        SFormValue formValue = getFormValue();

        try {
            if (formValue.getMode() == 1) {

                List<SFormValue> valuesForAdd = new ArrayList<SFormValue>();
                DataSource dataSource = config.getDataSourceById(dataSourceId);
                for (SValue value : formValue.getValues()) {
                    if (value instanceof STableInputValue) {
                        valuesForAdd.addAll(((STableInputValue) value).getRows());
                    }
                }
                Integer parentDataSourceId;
                DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
                // Same parent lookup as the single-record path, except a null id just skips the
                // relationship instead of failing.
                if (parentItem != null) {
                    parentDataSourceId = parentItem.getDataSourceId();
                } else {
                    parentDataSourceId = formValue.getDatasourceItem().getDataSourceId();
                }

                Relationship relation = null;
                if (parentDataSourceId != null) {
                    DataSource dataSourceParent = config.getDataSourceById(parentDataSourceId);
                    relation = RelationshipUtils.getCommonRelationship(dataSource, dataSourceParent);
                }

                ActionResult failedResult = null;
                // Each row is submitted even after a failure. The first failed result is kept and
                // returned; otherwise the last row's result is returned. For example, with rows A
                // ok, B failed and C failed, B's result is returned.
                for (SFormValue chileFormValue : valuesForAdd) {
                    // Rows without an item get an empty child item bound to the parent, so later
                    // code can set its parent and read its data source id.
                    if (chileFormValue.getDatasourceItem() == null) {
                        chileFormValue.setDatasourceItem(DatasourceItem.createEmptyChild(parentItem, dataSourceId));
                    }
                    if (relation != null) {
                        chileFormValue.getDatasourceItem().setParentItem(parentItem);
                        actionResult = callSubmit(relation, dataSource, chileFormValue, action);
                    } else {
                        actionResult = sendToDatasource(dataSourceId, chileFormValue, null, null, null, action);
                    }
                    if (failedResult == null && !actionResult.isSuccess()) {
                        failedResult = actionResult;
                    }
                }
                if (failedResult != null) {
                    actionResult = failedResult;
                }
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            actionResult.setSuccess(false);
        }
        return actionResult;
    }

    /**
     * Core write. It builds the field-to-value map for the record, fills in link fields, and then
     * updates the existing item or adds a new record. On success, it cascades the table rows into
     * child data sources. relatedFieldId and relatedFieldValue set the foreign key chosen by
     * callSubmit. childIdFieldValues carries earlier values kept when children are resubmitted.
     */
    private ActionResult sendToDatasource(int dataSourceId, SFormValue form, String relatedFieldId, String relatedFieldValue,
                                          Map<String, String> childIdFieldValues, FormAction formAction) {
        Log.d(TAG, "Submit to datasource:" + form.toString());
        ActionResult actionResult = new ActionResult();
        // Stays null without an action, and null allows the update branch below.
        DataSourceEnums.SubmissionType submissionType = null;
        if (formAction != null) {
            submissionType = formAction.getSubmissionType();
        }

        DatasourceItem datasourceItem = form.getDatasourceItem();
        DatasourceItem parentItem = null;
        if (datasourceItem != null) {
            parentItem = datasourceItem.getParentItem();
        }

        DataSource dataSource = config.getDataSourceById(dataSourceId);

        Collection<SValue> formValues = new LinkedList<SValue>();
        formValues.addAll(form.getValues());

        // The control that owns the form decides how values are mapped to data source fields.
        Control button = NorranexApplication.getConfig().getControlById(form.getControlId());
        Map<String, String> valuesForDataSource;
        if (button instanceof TableSelectionControl) {
            valuesForDataSource = DataSourceUtils.getDatasourceValuesFromTableSelection((TableSelectionControl) button,
                    formValues);
        } else if (PdfFormControl.isPdfFormControl(button)) {
            PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(button);
            valuesForDataSource = DataSourceUtils.getDatasourceValuesFromPdfForm(pdfFormControl, (SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId(), true));
            // For PDF forms, the item stored on the PDF value replaces the form's item when
            // choosing update or add below.
            datasourceItem = ((SPdfFormValue) form.getValueByControlId(pdfFormControl.getControlId())).getDataSourceItem();
        } else if (button instanceof ListInputAddEditForm) {
            if (((ListInputAddEditForm) button).getListInputControl() instanceof AddressInput) {
                valuesForDataSource = DataSourceUtils.getDatasourceValuesWithUserId(dataSourceId, formValues);
            } else {
                valuesForDataSource = DataSourceUtils.getDatasourceValues(dataSourceId, formValues);
            }
        } else {
            valuesForDataSource = DataSourceUtils.getDatasourceValues(dataSourceId, formValues);
        }

        // Kept old child values go in before the related field, so the relation value wins if both
        // use the same key.
        if (childIdFieldValues != null) {
            valuesForDataSource.putAll(childIdFieldValues);
        }

        if (dataSource != null && relatedFieldId != null && relatedFieldValue != null) {
            valuesForDataSource.put(relatedFieldId, relatedFieldValue);
        }

        // fill in the parent id fields that child relationships of this datasource point to
        List<Relationship> childRelationships = RelationshipUtils.getChildRelationships(dataSource);
        // One GUID is shared by every child relationship in this call, so all blank parent id
        // fields that fall back to it get the same value.
        String guid = Utils.guid();
        for (Relationship relationship : childRelationships) {
            String parentIdField = relationship.getParentIdField();
            int childDataSourceId = relationship.getChildDataSourceId();
            DataSource relatedDatasource = config.getDataSourceById(childDataSourceId);
            if (relatedDatasource != null) {
                String cs = valuesForDataSource.get(parentIdField);
                // A value already present, such as one set from the related field above, is never
                // overwritten; only blank ones are resolved.
                if (StringUtils.isBlank(cs)) {
                    String s = getFieldValueForChildDatasourceRelation(childDataSourceId, parentIdField, form, guid, childIdFieldValues);
                    valuesForDataSource.put(parentIdField, s);
                }
            } else {
                Log.e("Warning", "Related datasource isn't exists: DS=" + dataSourceId + " Related DS=" + childDataSourceId);
            }
        }
        DataSourceAddResult result;

        try {
            // An update needs all five conditions: an item exists, is non-empty, belongs to this
            // same data source, has a non-blank primary key, and the submission type is absent or
            // UPDATE. Anything else becomes an add.
            if (datasourceItem != null && !datasourceItem.isEmpty() && datasourceItem.getDataSourceId() == dataSourceId && StringUtils.isNotBlank(datasourceItem.getPrimaryKey()) && (submissionType == null || submissionType == DataSourceEnums.SubmissionType.UPDATE)) {
                result = DataSourceManager.getInstance().update(datasourceItem.getDataSourceId(), datasourceItem.getPrimaryKey(), valuesForDataSource);
                if (result.isSuccess()) {
                    for (Map.Entry<String, String> value : valuesForDataSource.entrySet()) {
                        // After a successful update, the submitted values are copied back into the
                        // in-memory item so it matches the stored record.
                        DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, value.getKey(), value.getValue());
                    }
                }
            } else {
                // Cleared before the add, so if the add fails the form is left without an item.
                form.setDatasourceItem(null);
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                result = dataSourceManager.add(dataSource.getId(), valuesForDataSource);

                if (result.isSuccess()) {
                    // The new item is rebuilt from the submitted values and keeps the original
                    // parent, so later chained submissions can still walk up to the parent.
                    DatasourceItem datasourceItem1 = new DatasourceItem();
                    Set<Map.Entry<String, String>> entries = valuesForDataSource.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem1, entry.getKey(), entry.getValue());
                    }
                    datasourceItem1.setDataSourceId(dataSource.getId());

                    datasourceItem1.setParentItem(parentItem);
                    form.setDatasourceItem(datasourceItem1);
                }
            }
            Log.d(TAG, result.toString());
            // Children are written only after a successful main write. Without an action, this
            // always happens; with one, the action decides.
            if (result.isSuccess() && (formAction == null || formAction.shouldSubmitToChildDataSources())) {
                // Rows are grouped by target child data source id, so each child source is handled
                // once, with all its rows.
                Multimap<Integer, SFormValue> tableSelectionValues = ArrayListMultimap.create();
                Multimap<Integer, SFormValue> tableInputValues = ArrayListMultimap.create();

                for (SValue parentFormItemValue : formValues) {
                    if (parentFormItemValue instanceof STableSelectionValue) {
                        // Table selection rows go to the control's submit data source; table input
                        // rows go to the table input's own data source id.
                        TableSelectionControl control = (TableSelectionControl) config.getControlById(parentFormItemValue.getControlId());
                        int childDsId = control.getSubmitDataSourceId();

                        STableSelectionValue tableInputValue = (STableSelectionValue) parentFormItemValue;
                        for (SFormValue childform : tableInputValue.getRows()) {
                            tableSelectionValues.put(childDsId, childform);
                        }
                    } else if (parentFormItemValue instanceof STableInputValue) {
                        AbstractTableInput tableInput = (AbstractTableInput) config.getControlById(parentFormItemValue.getControlId());
                        STableInputValue tableInputValue = (STableInputValue) parentFormItemValue;
                        int childDsId = tableInput.getDataSourceId();

                        for (SFormValue childform : tableInputValue.getRows()) {
                            tableInputValues.put(childDsId, childform);
                        }
                    }
                }

                // Table input children are cleared before being written again. Table selection
                // children are only added. Results of these child writes are not checked, and only
                // an exception affects the outcome.
                for (Integer childDsId : tableInputValues.keySet()) {
                    sendToChildDatasource(dataSource.getId(), valuesForDataSource, childDsId, tableInputValues.get(childDsId), true, form.getMode());
                }
                for (Integer childDsId : tableSelectionValues.keySet()) {
                    sendToChildDatasource(dataSource.getId(), valuesForDataSource, childDsId, tableSelectionValues.get(childDsId), false, form.getMode());
                }
            } else {
                Log.e(TAG, "Can`t add record to datasource: " + dataSourceId + " " + valuesForDataSource.toString());
            }
            // Reflects only the main update or add, not the child writes.
            actionResult.setSuccess(result.isSuccess());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            actionResult.setSuccess(false);
            // An exception's message is returned as the result text.
            actionResult.setResult(e.getMessage());
        }
        return actionResult;
    }

    /**
     * Writes all rows for one child data source under a parent record. The link value is read from
     * the parent's submitted values using the relationship's parent id field. When the two data
     * sources have no common relationship, nothing is written.
     */
    private void sendToChildDatasource(int parentDsId, Map<String, String> parentValues, int childDsId, Collection<SFormValue> childValues,
                                       boolean clearChildrenBeforeSubmit, int mode) throws Exception {

        DataSource childDataSource = config.getDataSourceById(childDsId);
        DataSource parentDataSource = config.getDataSourceById(parentDsId);
        Relationship relation = RelationshipUtils.getCommonRelationship(childDataSource, parentDataSource);
        if (relation != null) {
            String parentIdField = relation.getParentIdField();
            String parentIdFieldValue = parentValues.get(parentIdField);
            // Done once, before any row is added, so rows submitted again replace the old ones
            // instead of being added twice.
            if (clearChildrenBeforeSubmit) {
                removeChildren(relation, parentIdFieldValue, childValues);
            }
            for (SFormValue childValue : childValues) {


                Map<String, String> childIdFieldValues = null;
                // Only in mode 2, with clearing, are values from each row's previous stored item
                // carried over into the new record.
                if (clearChildrenBeforeSubmit && 2 == mode) {
                    childIdFieldValues = getOldChildValues(childValue.getDatasourceItem(), childValue.getValues());
                }

                // Reading old values must come first, because the row's item is replaced here and
                // the previous one would be lost.
                childValue.setDatasourceItem(DatasourceItem.createEmpty());
                callSubmit(relation, childDataSource, childValue, parentIdFieldValue, childIdFieldValues, null);
            }
        }
    }

    /**
     * Returns the previous record's raw values for fields that exist in the data source, are not
     * hidden, and are not produced by the current form values. For example, raw {name, code,
     * note}, where the form supplies name and note is hidden, gives {code}. Returns null for a
     * null or empty item.
     */
    private Map<String, String> getOldChildValues(DatasourceItem datasourceItem, List<SValue> childSValues) {
        Map<String, String> childIdFieldValues;
        if (datasourceItem != null && !datasourceItem.isEmpty()) {
            childIdFieldValues = new HashMap<>();
            Map<String, String> stringMap = DataSourceUtils.getDatasourceValues(datasourceItem.getDataSourceId(), childSValues);
            DataSource dataSource = config.getDataSourceById(datasourceItem.getDataSourceId());
            for (Map.Entry<String, String> stringEntry : datasourceItem.getRawValues().entrySet()) {
                String key = stringEntry.getKey();
                DataField field = dataSource.getFieldById(key);
                if (field != null && !field.isHidden() && !stringMap.containsKey(key)) {
                    childIdFieldValues.put(key, stringEntry.getValue());
                }
            }
        } else {
            childIdFieldValues = null;
        }
        return childIdFieldValues;
    }

    /**
     * Deletes a parent's existing children before they are written again. Errors are logged and
     * swallowed, so submission continues even if the removal fails.
     */
    private void removeChildren(Relationship relation, String parentIdFieldValue, Collection<SFormValue> childValues) {
        try {
            String childIdField = relation.getChildIdField();
            int childDataSourceId = relation.getChildDataSourceId();
            switch (relation.getType()) {
                case MANY_TO_MANY:
                    int junctionTableId = relation.getJunctionTableId();
                    // Junction rows use the same column names that callSubmit writes: currentId
                    // holds the parent value.
                    DataSourceManager.getInstance().removeAll(junctionTableId, "currentId", parentIdFieldValue);

                    List<String> childIdFieldValues = new ArrayList<String>();
                    for (SFormValue formValue : childValues) {
                        // Each row's item must be present here; its child id field value selects
                        // which child records are deleted.
                        String value = formValue.getDatasourceItem().getRawValues().get(childIdField);
                        childIdFieldValues.add(value);
                    }
                    RemoveDataQuery removeDataQuery = RemoveDataQuery.createForValues(childDataSourceId, childIdField, childIdFieldValues);
                    DataSourceManager.getInstance().remove(removeDataQuery, null);
                    break;
                case ONE_TO_ONE:
                case ONE_TO_MANY:
                    // For one-to-one and one-to-many, every child record whose child id field
                    // equals the parent's value is removed.
                    DataSourceManager.getInstance().removeAll(childDataSourceId, childIdField, parentIdFieldValue);
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The parent link value comes from the task's own form, through its item's parent, not from
     * the submitted data. If it is absent, a fresh GUID is used.
     */
    private ActionResult callSubmit(Relationship relation, DataSource dataSource, SFormValue dataSourceData, FormAction formAction) throws Exception {
        String parentIdFieldValue = getFieldValueForParentDatasourceRelation(relation.getParentIdField(), getFormValue(), Utils.guid());
        return callSubmit(relation, dataSource, dataSourceData, parentIdFieldValue, null, formAction);
    }

    /**
     * Links and writes one record according to the relationship type. Other relationship types
     * leave the result as a failure.
     */
    private ActionResult callSubmit(Relationship relation, DataSource dataSource, SFormValue dataSourceData, String parentIdFieldValue,
                                    Map<String, String> childIdFieldValues, FormAction formAction) throws Exception {
        ActionResult result = new ActionResult();
        result.setSuccess(false);
        switch (relation.getType()) {
            case MANY_TO_MANY: {

                int junctionTableId = relation.getJunctionTableId();
                String parentIdField = relation.getParentIdField();
                String childIdField = relation.getChildIdField();

                // For many-to-many, the child's own id value is resolved first, so the same value
                // goes into the junction row and the child record.
                String childFieldValue = getFieldValueForChildDatasourceRelation(relation.getChildDataSourceId(), childIdField, dataSourceData,
                        Utils.guid(), childIdFieldValues);

                Map<String, String> junctionTableData = new HashMap<String, String>();
                junctionTableData.put("currentId", parentIdFieldValue);
                junctionTableData.put("relatedId", childFieldValue);
                // The junction row is added before the record; if it fails, the record is not
                // written and the result stays a failure.
                DataSourceAddResult addJunctionTableResult = DataSourceManager.getInstance().add(junctionTableId, junctionTableData);
                if (addJunctionTableResult.isSuccess()) {
                    result = sendToDatasource(dataSource.getId(), dataSourceData, childIdField, childFieldValue, childIdFieldValues, formAction);
                } else {
                    Log.e(TAG, "Can`t add record to junction table: " + junctionTableId);
                }
                break;
            }
            case ONE_TO_ONE:
            case ONE_TO_MANY:
                String parentIdField = relation.getParentIdField();
                String childIdField = relation.getChildIdField();

                // For one-to-one and one-to-many, the child id field of the record gets the
                // parent's value as its foreign key.
                result = sendToDatasource(dataSource.getId(), dataSourceData, childIdField, parentIdFieldValue, childIdFieldValues, formAction);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns the parent item's value for the field, otherwise defaultValue. The where variable
     * only labels the source in the debug log.
     */
    private String getFieldValueForParentDatasourceRelation(String parentIdField, SFormValue form, String defaultValue) {
        String where = null;
        String result = null;
        if (result == null && form.getDatasourceItem() != null && form.getDatasourceItem().getParentItem() != null) {
            where = "Data source";
            DatasourceItem datasourceItem = form.getDatasourceItem().getParentItem();
            result = findValue(datasourceItem, parentIdField);
        }

        if (result == null) {
            where = "Guid";
            result = defaultValue;
        }

        Log.d(TAG, "Relation: " + where + " : " + parentIdField + " : " + result);

        return result;
    }

    //We should take care about sending correct Id to submit datasource
    private String getFieldValueForChildDatasourceRelation(int childDataSourceId, String parentIdField, SFormValue form, String defaultValue,
                                                           Map<String, String> childIdFieldValues) {
        String where = null;
        String result = null;
        if (result == null) {
            where = "Form value";
            result = findValue(childDataSourceId, form, parentIdField);

        }
        if (StringUtils.isBlank(result)) {
            where = "Data source item";
            DatasourceItem datasourceItem = form.getDatasourceItem();
            result = findValue(datasourceItem, parentIdField);
        }
        if (StringUtils.isBlank(result)) {
            where = "Relation";
            result = findValue(childIdFieldValues, parentIdField);
        }

        if (StringUtils.isBlank(result)) {
            where = "Guid";
            result = defaultValue;
        }

        Log.d(TAG, "Relation: " + where + " : " + parentIdField + " : " + result);

        return result;
    }

    /**
     * Returns the string form of the first value whose control maps, for the given data source, to
     * the requested field. It uses the application-wide config, not the task's, and skips
     * everything when that config is null.
     */
    private String findValue(int dataSourceId, SFormValue form, String parentIdField) {
        for (SValue sValue : form.getValues()) {
            String controlId = sValue.getControlId();
            Config config = NorranexApplication.getConfig();
            if (config == null) continue;
            Control button = config.getControlById(controlId);
            if (button instanceof HasFieldId) {
                FieldId fieldId = ((HasFieldId) button).getFieldId();
                if (fieldId == null) {
                    Log.e(TAG, "Field is NULL for control:" + controlId + " parentFieldId:" + parentIdField + " datasource:" + dataSourceId);
                    continue;
                }
                String id = fieldId.getId(dataSourceId);

                if (StringUtils.equals(id, parentIdField)) {
                    return sValue.toString();
                }
            }
        }

        return null;
    }

    /**
     * Null when the map is null, empty, or lacks the key.
     */
    private String findValue(Map<String, String> childIdFieldValues, String parentIdField) {
        String result = null;
        if (childIdFieldValues != null && !childIdFieldValues.isEmpty()) {
            if (childIdFieldValues.containsKey(parentIdField)) {
                result = childIdFieldValues.get(parentIdField);
            }
        }
        return result;
    }

    /**
     * Reads the item's typed values rather than its raw values and returns their string form.
     */
    private String findValue(DatasourceItem datasourceItem, String parentIdField) {
        if (datasourceItem != null) {
            Map<String, SValue> values = datasourceItem.getValues();
            if (values.containsKey(parentIdField)) {
                return values.get(parentIdField).toString();
            }
        }
        return null;
    }


}
