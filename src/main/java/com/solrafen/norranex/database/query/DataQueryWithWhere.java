/*
 * Keeps the where items of a query and turns them into the JSON array the server gets under
 * "whereClause". formatWhereClauses works on a copy of the items, puts a restriction to the parent
 * record in front when one applies, and flattens brackets and ordinary items into JSON objects in
 * list order. Subclasses reach this through super.toJson, so all of them send the clause the same
 * way.
 */
package com.solrafen.norranex.database.query;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.relationship.Relationship;
import com.solrafen.norranex.database.relationship.RelationshipUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query with a where clause: a flat list of where items where brackets are items too and the
 * comparator of an item joins it with the next one.
 */
public abstract class DataQueryWithWhere extends DataQueryBase {

    private static final long serialVersionUID = 1L;

    /**
     * May become null through the setter or the copy constructor; formatWhereClauses treats null
     * as no items.
     */
    private List<WhereItem> whereItems = new ArrayList<>();
    private DatasourceItem parentDataSourceItem;

    public DataQueryWithWhere() {
    }

    public DataQueryWithWhere(DataQueryWithWhere src) {
        super(src);
        // A new list holding the same WhereItem objects, so adding or removing items on the copy
        // leaves the source list alone; a null list stays null, and the parent item is shared.
        this.whereItems = src.whereItems != null ? new ArrayList<>(src.whereItems) : null;
        this.parentDataSourceItem = src.parentDataSourceItem;
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems;
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    /**
     * Formats the where items for the server: every item gives one or more json objects
     * (fieldId, operator, value, comparator); brackets give an object with the bracket as operator.
     * Records of a child datasource are limited to the ones of the parent item by the relationship.
     */
    public JSONArray formatWhereClauses() throws JSONException {
        // Copying keeps the bracket and parent items added below out of the query's own list.
        List<WhereItem> items = new ArrayList<>();
        List<WhereItem> queryItems = getWhereItems();
        if (queryItems != null) {
            items.addAll(queryItems);
        }
        WhereItem parentItem = createParentWhereItem();
        if (parentItem != null) {
            // Brackets keep an OR among the query's items from escaping the parent restriction:
            // items A OR B become parent AND ( A OR B ). With no items, only the parent clause is
            // sent.
            if (!items.isEmpty()) {
                items.add(0, new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", WhereItem.COMPARATOR_AND));
                items.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", WhereItem.COMPARATOR_AND));
            }
            // Inserted after the brackets, so the order is parent, left bracket, items, right
            // bracket, and the parent's AND joins it with the left bracket.
            items.add(0, parentItem);
        }

        JSONArray result = new JSONArray();
        for (WhereItem whereItem : items) {
            // A service item such as a bracket becomes one object with empty fieldId and value;
            // any other item may give several objects, copied in order.
            if (whereItem.isServiceItem()) {
                JSONObject bracket = new JSONObject();
                bracket.put("fieldId", "");
                bracket.put("operator", whereItem.getCondition().getOperator());
                bracket.put("value", "");
                bracket.put("comparator", whereItem.getComparator().toUpperCase());
                result.put(bracket);
            } else {
                JSONArray clauseItems = whereItem.getWhereClauseItem();
                for (int i = 0; i < clauseItems.length(); i++) {
                    result.put(clauseItems.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Builds childIdField EQUALS parent id value, or returns null when the parent item is not
     * valid, the datasources share no relationship, or it is many-to-many.
     */
    private WhereItem createParentWhereItem() {
        WhereItem result = null;
        DatasourceItem parentItem = getParentDataSourceItem();
        if (DatasourceItem.isItemValid(parentItem)) {
            Relationship relationship = RelationshipUtils.getCommonRelationship(getDataSourceId(), parentItem.getDataSourceId());
            if (relationship != null && relationship.getType() != Relationship.Type.MANY_TO_MANY) {
                // The raw value comes first and the text value is the fallback; with neither, ""
                // is compared, but the clause is still added.
                String parentIdValue = parentItem.getRawValues().get(relationship.getParentIdField());
                if (parentIdValue == null && parentItem.getValues().get(relationship.getParentIdField()) != null) {
                    parentIdValue = parentItem.getValues().get(relationship.getParentIdField()).getTextValue();
                }
                DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(getDataSourceId());
                DataField childIdField = dataSource.getFieldById(relationship.getChildIdField());
                // A bare field carrying only the id lets the clause name a child field this
                // datasource does not define.
                if (childIdField == null) {
                    childIdField = new DataField();
                    childIdField.setId(relationship.getChildIdField());
                }
                result = new WhereItem(childIdField, AdvancedSearchCondition.EQUALS, parentIdValue != null ? parentIdValue : "",
                        WhereItem.COMPARATOR_AND);
            }
        }
        return result;
    }

    @Override
    protected void toJson(JSONObject result) throws JSONException {
        super.toJson(result);
        JSONArray whereClauses = formatWhereClauses();
        if (whereClauses.length() > 0) {
            // Put as a string holding {"where": [...]}, not as a nested object; with no clauses
            // the key is left out.
            result.put("whereClause", new JSONObject().put("where", whereClauses).toString());
        }
    }
}
