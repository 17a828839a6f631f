/*
 * Builds delete queries for one datasource. The factories set the datasource id and where items
 * for a single record, the children of a parent, or a list of values. toJson sends the inherited
 * where clause, parent restriction included, and marks it as a delete.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = 2L;

    public RemoveDataQuery() {
    }

    /**
     * Removes the records the given query selects.
     */
    public RemoveDataQuery(DataQueryWithWhere src) {
        // Copies the where items and parent item of the source query, so the delete hits the
        // records that query would select.
        super(src);
    }

    /**
     * Removes one record by its primary key.
     */
    public static RemoveDataQuery create(int dataSourceId, String primaryKey) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(dataSourceId);

        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        // The primary key field is matched by EQUALS against the single query value.
        WhereItem whereItem = new WhereItem(dataSource.getPrimaryKeyField());
        whereItem.setQueryVarValue(WhereItem.SINGLE, primaryKey);
        whereItem.setCondition(AdvancedSearchCondition.EQUALS);
        // singletonList is immutable, so later changes must replace the list rather than add to
        // it.
        query.setWhereItems(Collections.singletonList(whereItem));
        return query;
    }

    /**
     * Removes the records of a child datasource that belong to a parent record.
     */
    public static RemoveDataQuery createForChildren(int childDataSourceId, String childIdField, String parentIdValue) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(childDataSourceId);

        WhereItem whereItem = new WhereItem(getField(childDataSourceId, childIdField), AdvancedSearchCondition.EQUALS,
                parentIdValue, WhereItem.COMPARATOR_AND);
        query.setWhereItems(Collections.singletonList(whereItem));
        return query;
    }

    /**
     * Removes the records whose field has one of the given values.
     */
    public static RemoveDataQuery createForValues(int dataSourceId, String fieldId, List<String> values) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(dataSourceId);

        DataField field = getField(dataSourceId, fieldId);
        List<WhereItem> whereItems = new ArrayList<>();
        // Values are joined with OR inside brackets, so the group stays one condition next to a
        // parent restriction. Values "a", "b" give ( field = a OR field = b ); an empty list gives
        // only the two brackets.
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", WhereItem.COMPARATOR_AND));
        for (String value : values) {
            whereItems.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, value, WhereItem.COMPARATOR_OR));
        }
        whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", WhereItem.COMPARATOR_AND));
        query.setWhereItems(whereItems);
        return query;
    }

    /**
     * Falls back to a bare field holding only the id when the datasource or the field is unknown,
     * so the clause can still name it.
     */
    private static DataField getField(int dataSourceId, String fieldId) {
        DataField field = null;
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        if (dataSource != null) {
            field = dataSource.getFieldById(fieldId);
        }
        if (field == null) {
            field = new DataField();
            field.setId(fieldId);
        }
        return field;
    }

    @Override
    protected void toJson(JSONObject result) throws JSONException {
        super.toJson(result);

        // Set after super.toJson, so this key wins if the base also wrote "operation".
        result.put("operation", "delete");
    }
}
