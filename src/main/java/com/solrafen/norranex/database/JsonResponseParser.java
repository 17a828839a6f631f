/*
 * Turns server response strings into typed result objects: data-source select, add, update and
 * remove results, shared reports, reviews, OAuth data, app version info, localization strings and
 * custom command results. All methods are static and keep no state, reading input with either
 * org.json or Gson. Where the server may send one object or an array, the parsers wrap the lone
 * object in an array so one loop covers both shapes. parsePackedRequestResult splits a batched
 * response by command id and hands each part to the matching single-operation parser.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;
import com.solrafen.norranex.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.norranex.network.transferobjects.Review;
import com.solrafen.norranex.network.transferobjects.StartOAuthResponse;
import com.solrafen.norranex.network.transferobjects.User;
import com.solrafen.norranex.ui.view.BusinessReviews;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {

    /**
     * Compared with the reported result string in isResultSuccess and parseUrlFromPdfSubmitResult;
     * any other text, including a different letter case, counts as failure.
     */
    private static final java.lang.String RESULT_VALUE_SUCCESS = "Success";

    /**
     * Parses json string and returns result object of this operation
     *
     * @param dataSource  datasource
     * @param json        json string
     * @param aggregates  list of aggregates
     * @return result of the select operation
     * @throws JSONException if json string is invalid
     */
    public static DataSourceSelectResult parseDsResponse(DataSource dataSource,
                                                         String json,
                                                         Aggregates aggregates) throws JSONException {

        DataSourceSelectResult result = new DataSourceSelectResult();

        // A response without a "list" node is treated as one scalar value under result.value; the
        // raw string is passed on and parsed again there.
        JSONObject resultJson = new JSONObject(json);
        if (!resultJson.has("list")) {
            result = parseSingleValueResponse(dataSource, json);
        } else {
            JSONObject itemList = resultJson.getJSONObject("list");

            // The total is the server's count, read as a string and converted, so a non-numeric
            // value throws NumberFormatException; it need not equal the number of items parsed
            // below.
            String totalCount = itemList.getString("total");
            result.setTotal(Integer.parseInt(totalCount));

            // isNull is true both for a missing "item" key and for an explicit null, so either
            // case gives success false while the total set above is kept.
            if (itemList.isNull("item")) {
                result.setSuccess(false);
            } else {
                result.setSuccess(true);

                Object itemObject = itemList.get("item");

                JSONArray items;
                // A single row arrives as a bare object rather than an array of one, so it is
                // wrapped so that the loop handles both shapes the same way.
                if (itemObject instanceof JSONObject) {
                    items = new JSONArray();
                    items.put(itemObject);
                } else {
                    items = (JSONArray) itemObject;
                }

                ArrayList<DatasourceItem> parsedItems = new ArrayList<DatasourceItem>();

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    DatasourceItem parsedItem = new DatasourceItem();
                    parsedItem.setDataSourceId(dataSource.getId());
                    // Every key of the row goes to both fill helpers, so one field can feed both
                    // the item's plain values and its aggregate values.
                    Iterator<?> keys = item.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        DataSourceUtils.fillDataSourceItem(dataSource, parsedItem, key, item.getString(key));
                        DataSourceUtils.fillAggregateDataSourceItem(dataSource, parsedItem, aggregates, key, item.getString(key));
                    }
                    parsedItems.add(parsedItem);
                }

                result.setItems(parsedItems);
            }
        }

        return result;

    }

    /**
     * Builds at most one item, stored under the key "result". For example "42" gives total 1 with
     * value "42"; "Error:17" gives error code 17, total 0 and no items; the "_nodata_" marker also
     * gives total 0 and no items, with error code 0.
     */
    private static DataSourceSelectResult parseSingleValueResponse(DataSource dataSource, String json) throws JSONException {
        DataSourceSelectResult result = new DataSourceSelectResult();

        JSONObject resultJson = new JSONObject(json);

        JSONObject resultObject = resultJson.getJSONObject("result");
        String jsonValue = resultObject.getString("value");

        DatasourceItem resultItem = new DatasourceItem();
        int errorCode = parseErrorCode(jsonValue);
        result.setErrorCode(errorCode);
        resultItem.setDataSourceId(dataSource.getId());

        if (errorCode == 0 && !"_nodata_".equals(jsonValue)) {
            result.setTotal(1);

            SValue value = new SValue();
            value.setTextValue(jsonValue);

            resultItem.getValues().put("result", value);
            result.getItems().add(resultItem);
        } else {
            result.setTotal(0);
        }
        return result;
    }

    /**
     * Parses removal operation result
     *
     * @param response response object
     * @return result object
     * @throws JsonParseException if parsing fails
     */
    public static DataSourceRemoveResult parseDsRemoveResult(String response) throws JsonParseException {
        DataSourceRemoveResult r = new DataSourceRemoveResult();
        // Success here means only that at least one affected key came back; see
        // parseAffectedPrimaryKeys for how the list is built.
        List<String> ids = parseAffectedPrimaryKeys(response);
        r.setSuccess(!ids.isEmpty());
        r.setAffectedPrimaryKeys(ids);
        return r;
    }

    /**
     * Parses update operation result
     *
     * @param response response object
     * @return result object
     * @throws JsonParseException if parsing fails
     */
    public static DataSourceUpdateResult parseDsUpdateResult(String response) throws JsonParseException {
        DataSourceUpdateResult r = new DataSourceUpdateResult();
        // Same rule as removal: success is true whenever the affected-key list is non-empty.
        List<String> ids = parseAffectedPrimaryKeys(response);
        r.setSuccess(!ids.isEmpty());
        r.setAffectedPrimaryKeys(ids);
        return r;
    }

    /**
     * Success depends only on whether the "norranex_primary_key" node is present; its "value"
     * becomes the new record's key, and a missing "value" inside it throws JSONException.
     */
    public static DataSourceAddResult parseDsAddResult(String response) throws JSONException {
        DataSourceAddResult dataSourceAddResult = new DataSourceAddResult();
        String primaryKeyNodeName = "norranex_primary_key";

        JSONObject responseJson = new JSONObject(response);

        if (responseJson.has(primaryKeyNodeName)) {
            String norranexPK = responseJson.getJSONObject(primaryKeyNodeName)
                    .getString("value");
            dataSourceAddResult.setSuccess(true);
            dataSourceAddResult.setNorranexPrimaryKey(norranexPK);
        } else {
            dataSourceAddResult.setSuccess(false);
        }

        return dataSourceAddResult;
    }

    /**
     * Parses out fact of command success.
     * <p/>
     * NOTE: result string will be simply checked with formula <code>RESULT_VALUE_SUCCESS equals
     * resultString</code>
     *
     * @param response response object
     * @return {@code true} if result string is success response.
     * @throws JSONException if value can not be extracted from provided response.
     */
    public static boolean isResultSuccess(String response) throws JSONException {
        JSONObject resultJson = new JSONObject(response);
        String value;
        // Accepts two shapes, {"result":{"value":...}} and {"response":{"result":...}}; if neither
        // node exists, the getJSONObject call on "response" throws JSONException.
        if (resultJson.has("result")) {
            value = resultJson.getJSONObject("result").getString("value");
        } else {
            value = resultJson.getJSONObject("response").getString("result");
        }
        return JsonResponseParser.RESULT_VALUE_SUCCESS.equals(value);
    }

    /**
     * Parses response of server on request for share report to obtain the list of shared reports.
     *
     * @param response server response.
     * @return list of shared report.
     * @throws JSONException if value is not recognized as association of shared reports.
     */
    public static List<SharedReport> parseShareReportResponse(String response) throws JSONException {
        // Returns an empty list when the "response" or "report" node is absent, rather than
        // failing.
        List<SharedReport> result = new ArrayList<SharedReport>();
        JSONObject jsonRoot = new JSONObject(response);
        if (jsonRoot.has("response")) {
            JSONArray reports = null;
            JSONObject jsonResponse = jsonRoot.getJSONObject("response");
            if (jsonResponse != null && jsonResponse.has("report")) {
                Object reportsObj = jsonResponse.get("report");
                if (reportsObj instanceof JSONObject) {
                    reports = new JSONArray();
                    reports.put(reportsObj);
                } else if (reportsObj instanceof JSONArray) {
                    reports = (JSONArray) reportsObj;
                }

                for (int i = 0; i < reports.length(); i++) {
                    JSONObject jsonReport = reports.getJSONObject(i);
                    SharedReport parsedReport = new SharedReport();
                    parsedReport.name = jsonReport.getString("reportName");
                    parsedReport.url = jsonReport.getString("reportUrl");
                    parsedReport.type = SharedReport.Type.fromValue(jsonReport.getString("reportContentType"));
                    // A missing "isComplete" flag means the report is complete, and a missing
                    // "reportId" becomes an empty string; the name, URL and content type are
                    // required.
                    parsedReport.isComplete = !jsonReport.has("isComplete") || jsonReport.getBoolean("isComplete");
                    parsedReport.reportId = jsonReport.has("reportId") ? jsonReport.getString("reportId") : "";
                    result.add(parsedReport);
                }
            }
        }
        return result;
    }

    /**
     * Returns result.downloadUrl, or throws a plain Exception when that node is absent; a missing
     * "result" node throws JSONException instead.
     */
    public static String parseLinkResponse(String linkResponse) throws Exception {
        JSONObject jsonRoot = new JSONObject(linkResponse);
        JSONObject result = jsonRoot.getJSONObject("result");
        if (result.has("downloadUrl")) {
            return result.getString("downloadUrl");
        } else {
            throw new Exception("Make PDF error");
        }
    }

    /**
     * The "total" and "averageRating" fields are required. The review list starts empty, so a
     * response with no "review" node yields an empty list, not null.
     */
    public static BusinessReviews parseReviews(String response) throws JSONException {
        BusinessReviews result = new BusinessReviews();

        JSONObject root = new JSONObject(response).getJSONObject("reviews");
        result.setTotalReviews(root.getInt("total"));
        result.setAverageRating(root.getDouble("averageRating"));

        result.setReviews(new ArrayList<Review>());

        if (root.has("review")) {
            Object reviews = root.get("review");

            JSONArray reviewsJSONArray;
            // A single review may come as a bare object, so it is wrapped into an array as in
            // parseDsResponse.
            if (reviews instanceof JSONObject) {
                reviewsJSONArray = new JSONArray();
                reviewsJSONArray.put(reviews);
            } else {
                reviewsJSONArray = (JSONArray) reviews;
            }

            for (int i = 0; i < reviewsJSONArray.length(); i++) {
                JSONObject reviewJSON = reviewsJSONArray.getJSONObject(i);
                Review review = new Review();
                review.setDate(reviewJSON.getString("date"));
                review.setRating(reviewJSON.getString("rating"));
                review.setText(reviewJSON.getString("text"));

                User user = new User();
                // Each review must carry a "user" object with all four fields, otherwise
                // JSONException aborts the whole parse.
                JSONObject userJSON = reviewJSON.getJSONObject("user");
                user.setEmail(userJSON.getString("email"));
                user.setId(userJSON.getString("id"));
                user.setLocationName(userJSON.getString("locationName"));
                user.setName(userJSON.getString("name"));

                review.setUser(user);
                result.getReviews().add(review);
            }
        }

        return result;
    }

    /**
     * Success is judged only by the presence of a "review" key in the response; its content is not
     * checked.
     */
    public static boolean isAddReviewSuccess(String response) throws JSONException {
        return new JSONObject(response).has("review");
    }

    /**
     * Reads the number after the "Error:" prefix. "Error:404" gives 404, while "Error:abc" and
     * "Error: 5" (the leading space makes parseInt fail) both give 0, as does any value without
     * the prefix. A result of 0 therefore also covers a malformed error.
     */
    public static int parseErrorCode(String jsonValue) {
        int errorCode = 0;
        if (jsonValue.startsWith("Error:")) {
            try {
                errorCode = Integer.parseInt(jsonValue.substring("Error:".length()));
            } catch (NumberFormatException e) {
                //not a valid error number
            }
        }

        return errorCode;
    }

    /**
     * Returns null instead of throwing whenever the JSON is malformed or lacks
     * result.authenticationUrl. The URL is read before the response object is created, so no
     * half-filled object is returned.
     */
    public static StartOAuthResponse parseAuthenticationUrl(String result) {
        StartOAuthResponse ret = null;
        try {
            JSONObject jsonObject = new JSONObject(result).getJSONObject("result");
            String authenticationUrl = jsonObject.getString("authenticationUrl");
            ret = new StartOAuthResponse();

            if (jsonObject.has("user")) {
                // The user info is parsed from the whole "result" object re-serialized to text,
                // not from the "user" node alone.
                UserLoginInfo user = UserLoginInfo.parseFromString(jsonObject.toString());
                ret.setUser(user);
            }

            ret.setAuthenticationUrl(authenticationUrl);
        } catch (JSONException e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Any parse failure gives an empty string, so callers cannot tell a failure apart from an
     * empty value.
     */
    public static String parseVerifyOAuth(String result) {
        String value = "";
        try {
            JSONObject jsonResult = new JSONObject(result).getJSONObject("result");
            value = jsonResult.getString("value");
        } catch (JSONException e) {
            value = "";
        }
        return value;
    }


    /**
     * Uses Gson and throws JsonParseException when the root is not an object, when "result" is
     * missing, or when it has neither "id" nor "value"; "id" wins when both exist.
     */
    public static List<String> parseAffectedPrimaryKeys(String result) throws JsonParseException {
        JsonElement resultElement = new JsonParser().parse(result);
        if (!resultElement.isJsonObject()) {
            throw new JsonParseException("Failed parsing response: " + result);
        }

        JsonObject jsonRoot = resultElement.getAsJsonObject();
        JsonObject resultNode = jsonRoot.getAsJsonObject("result");
        if (resultNode == null) {
            throw new JsonParseException("Response does not contain \"result\" element: " + result);
        }

        JsonElement idElement;
        if (resultNode.has("id")) {
            idElement = resultNode.get("id");
        } else if (resultNode.has("value")) {
            idElement = resultNode.get("value");
        } else {
            throw new JsonParseException("Response does not contain \"id|value\" element: " + result);
        }

        List<String> ids;
        // An array yields one string per element. Otherwise the scalar is split on commas without
        // trimming, so "12,15" gives ["12","15"] and "12, 15" gives ["12"," 15"]. The list from
        // Arrays.asList has a fixed size and cannot be added to.
        if (idElement.isJsonArray()) {
            ids = new ArrayList<>();
            JsonArray idsArray = (JsonArray) idElement;
            for (int i = 0; i < idsArray.size(); i++) {
                String item = idsArray.get(i).getAsString();
                ids.add(item);
            }
        } else {
            ids = Arrays.asList(idElement.getAsString().split(","));
        }

        return ids;
    }

    public static CommunityQuestionsResult parseQuestionsResult(String result) {
        // Parsing is handed entirely to CommunityQuestionsResult.fromXml; no JSON handling happens
        // in this method.
        return CommunityQuestionsResult.fromXml(result);
    }

    /**
     * Requires response.result to equal "Success"; otherwise it throws an Exception whose message
     * is the whole raw response. On success the URL is read from response.report.reportUrl.
     */
    public static String parseUrlFromPdfSubmitResult(String result) throws Exception {
        JSONObject responseObject = new JSONObject(result).getJSONObject("response");
        String requestResult = responseObject.getString("result");
        if (!RESULT_VALUE_SUCCESS.equals(requestResult)) {
            throw new Exception(result);
        } else {
            String url = responseObject.getJSONObject("report").getString("reportUrl");
            return url;
        }
    }

    /**
     * Each id in the map must appear as a top-level object in the response; a missing id makes get
     * throw JSONException. The batched response is parsed only once, here.
     */
    public static DataSourcePackedRequestResult parsePackedRequestResult(Map<String, DataQueryBase> queryIdMap, String result) throws JSONException, JsonParseException {

        JSONObject responseJson = new JSONObject(result);
        DataSourcePackedRequestResult packedRequestResult = new DataSourcePackedRequestResult();

        for (String commandId : queryIdMap.keySet()) {
            JSONObject resultJson = (JSONObject) responseJson.get(commandId);
            DataQueryBase query = queryIdMap.get(commandId);

            // Each command's object is turned back into text so that the same parsers used for
            // single requests can handle it.
            String commandResult = resultJson.toString();

            // A command carrying an "error" node becomes an unprocessed item built by the
            // exception helper with status 200, and no operation result is stored for it.
            if (resultJson.has("error")) {
                NorranexApiException exception = NorranexApiExceptionHelper.fromResponse(commandResult, 200);
                packedRequestResult.addUnprocessedItem(commandId, exception);
                continue;
            }

            // The data source is looked up in the application's global config for every command,
            // even though only the select branch uses it.
            DataSource ds = NorranexApplication.getConfig().getDataSourceById(query.getDataSourceId());

            DataSourceOperationResult operationResult = null;

            if (query instanceof SelectDataQuery) {
                SelectDataQuery selectDataQuery = (SelectDataQuery) query;
                DataSourceSelectResult selectResult = parseDsResponse(ds, commandResult, selectDataQuery.getAggregates());
                // Select results get the query's parent item attached to each row, so nested
                // selects stay linked to the row they were made for.
                for (DatasourceItem item : selectResult.getItems()) {
                    item.setParentItem(selectDataQuery.getParentDataSourceItem());
                }
                operationResult = selectResult;

            } else if (query instanceof RemoveDataQuery) {
                operationResult = parseDsRemoveResult(commandResult);
            } else if (query instanceof UpdateDataQuery) {
                operationResult = parseDsUpdateResult(commandResult);
            } else if (query instanceof AddDataQuery) {
                operationResult = parseDsAddResult(commandResult);
            }

            // A query of any type other than the four handled above leaves this null, so nothing
            // is recorded for its command id.
            if (operationResult != null) {
                packedRequestResult.setResultFor(commandId, operationResult);
            }
        }
        return packedRequestResult;
    }

    public static ConfigVersion parseAppVersionResponse(String versionResponse) throws JsonParseException {
        // The "version" object is needed, while both fields inside it are optional.
        JsonObject versionRoot = new JsonParser().parse(versionResponse).getAsJsonObject();
        JsonObject versionObject = versionRoot.getAsJsonObject("version");

        // A missing "value" gives version -1, and a missing "forceUpdate" defaults to true, so an
        // incomplete response still demands an update.
        long version = -1;
        if (versionObject.has("value")) {
            version = versionObject.get("value").getAsLong();
        }

        boolean forceUpdate = true;
        if (versionObject.has("forceUpdate")) {
            forceUpdate = versionObject.get("forceUpdate").getAsBoolean();
        }

        return new ConfigVersion(version, forceUpdate);
    }

    public static Map<String, String> parseLocalizationStrings(String response) throws JSONException {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(response).getJSONObject("strings");
        // strings.value holds a JSON object encoded as a string, so it is parsed a second time; a
        // value that is not a string fails the cast with ClassCastException.
        String stringsString = (String) jsonObject.get("value");
        JSONObject localizableStringsJson = new JSONObject(stringsString);

        for (Iterator<String> it = localizableStringsJson.keys(); it.hasNext(); ) {
            String key = it.next();
            String string = localizableStringsJson.getString(key);
            // After JSON decoding, a value may still contain escape sequences such as a backslash
            // followed by n; unescapeJava turns that pair into a real newline before the value is
            // stored.
            String value = StringEscapeUtils.unescapeJava(string);
            map.put(key, value);
        }

        return map;
    }

    /**
     * Code 0 means success, and needUpdate is set only when present, otherwise it keeps its
     * default. Any other code is a failure whose message comes from "message", or from "info" when
     * that is missing; if both are absent, JSONException is thrown.
     */
    public static DataSourceCustomCommandResult parseCustomDatasourceCommandResult(String resultString) throws JSONException {
        JSONObject resultJson = new JSONObject(resultString);
        JSONObject json = resultJson.getJSONObject("result");

        DataSourceCustomCommandResult commandResult = new DataSourceCustomCommandResult();
        int errorCode = json.getInt("code");
        commandResult.setErrorCode(errorCode);
        if (errorCode == 0) {
            commandResult.setSuccess(true);
            if (json.has("needUpdate")) {
                commandResult.setNeedUpdate(json.getBoolean("needUpdate"));
            }
        } else {
            commandResult.setSuccess(false);
            commandResult.setErrorMessage(json.has("message") ? json.getString("message") : json.getString("info"));
        }

        return commandResult;
    }
}
