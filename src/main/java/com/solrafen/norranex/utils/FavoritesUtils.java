/*
 * Stores and resolves favourites: records in a favourites data source that either copy a parent
 * record or hold a reference to one. Each reference row carries its parent's data source id,
 * primary key, optional control id and a JSON field mapping in its raw values. The loaders group
 * rows by parent data source and build one select per group, asking for the listed primary keys
 * and a not-deleted flag. They either run each select synchronously or pack them into one request
 * wrapped in an Observable. Other helpers look up or delete a user's favourites for one parent
 * item, and overlay mapped parent values onto a copy of a favourites row.
 */
package com.solrafen.norranex.utils;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.PackedDataQuery;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class FavoritesUtils {

    public enum FavoritesMode {
        /**
         * REFERENCE and COPY are the two values stored in a row's favoritesMode field, written and
         * read as "Reference" and "Copy".
         */
        REFERENCE, COPY;

        @Override
        public String toString() {
            // Produces the same text fromString accepts, so toString and fromString round-trip.
            return equals(REFERENCE) ? "Reference" : "Copy";
        }

        public static FavoritesMode fromString(String modeString) {
            // Any text other than exactly "Reference", including null or different casing, becomes
            // COPY.
            return "Reference".equals(modeString) ? REFERENCE : COPY;
        }
    }

    public enum DetailViewType {
        CUSTOM, PARENT;

        public static DetailViewType fromString(String typeString) {
            // Any text other than exactly "Custom", including null, becomes PARENT.
            return "Custom".equals(typeString) ? CUSTOM : PARENT;
        }
    }

    private static final String TAG = FavoritesUtils.class.getSimpleName();

    public static FavoritesMode getItemMode(DatasourceItem item) {
        // Returns null when the row has no favoritesMode value at all, so callers can tell "not a
        // favourites row" from COPY.
        return !item.getValues().containsKey("favoritesMode") ? null :
                FavoritesMode.fromString(item.getValues().get("favoritesMode").getTextValue());
    }

    /**
     * There are three outcomes. Null means the row is not a reference or has no
     * referenceElementId. An empty string means a control id is present but no control was found
     * for it. Otherwise the result is that control's detail view id.
     */
    public static String getDetailViewId(DatasourceItem item) {
        String detailViewId = null;
        if (getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String parentControlId = item.getRawValues().get("referenceElementId");
            if (!org.apache.commons.lang3.StringUtils.isEmpty(parentControlId)) {
                // Set before the lookup so that an unknown control still yields "" rather than
                // null.
                detailViewId = "";

                AdvancedControl parentControl = (AdvancedControl)
                        NorranexApplication.getConfig().getControlById(parentControlId);

                if (parentControl != null) {
                    detailViewId = parentControl.getDetailViewControlId();
                }
            }
        }

        return detailViewId;
    }

    public static boolean isFavoritesControl(AdvancedControl control) {
        DataSource ds = NorranexApplication.getConfig().getDataSourceById(control.getDataSourceId());
        // Also false when no data source is configured under the control's id.
        return ds != null && ds.getType() == DataSource.Type.FAVORITES;
    }

    /**
     * Runs one blocking select per parent data source and concatenates the hits. Result order
     * follows HashMap key order, not input order. An empty input issues no queries and returns an
     * empty list. A select that throws is logged and that group is simply missing from the result.
     */
    public static List<DatasourceItem> loadReferencedItems(Collection<DatasourceItem> items) {
        HashMap<Integer, List<DatasourceItem>> itemsToDSMap =
                new HashMap<Integer, List<DatasourceItem>>();

        for (DatasourceItem item : items) {
            // Throws NumberFormatException here, before any query, if a row lacks a numeric
            // parentDataSourceId.
            int parentDSId = getParentDataSourceId(item);
            if (!itemsToDSMap.containsKey(parentDSId)) {
                itemsToDSMap.put(parentDSId, new ArrayList<DatasourceItem>());
            }

            itemsToDSMap.get(parentDSId).add(item);
        }

        List<DatasourceItem> resultList = new ArrayList<>();

        for (int dataSourceId : itemsToDSMap.keySet()) {
            List<DatasourceItem> dsItems = itemsToDSMap.get(dataSourceId);
            List<WhereItem> queryFilter = new ArrayList<>();
            DataSource parentDs = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
            DataField parentPkField = parentDs.getPrimaryKeyField();
            DataField isNorranexDeletedField = parentDs.getFieldById("norranex_is_deleted");

            // The filter is an opening bracket, then one primary-key EQUALS item per row marked
            // "OR", then a closing bracket, then norranex_is_deleted EQUALS "False" marked "AND".
            // For keys 7 and 9 in one source that is (pk = 7 OR pk = 9) AND deleted = False.
            queryFilter.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));

            for (DatasourceItem item : dsItems) {
                String parentItemKey = getParentPk(item);
                queryFilter.add(new WhereItem(parentPkField, AdvancedSearchCondition.EQUALS, parentItemKey, "OR"));
            }

            queryFilter.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
            queryFilter.add(new WhereItem(isNorranexDeletedField, AdvancedSearchCondition.EQUALS, "False", "AND"));

            SelectDataQuery query = new SelectDataQuery();
            query.setWhereItems(queryFilter);
            query.setDataSourceId(dataSourceId);

            try {
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);

                // A failed select or one with zero total adds nothing and raises no error.
                if (result.isSuccess() && result.getTotal() > 0) {
                    resultList.addAll(result.getItems());
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return resultList;
    }

    /**
     * Builds the same per-source filters as loadReferencedItems but adds them to a single packed
     * query, one SelectDataQuery per parent data source, instead of executing them.
     */
    private static PackedDataQuery createSelectReferencedItemsQuery(Collection<DatasourceItem> items) {

        HashMap<Integer, List<DatasourceItem>> itemsToDSMap =
                new HashMap<Integer, List<DatasourceItem>>();

        for (DatasourceItem item : items) {
            int parentDSId = getParentDataSourceId(item);
            if (!itemsToDSMap.containsKey(parentDSId)) {
                itemsToDSMap.put(parentDSId, new ArrayList<DatasourceItem>());
            }

            itemsToDSMap.get(parentDSId).add(item);
        }

        PackedDataQuery packedDataQuery = new PackedDataQuery();

        for (int dataSourceId : itemsToDSMap.keySet()) {

            List<DatasourceItem> dsItems = itemsToDSMap.get(dataSourceId);
            List<WhereItem> queryFilter = new ArrayList<>();
            DataSource parentDs = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
            DataField parentPkField = parentDs.getPrimaryKeyField();
            DataField isNorranexDeletedField = parentDs.getFieldById("norranex_is_deleted");

            queryFilter.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));

            for (DatasourceItem item : dsItems) {
                String parentItemKey = getParentPk(item);
                queryFilter.add(new WhereItem(parentPkField, AdvancedSearchCondition.EQUALS, parentItemKey, "OR"));
            }

            queryFilter.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
            queryFilter.add(new WhereItem(isNorranexDeletedField, AdvancedSearchCondition.EQUALS, "False", "AND"));

            SelectDataQuery query = new SelectDataQuery();
            query.setWhereItems(queryFilter);
            query.setDataSourceId(dataSourceId);
            packedDataQuery.addQuery(query);
        }

        return packedDataQuery;
    }

    /**
     * The Observable is cold: the packed request runs on whichever thread subscribes, once per
     * subscription. It emits one result and completes, or reports the thrown exception through
     * onError.
     */
    private static Observable<DataSourcePackedRequestResult> executeQuery(final PackedDataQuery query) {
        return Observable.create(new Observable.OnSubscribe<DataSourcePackedRequestResult>() {

            @Override
            public void call(Subscriber<? super DataSourcePackedRequestResult> subscriber) {
                try {
                    DataSourcePackedRequestResult result = DataSourceManager.getInstance().packedRequest(query);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The packed query is built at call time, so a bad parentDataSourceId throws synchronously.
     * The request itself only runs on subscription.
     */
    public static Observable<List<DatasourceItem>> loadObservableReferencedItems(Collection<DatasourceItem> items) {
        PackedDataQuery dataQuery = createSelectReferencedItemsQuery(items);

        return executeQuery(dataQuery).flatMap(new Func1<DataSourcePackedRequestResult, Observable<Collection<DataSourceOperationResult>>>() {
            @Override
            public Observable<Collection<DataSourceOperationResult>> call(DataSourcePackedRequestResult dataSourcePackedRequestResult) {

                // A null or unsuccessful packed result becomes an error with a bare Exception, so
                // subscribers must handle onError rather than expect an empty list.
                return (dataSourcePackedRequestResult != null && dataSourcePackedRequestResult.isSuccess())
                        ? Observable.just(dataSourcePackedRequestResult.getResultsMap().values())
                        : Observable.<Collection<DataSourceOperationResult>>error(new Exception());
            }
        }).flatMap(new Func1<Collection<DataSourceOperationResult>, Observable<List<DatasourceItem>>>() {
            @Override
            public Observable<List<DatasourceItem>> call(Collection<DataSourceOperationResult> dataSourceOperationResults) {

                List<DatasourceItem> resultList = new ArrayList();

                for (DataSourceOperationResult operationResult : dataSourceOperationResults) {
                    // Every entry in the results map is expected to be a select result, since the
                    // packed query holds only SelectDataQuery objects.
                    DataSourceSelectResult selectResult = (DataSourceSelectResult) operationResult;
                    if (selectResult.isSuccess() && selectResult.getTotal() > 0) {
                        resultList.addAll(selectResult.getItems());
                    }
                }

                return Observable.just(resultList);
            }
        });
    }

    public static String getParentPk(DatasourceItem item) {
        // Raw string value. It is null when the row has no referencePrimaryKey.
        return item.getRawValues().get("referencePrimaryKey");
    }

    public static int getParentDataSourceId(DatasourceItem item) {
        // Throws NumberFormatException when the value is missing or not an integer.
        return Integer.parseInt(item.getRawValues().get("parentDataSourceId"));
    }

    /**
     * Deletes every favourites row of the given user that points at parentItem, matching its
     * primary key and its data source id. The delete runs on subscription. The Boolean stream
     * emits the remove result's success flag.
     */
    public static Observable<Boolean> removeFromFavoritesByParent(final DatasourceItem parentItem,
                                                                  final int userId,
                                                                  final int favoritesDataSourceId) {

        return Observable.create(new Observable.OnSubscribe<DataSourceRemoveResult>() {
            @Override
            public void call(Subscriber<? super DataSourceRemoveResult> subscriber) {
                String parentPKString = parentItem.getPrimaryKey();
                int parentDSId = parentItem.getDataSourceId();

                DataSource favoritesDataSource = NorranexApplication.getConfig()
                        .getDataSourceById(favoritesDataSourceId);

                // If the favourites data source id is unknown, nothing is emitted and the stream
                // just completes, so subscribers receive no Boolean at all.
                if (favoritesDataSource != null) {
                    DataField parentDataSourceField =
                            favoritesDataSource.getFieldById("parentDataSourceId");

                    DataField parentPKField = favoritesDataSource.getFieldById("referencePrimaryKey");

                    SelectDataQuery query = new SelectDataQuery();
                    query.setDataSourceId(favoritesDataSourceId);

                    List<WhereItem> searchQueryItems = new ArrayList<>();

                    searchQueryItems.add(new WhereItem(favoritesDataSource.getFieldById("norranex_userid"),
                            AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));

                    searchQueryItems.add(new WhereItem(parentPKField, AdvancedSearchCondition.EQUALS, parentPKString, "AND"));
                    searchQueryItems.add(new WhereItem(parentDataSourceField, AdvancedSearchCondition.EQUALS,
                            String.valueOf(parentDSId), "AND"));

                    query.setWhereItems(searchQueryItems);

                    RemoveDataQuery removeQuery = new RemoveDataQuery(query);

                    DataSourceRemoveResult result = DataSourceManager.getInstance().remove(removeQuery, null);
                    subscriber.onNext(result);
                }

                subscriber.onCompleted();
            }
        }).concatMap(new Func1<DataSourceRemoveResult, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(DataSourceRemoveResult result) {
                return Observable.just(result.isSuccess());
            }
        });
    }

    /**
     * Asks for all of the user's Reference-mode favourites rows that point at the given item,
     * identified by its data source id and primary key. The select result arrives through the
     * handler. The throws clause covers an item rejected by isItemValid.
     */
    public static void requestFromFavorites(final DatasourceItem item,
                                            int userId,
                                            int favoritesDataSourceId,
                                            AsyncHandler<DataSourceSelectResult> handler) throws Exception {

        DataSource favoritesDataSource = NorranexApplication.getConfig()
                .getDataSourceById(favoritesDataSourceId);

        if (!DatasourceItem.isItemValid(item)) {
            throw new Exception("DatasourceItem is not valid");
        }

        int itemDataSourceId = item.getDataSourceId();
        String pkValue = item.getPrimaryKey();

        SelectDataQuery selectDataQuery = new SelectDataQuery();
        selectDataQuery.setDataSourceId(favoritesDataSourceId);

        List<WhereItem> filterList = new ArrayList<>();

        filterList.add(new WhereItem(favoritesDataSource.getFieldById("norranex_userid"),
                AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
        filterList.add(new WhereItem(favoritesDataSource.getFieldById("favoritesMode"),
                AdvancedSearchCondition.EQUALS, "Reference", "AND"));
        filterList.add(new WhereItem(favoritesDataSource.getFieldById("parentDataSourceId"),
                AdvancedSearchCondition.EQUALS, String.valueOf(itemDataSourceId), "AND"));
        filterList.add(new WhereItem(favoritesDataSource.getFieldById("referencePrimaryKey"),
                AdvancedSearchCondition.EQUALS, pkValue, "AND"));

        selectDataQuery.setWhereItems(filterList);
        // Integer.MAX_VALUE as page size so that every matching row comes back in one page.
        selectDataQuery.setPageSize(Integer.MAX_VALUE);

        DataSourceManager.getInstance().select(selectDataQuery, handler);
    }

    /**
     * Expects a JSON object whose keys are favourites field names and whose values are parent
     * field names. For example {"title":"name"} gives title → name. Anything that does not parse
     * to a JSON object makes the cast throw.
     */
    public static Map<String, String> parseMapping(String mappingString) {
        Map<String, String> result = new HashMap<>();

        JsonParser parser = new JsonParser();
        JsonObject mappingJson = (JsonObject) parser.parse(mappingString);

        for (Map.Entry<String, JsonElement> mappingEntry : mappingJson.entrySet()) {
            String favoritesFieldName = mappingEntry.getKey();
            String parentFieldName = mappingEntry.getValue().getAsString();

            result.put(favoritesFieldName, parentFieldName);
        }

        return result;
    }

    /**
     * Starts from a copy of the favourites row and fills each mapped favourites field with the
     * parent's raw value. For the mapping {"title":"name","note":""}, title receives the parent's
     * "name" value and note keeps its stored value. The mapped values are written into the copy,
     * not into favoritesItem.
     */
    public static DatasourceItem getMappedItem(DatasourceItem favoritesItem, DatasourceItem parentItem) {
        String mappingString = favoritesItem.getRawValues().get("referenceMapping");

        JsonParser parser = new JsonParser();
        JsonObject object = (JsonObject) parser.parse(mappingString);

        DataSource favoritesDataSource = NorranexApplication.getConfig()
                .getDataSourceById(favoritesItem.getDataSourceId());

        DatasourceItem mappedItem = favoritesItem.copy();

        for (Map.Entry<String, String> mappingEntry : parseMapping(mappingString).entrySet()) {
            String favoritesFieldName = mappingEntry.getKey();
            String parentFieldName = mappingEntry.getValue();

            // An empty parent field name means "no source": that favourites field keeps the value
            // it already has.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(parentFieldName)) {
                DataSourceUtils.fillDataSourceItem(favoritesDataSource,
                        mappedItem,
                        favoritesFieldName,
                        parentItem.getRawValues().get(parentFieldName));
            }
        }

        return mappedItem;
    }
}
