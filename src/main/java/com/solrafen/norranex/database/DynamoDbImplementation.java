/*
 * Implementation backed by DynamoDB for data sources that carry geotracking DynamoDB settings.
 * Every operation except selectSync throws UnsupportedOperationException. selectSync looks up the
 * data source in the application config and reads its table name. It converts the query's where
 * items into a scan filter through createFilterFromWhereItems, typifyValue and DynamoDbHelper,
 * then returns a newly constructed DataSourceSelectResult. Because the filter is built,
 * unsupported comparators or conditions make selectSync throw IllegalArgumentException.
 */
package com.solrafen.norranex.database;

import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DynamoDbImplementation implements Implementation {

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        // Goes through the static application config rather than an injected Config instance.
        DataSource dynamoDs = NorranexApplication.getConfig().getDataSourceById(query.getDataSourceId());
        dynamoDs.getGeotrackingDynamoDbSettings().getTableName();
        createFilterFromWhereItems(query.getWhereItems());
        DataSourceSelectResult selectResult = new DataSourceSelectResult();
        return selectResult;
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public DataSourcePackedRequestResult packedRequest(Map<String, DataQueryBase> queriesMap) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * Tries Long first, then Double, then keeps the string: "42" gives Long 42, "4.5" and "1e3"
     * give Doubles 4.5 and 1000.0, and "abc" stays a String. A null input passes Long.parseLong as
     * a NumberFormatException, but Double.parseDouble then throws NullPointerException, which
     * propagates.
     */
    private static Object typifyValue(String s) {
        Object o = s;
        try {
            o = Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                o = Double.parseDouble(s);
            } catch (NumberFormatException e1) {
                // not a number, keep the string
            }
        }
        return o;
    }

    /**
     * Creates map of conditions for dynamodb scan, using Norranex data filters
     *
     * @param whereItems Initial filters
     * @return Map of <field_name, building condition (eq, lt, gt, etc)>
     */
    private Map<String, Condition> createFilterFromWhereItems(List<WhereItem> whereItems) {
        Map<String, Condition> scanFilter = new HashMap<>();
        // Each item adds one condition keyed by its field id, so two items on the same field leave
        // only the later one.
        for (WhereItem whereItem : whereItems) {
            // Every item must use the "AND" comparator, so OR-joined filters are rejected before
            // any condition is built.
            if (!"AND".equals(whereItem.getComparator())) {
                throw new IllegalArgumentException("Unsupported comparator. Support only AND for now");
            }
            Condition condition = new Condition();
            // Only these five conditions have a DynamoDB operator here; any other
            // AdvancedSearchCondition throws.
            switch (whereItem.getCondition()) {
                case EQUALS:
                    condition = condition.withComparisonOperator(ComparisonOperator.EQ);
                    break;
                case LESS:
                    condition = condition.withComparisonOperator(ComparisonOperator.LT);
                    break;
                case LESS_OR_EQUAL:
                    condition = condition.withComparisonOperator(ComparisonOperator.LE);
                    break;
                case GREATER:
                    condition = condition.withComparisonOperator(ComparisonOperator.GT);
                    break;
                case GREATER_OR_EQUAL:
                    condition = condition.withComparisonOperator(ComparisonOperator.GE);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported where clause");
            }
            // Reads only the query var under "single", so conditions that need two operands cannot
            // be expressed.
            Object value = typifyValue(whereItem.getQueryVars().get("single"));
            condition = condition.withAttributeValueList(DynamoDbHelper.attributeFromObject(value));
            scanFilter.put(whereItem.getField().getId(), condition);
        }
        return scanFilter;
    }

}
