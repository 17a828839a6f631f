/*
 * List control over the saved reports of one form. fromJson runs the parent parse, then reads
 * formId and groupByDate and resets the data source id to -1. assignSearchFilter builds the
 * query's where clause from three parts in order: a fixed formId match, the appDbId group, and any
 * advanced-search items. getSortOptions puts a descending date sort ahead of the parent's options
 * when grouping by date. Search scope is fixed to local, both search modes are always shown, and
 * delete is always allowed.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormReportList extends AdvancedListControl {
    private String formId = "";
    private boolean groupByDate = false;

    public FormReportList(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject json, Config config, Gson configGson) {
        super.fromJson(json, config, configGson);
        // Runs after super.fromJson, so it overrides any data source id the parent read.
        // getSimpleSearchFields later looks up the data source by this id, so fromJson must run
        // first.
        setDataSourceId(-1);
        // formId and groupByDate must be present: JsonObject.get returns null for a missing key,
        // and getAsString on null throws NullPointerException.
        formId = json.get("formId").getAsString();
        groupByDate = "1".equals(json.get("groupByDate").getAsString());
    }

    public String getFormId() {
        return formId;
    }

    @Override
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> simpleSearchFields = new ArrayList<>();
        // The two simple-search fields are looked up by the ids "reportName" and
        // "reportContentType" in whatever data source the stored id resolves to.
        DataSource reportsDataSource = NorranexApplication.getConfig().getDataSourceById(getDataSourceId());
        simpleSearchFields.add(reportsDataSource.getFieldById("reportName"));
        simpleSearchFields.add(reportsDataSource.getFieldById("reportContentType"));
        return simpleSearchFields;
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        // The result reads as formId = X AND (appDbId = N OR appDbId IS NULL), followed by the
        // advanced items. Each item carries the connector that joins it to what follows.
        List<WhereItem> result = new ArrayList<>();

        DataField formIdField = new DataField();
        formIdField.setId("formId");

        // formId should always be there in the list
        result.add(new WhereItem(formIdField, AdvancedSearchCondition.EQUALS, getFormId(), "AND"));

        DataField appDbIdField = new DataField();
        appDbIdField.setId("appDbId");
        // Integer.toString unboxes appDbId, so the config must return a non-null value here or a
        // NullPointerException is thrown.
        Integer appDbId = NorranexApplication.getConfig().getAppDbId();
        // AND (appDbId = <current appDbId> OR appDbId IS NULL)
        result.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        result.add(new WhereItem(appDbIdField, AdvancedSearchCondition.EQUALS, Integer.toString(appDbId), "OR"));
        result.add(new WhereItem(appDbIdField, AdvancedSearchCondition.IS_NULL, "", "OR"));
        result.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

        // Advanced items are appended after the closing bracket, so user filters narrow the fixed
        // conditions rather than joining the OR group. A null from the parent means no user
        // filters.
        List<WhereItem> advancedSearch = getAdvancedSearchWhereItems();
        if (advancedSearch != null) {
            result.addAll(advancedSearch);
        }

        // Replaces any where items the query already had, so the parent's filters do not carry
        // over.
        query.setWhereItems(result);
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return DataSource.Scope.LOCAL;
    }

    public boolean isGroupByDate() {
        return groupByDate;
    }

    @Override
    public List<SortOption> getSortOptions() {
        // Example: with groupByDate true and parent options [name ASC], the result is [date DESC
        // (checked), name ASC]. With it false, the result is a copy of the parent's list, or empty
        // when the parent returns null, never null.
        List<SortOption> result = new ArrayList<>();
        if (isGroupByDate()) {
            SortOption dateSort = new SortOption();
            dateSort.setChecked(true);
            dateSort.setFieldId("date");
            dateSort.setSortType("DESC");
            result.add(dateSort);
        }
        List<SortOption> parentSortOptions = super.getSortOptions();
        if (parentSortOptions != null) {
            result.addAll(parentSortOptions);
        }
        return result;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return true;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return true;
    }

    /**
     * Three field ids map to localization keys: reportName to "reportName", timestamp to
     * "reportDate", and reportContentTypeEnum to "reportFormat". The field's own name is passed as
     * the fallback text; any other id goes to the parent.
     */
    @Override
    public String getLocalizedFieldName(DataField field) {
        String localizationStringId = "";
        if ("reportName".equals(field.getId())) {
            localizationStringId = "reportName";
        } else if ("timestamp".equals(field.getId())) {
            localizationStringId = "reportDate";
        } else if ("reportContentTypeEnum".equals(field.getId())) {
            localizationStringId = "reportFormat";
        }
        return StringUtils.isNotBlank(localizationStringId) ? Utils.getLocalString(localizationStringId, field.getName()) : super.getLocalizedFieldName(field);
    }
}
