/*
 * Builds and sends the requests this app makes to its processor service, plus a few plain GET and
 * POST calls to outside URLs such as Google search. Most public methods fill a RequestParams with
 * a command name and its fields, then hand it to doNorranexRequest. That method adds the shared
 * platform, code-version, app-state and response flags, optionally encrypts the whole query into
 * one parameter, and runs a PostRequest on the shared OkHttpClient. Many calls have two modes
 * chosen by their handler argument: with a handler they start the request and return null at once,
 * without one they block and return the result. Data-source methods go through
 * doDataSourceNorranexRequest, which turns a failed synchronous call into an IOException, and then
 * parse the JSON with JsonResponseParser.
 */
package com.solrafen.norranex.network;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.ContentType;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.Category;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceCustomCommandResult;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.database.ServerRequestParam;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataQueryFormatter;
import com.solrafen.norranex.database.query.DataQueryWithWhere;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceOperationResult;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.network.amazon.AwsWrapper;
import com.solrafen.norranex.network.commands.CustomUserLoginCommand;
import com.solrafen.norranex.network.commands.DeleteSavedCardCommand;
import com.solrafen.norranex.network.commands.EditCardCommand;
import com.solrafen.norranex.network.commands.GetAmazonTokenCommand;
import com.solrafen.norranex.network.commands.GetAppConfigCommand;
import com.solrafen.norranex.network.commands.GetAppInfoCommand;
import com.solrafen.norranex.network.commands.GetTaxAndShippingCommand;
import com.solrafen.norranex.network.commands.GetUserCardsCommand;
import com.solrafen.norranex.network.commands.ILogoutCommand;
import com.solrafen.norranex.network.commands.MakePaymentCommand;
import com.solrafen.norranex.network.commands.SaveCardCommand;
import com.solrafen.norranex.network.commands.ServerCommand;
import com.solrafen.norranex.network.commands.UserLoginCommand;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.transferobjects.CommunityQuestion;
import com.solrafen.norranex.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.network.transferobjects.QRCode;
import com.solrafen.norranex.network.transferobjects.StartOAuthResponse;
import com.solrafen.norranex.network.transferobjects.User;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Encryptor;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.GoogleLocalSearch;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SDataUploadValue;
import com.solrafen.norranex.values.SDealValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SListItem;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * getSharedInstance hands out one lazily built instance, but the public constructor still allows
 * separate instances, each with its own client and read timeout.
 */
public class NewNorranexRequestor {

    /**
     * Sent as codeVersion on each processor request by doNorranexRequest and also set explicitly
     * by several data-source methods. It is a public mutable static, so a change anywhere alters
     * what all later requests report.
     */
    public static int CODE_VERSION = 40;
    static final String TAG = NewNorranexRequestor.class.getSimpleName();
    /**
     * Built once per instance and handed to each PostRequest and GetRequest this object starts, so
     * the read timeout is common to all of them.
     */
    private final OkHttpClient httpClient;

    /**
     * Derives its client from HttpClientFactory's client through newBuilder, which keeps that
     * client's settings and, as OkHttp does, shares its connection pool and dispatcher, replacing
     * only the read timeout.
     */
    public NewNorranexRequestor() {

        // 90000 ms is a 90-second read timeout: a response may pause that long between reads
        // before the call fails with an I/O error.
        OkHttpClient.Builder builder = HttpClientFactory.createHttpClient()
                .newBuilder()
                .readTimeout(90000L, TimeUnit.MILLISECONDS);

        httpClient = builder.build();
    }

    /**
     * Holds the lazily created shared instance; it stays null until the first getSharedInstance
     * call.
     */
    private static NewNorranexRequestor commonInstance = null;

    /**
     * Checks for an instance first without locking, then again inside a lock on the class. Only
     * the first callers pay for synchronization, and a caller that waited on the lock reuses the
     * instance built by the one before it.
     */
    public static NewNorranexRequestor getSharedInstance() {
        if (commonInstance == null) {
            synchronized (NewNorranexRequestor.class) {
                if (commonInstance == null) {
                    commonInstance = new NewNorranexRequestor();
                }
            }
        }
        return commonInstance;
    }

    /**
     * With no handler the login blocks and its SyncCallResult is returned. With a handler the call
     * starts asynchronously and null is returned; the handler is wrapped in a BaseAsyncHandler
     * that forwards both the raw response string and any exception.
     */
    public SyncCallResult doUserLogin(UserLoginCommand userLoginCommand, final AsyncHandler<String> handler) throws IOException {
        if (handler == null) {
            return executeCommand(userLoginCommand);
        } else {
            executeCommand(userLoginCommand, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        }
        return null;
    }

    /**
     * Same two modes as doUserLogin: a null handler means a blocking call whose SyncCallResult is
     * returned, otherwise null comes back and the outcome arrives through the handler.
     */
    public SyncCallResult doCustomUserLogin(CustomUserLoginCommand customUserLoginCommand, AsyncHandler<String> handler) throws IOException {
        if (handler == null) {
            return executeCommand(customUserLoginCommand);
        } else {
            executeCommand(customUserLoginCommand, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        }
        return null;
    }

    /**
     * Unlike the login methods, the caller's handler is passed straight to executeCommand without
     * a forwarding wrapper; the null-versus-handler rule for blocking and asynchronous calls is
     * the same.
     */
    public SyncCallResult doLogout(ILogoutCommand logoutCommand, AsyncHandler<String> handler) throws IOException {
        if (handler == null) {
            return executeCommand(logoutCommand);
        } else {
            executeCommand(logoutCommand, handler);
        }
        return null;
    }

    /**
     * Always asynchronous; the handler gets the processor's raw response.
     * NorranexApplication.getConfig() must return a config here, since its app DB id is read
     * directly.
     */
    public void resendEmailConfirmation(String userEmail, final AsyncHandler<String> handler) throws IOException {
        Log.d(TAG, "resendConfirmation");

        RequestParams paramsBuilder = new RequestParams()
                .command("resendConfirmation")
                .add("deviceId", Utils.getDeviceId())
                .add("format", "json")
                .add("email", userEmail)
                .add("appDbId", NorranexApplication.getConfig().getAppDbId());

        doNorranexRequest(paramsBuilder, handler);
    }

    /**
     * Blocking wrapper: the four payment and card methods from here on run their command
     * synchronously through executeCommand, using the command's own encryption and compression
     * flags, and return the SyncCallResult for the caller to inspect.
     */
    public SyncCallResult makePayment(MakePaymentCommand makePayentCommand) throws IOException {
        return executeCommand(makePayentCommand);
    }

    public SyncCallResult editCard(EditCardCommand editCardCommand) throws IOException {
        return executeCommand(editCardCommand);
    }

    public SyncCallResult getTaxAndShippingAmount(GetTaxAndShippingCommand taxAndShippingCommand) throws IOException {
        return executeCommand(taxAndShippingCommand);
    }

    public SyncCallResult saveCard(SaveCardCommand saveCardCommand) throws IOException {
        return executeCommand(saveCardCommand);
    }

    /**
     * Returns the blocking SyncCallResult when handler is null; otherwise it starts the request,
     * forwards the response string or exception to the handler and returns null.
     */
    public SyncCallResult getUserCards(GetUserCardsCommand getUserCardsCommand, final AsyncHandler<String> handler) throws IOException {
        if (handler == null) {
            return executeCommand(getUserCardsCommand);
        } else {
            executeCommand(getUserCardsCommand, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
            return null;
        }

    }

    /**
     * Same two modes as getUserCards: blocking result without a handler, null plus handler
     * callbacks with one.
     */
    public SyncCallResult deleteSavedCard(DeleteSavedCardCommand deleteSavedCardCommand, final AsyncHandler<String> handler) throws IOException {
        if (handler == null) {
            return executeCommand(deleteSavedCardCommand);
        } else {
            executeCommand(deleteSavedCardCommand, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
            return null;
        }
    }

    /**
     * Blocking call for the app config; the command decides whether the request is encrypted or
     * compressed.
     */
    public SyncCallResult getAppConfigExt(GetAppConfigCommand getAppConfigCommand) throws IOException
    {
        return executeCommand(getAppConfigCommand);
    }

    /**
     * Builds a getAppVersion request with the device type, runs it synchronously through the
     * default encrypted, uncompressed path and parses the JSON into a ConfigVersion. Null is
     * returned both when the call reports an error and when the body fails to parse; I/O failures
     * still throw.
     */
    public ConfigVersion getAppVersion(long appDbId, int appState) throws IOException {

        Log.d(TAG, "getAppVersion");

        RequestParams paramsBuilder = new RequestParams()
                .command("getAppVersion")
                .add("appDbId", appDbId)
                .add("appState", appState)
                .add("format", "json");

        // The device type is sent as its decimal string form.
        paramsBuilder.add("deviceType", Integer.toString(Utils.getDeviceType()));

        final SyncCallResult doNorranexRequest = doNorranexRequest(paramsBuilder, null);
        // Parsing is attempted only for a successful call; an error result skips straight to the
        // null return.
        if (doNorranexRequest.hasError() == false) {
            String responsePackageVersionFormat = SyncCallResult.getStringResult(doNorranexRequest);
            try {
                return JsonResponseParser.parseAppVersionResponse(responsePackageVersionFormat);
            } catch (JsonParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Turns the blocking command result into a plain string. If the call failed and carried a
     * NetworkException, that exception is thrown; otherwise validResponse is returned, which
     * doNorranexRequest fills only when the call had no error.
     */
    public String getAppInfo(GetAppInfoCommand command) throws IOException, NetworkException {
        final SyncCallResult appInfoCall = executeCommand(command);
        final NetworkException initialException = appInfoCall.exception;
        if (appInfoCall.hasError() && initialException != null) {
            throw initialException;
        }
        return appInfoCall.validResponse;
    }

    /**
     * Builds a listOperation request for one data-source page, with user, device, paging, user
     * info, owner, where clause, request params and sort order. With a handler the reply is parsed
     * on callback and null is returned. Without one the call blocks: a failed call surfaces as
     * IOException from doDataSourceNorranexRequest, and a JSON error is rethrown as IOException.
     * In both modes each returned item gets the query's parent item attached.
     */
    public DataSourceSelectResult dataSourceSelect(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> handler) throws IOException, IllegalArgumentException {
        Log.d(TAG, "dataSourceSelect");

        final NorranexApplication norranexApp = NorranexApplication.getInstance();
        final Config config = NorranexApplication.getConfig();

        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("listOperation");

        // Any aggregate function type other than NONE switches the operation to "aggregate", and
        // the function's toString form is what the server receives as "function".
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            paramsBuilder.add("operation", "select");
        } else {
            // aggregate
            paramsBuilder.add("operation", "aggregate");
            paramsBuilder.add("function", query.getAggregateFunction().toString());
        }
        paramsBuilder.add("userId", norranexApp.getUserInfo().getId());
        paramsBuilder.add("appDbId", config.getAppDbId());
        paramsBuilder.add("deviceId", Utils.getDeviceId());
        paramsBuilder.add("datasourceId", query.getDataSourceId());
        paramsBuilder.add("format", "json");
        paramsBuilder.add("codeVersion", CODE_VERSION);

        paramsBuilder.add("start", query.getStart());
        paramsBuilder.add("pageSize", query.getPageSize());

        // The user-info JSON travels as its own parameter; see getUserInfo for its shape.
        paramsBuilder.add("info", getUserInfo());
        addOwnerId(paramsBuilder);

        final DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();

        // A where clause that cannot be formatted aborts the call with IllegalArgumentException
        // before any network work starts.
        try {
            addWhereParam(paramsBuilder, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        // Extra server parameters are packed into one JSON object, name to value. A duplicate name
        // keeps the last value because JSONObject.put replaces earlier entries, and a JSON failure
        // here is logged while the request goes on without them.
        try {
            if (query.getRequestParams() != null && !query.getRequestParams().isEmpty()) {
                final JSONObject requestParamsJson = new JSONObject();

                for (ServerRequestParam param : query.getRequestParams()) {
                    requestParamsJson.put(param.getName(), param.getValue());
                }

                paramsBuilder.add("requestParams", requestParamsJson.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Sort options are wrapped as {"orderBy": ...} using DataQueryFormatter; an empty or null
        // list sends no orderBy parameter at all.
        final List<SortOption> sortOptions = query.getSortOptions();
        if (sortOptions != null && !sortOptions.isEmpty()) {
            try {
                final JSONObject orderByClauseJson = new JSONObject();
                orderByClauseJson.put("orderBy", DataQueryFormatter.formatSortClause(query));
                paramsBuilder.add("orderBy", orderByClauseJson.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Asynchronous mode: the data source is looked up only when the reply arrives, so it
        // reflects the config at that time.
        if (handler != null) {
            doDataSourceNorranexRequest(
                    paramsBuilder,
                    new BaseAsyncHandler<String>() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                final DataSource dataSource = config.getDataSourceById(query.getDataSourceId());

                                DataSourceSelectResult dataSourceSelectResult = JsonResponseParser.parseDsResponse(dataSource, result, query.getAggregates());
                                for (DatasourceItem datasourceItem : dataSourceSelectResult.getItems()) {
                                    datasourceItem.setParentItem(parentDataSourceItem);
                                }

                                // The handler gets the result only when the parser marks it
                                // successful; otherwise it gets a generic "Unknown error"
                                // exception, and any parse exception also goes to onError.
                                if (dataSourceSelectResult.isSuccess()) {
                                    handler.onSuccess(dataSourceSelectResult);
                                } else {
                                    handler.onError(new Exception("Unknown error"));
                                }
                            } catch (Exception e) {
                                handler.onError(e);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
                            handler.onError(e);
                        }
                    });
            return null;
        }

        // Synchronous mode blocks the calling thread, and unlike the asynchronous path it returns
        // the parsed result whatever its success flag.
        final String resultString = doDataSourceNorranexRequest(paramsBuilder, null);
        final DataSource dataSource = config.getDataSourceById(query.getDataSourceId());

        DataSourceSelectResult dataSourceSelectResult;

        try {
            dataSourceSelectResult = JsonResponseParser.parseDsResponse(dataSource, resultString, query.getAggregates());
        } catch (JSONException e) {
            throw new IOException(e);
        }

        for (DatasourceItem datasourceItem : dataSourceSelectResult.getItems()) {
            datasourceItem.setParentItem(parentDataSourceItem);
        }

        return dataSourceSelectResult;
    }

    /**
     * Adds ownerId only when the logged-in user has a non-empty company id; a null or "" id leaves
     * the parameter out entirely.
     */
    private void addOwnerId(RequestParams paramsBuilder) {
        final String ownerId = NorranexApplication.getInstance().getUserInfo().getCompanyId();
        if (StringUtils.isNotEmpty(ownerId)) {
            paramsBuilder.add("ownerId", ownerId);
        }
    }

    /**
     * Builds {"infoParams":[...]} where each entry is a one-key object such as {"user.userName":
     * name}. It covers user name, email, member id and user type, the device's OS release, model
     * and language, and three location entries when a location is known. If a JSON error occurs
     * midway it is logged and the object comes back without infoParams, since that key is put
     * last.
     */
    private JSONObject getUserInfo() {
        JSONObject result = new JSONObject();
        JSONArray info = new JSONArray();
        try {
            final UserLoginInfo userLoginInfo = NorranexApplication.getInstance().getUserInfo();

            final JSONObject userName = new JSONObject();
            userName.put("user.userName", userLoginInfo.getName());
            info.put(userName);

            final JSONObject userEmail = new JSONObject();
            userEmail.put("user.emailAddress", userLoginInfo.getEmail());
            info.put(userEmail);

            final JSONObject memberId = new JSONObject();
            memberId.put("user.memberId", userLoginInfo.getMemberId());
            info.put(memberId);

            final JSONObject userType = new JSONObject();
            userType.put("user.userType", userLoginInfo.getUserType());
            info.put(userType);

            // With latitude 52.5 and longitude 13.4 this adds "user.location" as "52.5,13.4" plus
            // the two separate numeric values; with no location none of the three keys appear.
            Location currentLoc = NorranexApplication.getInstance().getLocation();
            if (currentLoc != null) {
                final JSONObject location = new JSONObject();
                location.put("user.location", currentLoc.getLatitude() + "," + currentLoc.getLongitude());
                info.put(location);
                final JSONObject longitude = new JSONObject();
                longitude.put("user.location.longitude", currentLoc.getLongitude());
                info.put(longitude);
                final JSONObject latitude = new JSONObject();
                latitude.put("user.location.latitude", currentLoc.getLatitude());
                info.put(latitude);
            }

            final JSONObject platformVersion = new JSONObject();
            platformVersion.put("device.version", Build.VERSION.RELEASE);
            info.put(platformVersion);

            final JSONObject deviceModel = new JSONObject();
            deviceModel.put("device.model", Build.MODEL);
            info.put(deviceModel);

            final JSONObject deviceLanguage = new JSONObject();
            deviceLanguage.put("device.language", Locale.getDefault().getLanguage());
            info.put(deviceLanguage);

            result.put("infoParams", info);
        } catch (JSONException e) {
            Log.e(TAG, "on comiple user info", e);
        }
        return result;
    }

    /**
     * Public blocking entry for any ServerCommand; it returns the SyncCallResult from the
     * synchronous path.
     */
    public SyncCallResult executeCommand(ServerCommand command) throws IOException
    {
        return executeCommand(command, null);
    }

    /**
     * Copies the command's parameters into a new RequestParams and sends them with the command's
     * encryption and compression flags. With a handler the result is null and the outcome goes to
     * the handler instead.
     */
    private SyncCallResult executeCommand(ServerCommand command, AsyncHandler<String> handler) throws IOException
    {
        final SyncCallResult result;
        RequestParams paramsBuilder = new RequestParams();

        paramsBuilder.getParams().putAll(command.getParams());

        if (handler != null)
        {
            doNorranexRequest(paramsBuilder, handler, command.isEncrypted(), command.isCompressed());
            result = null;
        }
        else
        {
            result = doNorranexRequest(paramsBuilder, null, command.isEncrypted(), command.isCompressed());
        }
        return result;
    }

    /**
     * Default processor call: encrypted and uncompressed.
     */
    SyncCallResult doNorranexRequest(RequestParams paramsBuilder, AsyncHandler<String> handler) throws IOException {
        return doNorranexRequest(paramsBuilder, handler, true, false);
    }

    /**
     * Always asynchronous; Category.getCategoriesFromXml turns the XML reply into categories, and
     * a parse failure goes to the handler's onError.
     */
    public void getNearbyCategories(String controlId, Integer appDbId, final AsyncHandler<List<Category>> handler) throws IOException {
        Log.d(TAG, "getNearbyCategories");

        RequestParams paramsBuilder = new RequestParams().command("getNearbyCategories")
                .add("controlId", controlId)
                .add("appDbId", appDbId);

        AsyncHandler<String> innerHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Category> categories = Category.getCategoriesFromXml(result);
                    handler.onSuccess(categories);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        doNorranexRequest(paramsBuilder, innerHandler);
    }

    /**
     * Builds a nearby-search URL from the device location and the query. Any failure there,
     * including a missing location making getLatitude throw, leaves the raw query text as the URL;
     * the request then runs as an asynchronous GET.
     */
    public void getBusinessesListFromGoogle(String query, final AsyncHandler<List<Business>> handler) {
        final Location location = NorranexApplication.getInstance().getLocation();
        String url;
        try {
            url = GoogleLocalSearch.getNearByUrl(location.getLatitude(), location
                    .getLongitude(), query);
        } catch (Exception e) {
            url = query;
        }

        doGoogleSearch(handler, url, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String searchResult) throws UnsupportedEncodingException {
                return GoogleLocalSearch.getBusinessesList(searchResult);
            }
        });
    }

    /**
     * The query is URL-encoded as UTF-8 before it joins the web-search URL, so "coffee shop"
     * becomes "coffee+shop". If building the URL fails, the empty URL is still passed on.
     */
    public void getSiteFromGoogle(String query, final AsyncHandler<List<Business>> handler) {
        String url = "";
        try {
            url = GoogleLocalSearch.getWebSearchUrl(URLEncoder.encode(query, Charsets.UTF_8.name()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        doGoogleSearch(handler, url, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String searchResult) {
                return GoogleLocalSearch.getResultsByGoogleSearch(searchResult);
            }
        });
    }

    /**
     * Shared GET helper for the Google methods: the given parser turns the response string into
     * businesses, and the list or the parse exception goes to the handler. An exception thrown
     * while starting the request is only logged, so the handler hears nothing in that case.
     */
    private void doGoogleSearch(final AsyncHandler<List<Business>> handler, String url, final GoogleLocalSearch.SearchResultParser resultParser) {
        AsyncHandler<String> innerHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Business> businesses = resultParser.parse(result);
                    handler.onSuccess(businesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        try {
            doGetRequest(url, null, innerHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Requests businesses for a control with start 0 and pageSize Integer.MAX_VALUE, asking for
     * all results in one page. Latitude and longitude are sent only when a location is known, and
     * Business.getBusinessesFromXml parses the XML reply.
     */
    public void getNearbyList(String controlId,
                              final AsyncHandler<List<Business>> handler) throws IOException {
        Location location = NorranexApplication.getInstance().getLocation();

        RequestParams paramsBuilder = new RequestParams().command("getBusinesses")
                .add("controlId", controlId)
                .add("appId", NorranexApplication.getConfig().getAppId())
                .add("start", 0).add("pageSize", Integer.MAX_VALUE);
        if (location != null) {
            paramsBuilder.add("latitude", location.getLatitude())
                    .add("longitude", location.getLongitude());
        }

        AsyncHandler<String> innerHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Business> businesses = Business.getBusinessesFromXml(
                            result).getBisnesses();
                    handler.onSuccess(businesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        doNorranexRequest(paramsBuilder, innerHandler);

    }

    /**
     * Fetches place details for the business's Google reference with an asynchronous GET. The
     * business and the reply go to GoogleLocalSearch.addInfoToBusiness, and its return value is
     * what the handler receives.
     */
    public void getBusinessDetailsFromGoogle(final Business business, final AsyncHandler<Business> handler) {
        String url = GoogleLocalSearch.getPlaceDetailsUrl(business.getGoogleReference());
        AsyncHandler<String> innerHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    handler.onSuccess(GoogleLocalSearch.addInfoToBusiness(business, result));
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        try {
            doGetRequest(url, null, innerHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Asynchronous; the inner handler is built around the caller's handler, so onError is left to
     * BaseAsyncHandler. onSuccess forwards the raw reply and reroutes any exception thrown by the
     * caller's onSuccess to its onError.
     */
    public void getForgotPassword(String email, final AsyncHandler<String> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams()
                .command("forgotPassword")
                .add("email", email)
                .add("appId", NorranexApplication.getConfig().getAppId());
        AsyncHandler<String> innerHandler = new BaseAsyncHandler<String>(handler) {

            @Override
            public void onSuccess(String result) {
                try {
                    handler.onSuccess(result);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }
        };
        doNorranexRequest(paramsBuilder, innerHandler);
    }

    /**
     * Registers a user with email, password, app id, device id and a position. Each optional field
     * is sent only when non-null, so an empty string is still sent while null leaves the parameter
     * out. With a handler the call runs asynchronously and returns null; otherwise it blocks and
     * returns the SyncCallResult.
     */
    public SyncCallResult signupUser(String email, String pass, String displayName, String companyId,
                                     String companyName, String companySize, String phoneNumber,
                                     String jobTitle, String memberId, String customFields, String appId,
                                     final AsyncHandler<String> handler) throws IOException {
        // Without a known location the fixed strings "-91" and "-181" are sent; both lie outside
        // the valid ranges of ±90 and ±180. With a location such as 48.85 and 2.35,
        // Double.toString makes them "48.85" and "2.35".
        String lat = "-91";
        String lon = "-181";
        final Location location = NorranexApplication.getInstance().getLocation();
        if (location != null) {
            lat = Double.toString(location.getLatitude());
            lon = Double.toString(location.getLongitude());
        }
        final String deviceId = Utils.getDeviceId();
        final RequestParams paramsBuilder = new RequestParams()
                .command("addUser").add("format", "json").add("email", email).add("password", pass)
                .add("latitude", lat).add("longitude", lon).add("appId", appId).add("deviceId", deviceId);

        if (companyId != null) {
            paramsBuilder.add("companyId", companyId);
        }
        if (companyName != null) {
            paramsBuilder.add("company", companyName);
        }
        if (displayName != null) {
            paramsBuilder.add("name", displayName);
        }
        if (companySize != null) {
            paramsBuilder.add("companySize", companySize);
        }
        if (phoneNumber != null) {
            paramsBuilder.add("phoneNumber", phoneNumber);
        }
        if (jobTitle != null) {
            paramsBuilder.add("jobTitle", jobTitle);
        }
        if (memberId != null) {
            paramsBuilder.add("memberId", memberId);
        }
        if (customFields != null) {
            paramsBuilder.add("custom", customFields);
        }

        return handler != null ? doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        }) : doNorranexRequest(paramsBuilder, null);
    }

    /**
     * Blocking. When the current user is the EMPTY_USER object, compared by identity, no request
     * is made and "" is returned; otherwise the string result of the removeUser call comes back.
     */
    public String removeUser() throws IOException {
        UserLoginInfo currentUserInfo = NorranexApplication.getInstance().getUserInfo();
        if (currentUserInfo == UserLoginInfo.EMPTY_USER) {
            return "";
        }
        RequestParams paramsBuilder = new RequestParams().command("removeUser")
                .add("userId", currentUserInfo.getId())
                .add("format", "json");

        final SyncCallResult syncCallResult = doNorranexRequest(paramsBuilder, null);
        return SyncCallResult.getStringResult(syncCallResult);
    }

    /**
     * Asynchronous profile update that sends the new email, name and password together with the
     * old password; the handler gets the raw reply.
     */
    public void getUpdateUser(Integer userId, String email, String name, String newPass,
                              String currentPass, final AsyncHandler<String> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams().command("updateUser")
                .add("userId", userId).add("newEmail", email).add("newName", name)
                .add("newPassword", newPass).add("oldPassword", currentPass)
                .add("format", "json");
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * The XML parser reports the total count through a one-element int array used as an out
     * parameter. The handler then receives the page's items paired with that total, for example 20
     * items and a total of 135.
     */
    public void getListItems(String listId, int start, final AsyncHandler<Pair<List<SListItem>, Integer>> handler)
            throws IOException {
        RequestParams params = new RequestParams().command("getListData")
                .add("listId", listId)
                .add("appDbId", NorranexApplication.getConfig().getAppDbId())
                .add("start", start);

        doNorranexRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                final int[] total = new int[1];
                List<SListItem> list = SListItem.getListItemsFromXML(result, total);
                handler.onSuccess(new Pair<List<SListItem>, Integer>(list, total[0]));
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });

    }

    /**
     * Fetches deals from start 0 in JSON. loggedUserId is added only when a user is signed in,
     * tested by identity against EMPTY_USER.
     */
    public void getNotifications(final AsyncHandler<List<SDealValue>> handler) throws IOException {
        final Config config = NorranexApplication.getConfig();
        RequestParams params = new RequestParams().command("getDeals").add("appId", config.getAppId())
                .add("start", 0).add("format", "json").add("deviceId", Utils.getDeviceId());

        final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        if (userInfo != UserLoginInfo.EMPTY_USER) {
            params.add("loggedUserId", userInfo.getId());
        }

        doNorranexRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                List<SDealValue> list;
                list = SDealValue.getDealsFromJson(result);
                handler.onSuccess(list);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Asynchronous page of community questions starting at the given offset, parsed by
     * JsonResponseParser.parseQuestionsResult.
     */
    public void getQuestions(int start, final AsyncHandler<CommunityQuestionsResult> handler) throws IOException {
        RequestParams params = new RequestParams().command("getQuestions")
                .add("appId", NorranexApplication.getConfig().getAppId())
                .add("start", start);

        doNorranexRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                CommunityQuestionsResult communityQuestionsResult
                        = JsonResponseParser.parseQuestionsResult(result);
                handler.onSuccess(communityQuestionsResult);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * After the server stores the question, the reply's id is read and a CommunityQuestion is
     * built locally from the sent text, the current user's name and the current time. The handler
     * gets the question without a second request.
     */
    public void addQuestion(final String text, final AsyncHandler<CommunityQuestion> handler) throws IOException {

        final RequestParams params = new RequestParams().command("addQuestion")
                .add("userId", NorranexApplication.getInstance().getUserInfo().getId())
                .add("appId", NorranexApplication.getConfig().getAppId()).add("text", text);

        doNorranexRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                // The id is taken by deleting the wrapper tags, so
                // "<question><id>42</id></question>" leaves "42". Any other reply shape leaves
                // extra text, and parseInt then throws NumberFormatException inside onSuccess.
                String id = result.replace(
                        "<question><id>", "").replace(
                        "</id></question>", "");
                User user = new User();
                user.setName(NorranexApplication.getInstance().getUserInfo().getName());
                CommunityQuestion question = new CommunityQuestion();
                question.setId(Integer.parseInt(id));
                question.setText(text);
                // The date is the device's local "datetime" format at the moment the reply
                // arrives, not a time from the server.
                question.setDate(DateTimeUtils.formatDateToLocalString(new Date(), "datetime"));
                question.setUser(user);
                handler.onSuccess(question);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);

            }
        });
    }

    /**
     * Blocking call keyed with "cmd" directly. The store type is always "physical", and the store
     * is identified by name plus coordinates; a null result gives "".
     */
    public String getReviews(String name, double latitude, double longitude, int start) throws IOException {
        RequestParams params = new RequestParams()
                .add("cmd", "getReviews")
                .add("storeName", name)
                .add("storeType", "physical")
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("start", start)
                .add("format", "json");
        final SyncCallResult result = doNorranexRequest(params, null);
        return result == null ? "" : result.validResponse;
    }

    /**
     * Blocking; posts a rating and text for a physical store, identified by name and coordinates,
     * and returns the reply string.
     */
    public String addReview(Integer id, float rating, String text, String storeName, double latitude
            , double longitude) throws IOException {
        RequestParams params = new RequestParams()
                .add("cmd", "addReview")
                .add("storeType", "physical")
                .add("userId", id)
                .add("rating", rating)
                .add("text", text)
                .add("storeName", storeName)
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("format", "json");
        return SyncCallResult.getStringResult(doNorranexRequest(params, null));
    }

    /**
     * Asynchronous; CommunityResponse.getResponsesFromXml parses the XML reply into response
     * objects.
     */
    public void getResponses(int questionId, final AsyncHandler<List<CommunityResponse>> handler)
            throws IOException {
        RequestParams params = new RequestParams().command("getResponses")
                .add("questionId", questionId);

        doNorranexRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                List<CommunityResponse> responses = CommunityResponse.getResponsesFromXml(result);
                handler.onSuccess(responses);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });

    }

    /**
     * Mirrors addQuestion: the id is cut out of the reply, so "<response><id>7</id></response>"
     * leaves "7", and it is kept as a string with no number parsing. The response object is built
     * from the sent text, the user name and the local time.
     */
    public void addResponse(final int questionId, final String text,
                            final AsyncHandler<CommunityResponse> handler) throws IOException {
        RequestParams params = new RequestParams().command("addResponse")
                .add("userId", NorranexApplication.getInstance().getUserInfo().getId())
                .add("questionId", questionId).add("text", text);

        doNorranexRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                String id = result.replace("<response><id>", "").replace("</id></response>", "");
                CommunityResponse response = new CommunityResponse();
                User user = new User();
                user.setName(NorranexApplication.getInstance().getUserInfo().getName());
                response.setId(id);
                response.setText(text);
                response.setDate(DateTimeUtils.formatDateToLocalString(new Date(),
                        "datetime"));
                response.setUser(user);
                handler.onSuccess(response);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Blocking form submission. The report choice is sent as its enum ordinal, so reordering the
     * UserChosenReportType constants changes what the server receives. The subscription flag is
     * added, a failed call carrying a NetworkException throws it, and otherwise validResponse is
     * returned.
     */
    public String submitForm(String form, String formId, FormSubmitTaskRecord.UserChosenReportType userReportChoice) throws IOException, JSONException, NetworkException {
        Config config = NorranexApplication.getConfig();

        RequestParams paramsBuilder = new RequestParams().command(
                "submitForm")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("formId", formId)
                .add("userReportType", userReportChoice.ordinal())
                .add("userId", NorranexApplication.getInstance().getUserInfo().getID())
                .add("codeVersion", CODE_VERSION)
                .add("data", form);
        checkAndAddSubscriptionFlag(paramsBuilder);

        final SyncCallResult syncCallResult = doNorranexRequest(paramsBuilder, null);
        final NetworkException initialException = syncCallResult.exception;
        if (syncCallResult.hasError() && initialException != null) {
            throw initialException;
        }

        return syncCallResult.validResponse;
    }

    /**
     * Reads the purchase state each time it is called, so isSubscriber reflects the state at send
     * time.
     */
    private void checkAndAddSubscriptionFlag(final RequestParams paramsBuilder) {
        paramsBuilder.add("isSubscriber", PurchaseHelper.isSubscriptionPurchased());
    }

    /**
     * Sends a PDF form. Each image field whose value is a local path becomes a file part named
     * AttachedFile0, AttachedFile1 and so on, and the field's value is replaced by that part name
     * so the two can be matched. Remote http values stay as they are and empty image fields are
     * dropped. The fields and the optional current item's raw values go out as
     * {"data":[...],"currentItem":...}.
     */
    public SyncCallResult submitPdfForm(String dataSourceId, String file, JsonArray fields,
                                        DatasourceItem currentItem, final AsyncHandler<String> handler) throws IOException {

        Config config = NorranexApplication.getConfig();

        RequestParams paramsBuilder = new RequestParams().command(
                "pdfFormSubmit")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("userReportType", 0)
                .add("userId", NorranexApplication.getInstance().getUserInfo()
                        .getId())
                .add("file", file);
        checkAndAddSubscriptionFlag(paramsBuilder);

        if (StringUtils.isNotBlank(dataSourceId)) {
            paramsBuilder.add("formId", dataSourceId);
        }
        final String ATTACHED_FILE_FORMAT = "AttachedFile";
        int attachedFilesCounter = 0;
        JsonArray resultFieldsArray = new JsonArray();
        for (JsonElement val : fields) {
            final JsonObject jsonObject = val.getAsJsonObject();
            if (jsonObject.has("type")
                    && jsonObject.get("type").getAsString().equals("image")) {
                String param = val.getAsJsonObject().get("value").getAsString();
                // the case of somebody left an image control just empty
                if(StringUtils.isEmpty(param)) {
                    // The continue also skips the add at the end of the loop, so an empty image
                    // field is left out of the submitted data rather than sent blank.
                    continue;
                }
                if (!param.startsWith("http")) { // just to make sure to not to upload remote files

                    if (param.startsWith("file:")) {
                        param = Uri.parse(param).getPath();
                    }
                    File file1 = new File(param);
                    paramsBuilder.add(ATTACHED_FILE_FORMAT + String.valueOf(attachedFilesCounter), file1);
                    // The JsonObject from the caller's array is changed in place, so the caller's
                    // fields also show the attachment name after this call.
                    val.getAsJsonObject().remove("value");
                    val.getAsJsonObject().addProperty("value", ATTACHED_FILE_FORMAT + String.valueOf(attachedFilesCounter));
                    attachedFilesCounter++;
                }
            }
            resultFieldsArray.add(val);
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("data", resultFieldsArray);
        if(currentItem != null) {
            jsonObject.add("currentItem", new Gson().toJsonTree(currentItem.getRawValues()));
        }
        paramsBuilder.add("data", jsonObject);

        return doNorranexRequest(paramsBuilder, handler);
    }

    /**
     * For each image, audio or video field in the value map that holds a local path, the file is
     * uploaded through uploadFile and the map entry is replaced with the returned URL, changing
     * the passed map in place. Entries for unknown fields, empty paths, paths that are not regular
     * files and http values stay unchanged. An unknown data source id only logs a warning.
     */
    private void uploadImages(int dataSourceId, Map<String, String> dsValues) throws IOException {
        final DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        if (dataSource != null) {
            for (Map.Entry<String, String> entry: dsValues.entrySet()) {
                final String fieldId = entry.getKey();
                Log.d("Image upload", fieldId);
                DataField field = dataSource.getFieldById(fieldId);
                if (field == null) {
                    Log.e("Warning", "Unexpected datasource field Datasource=" + dataSource.getId() + " Field=" + fieldId);
                    continue;
                }
                String fieldType = field.getFieldType();
                // The outer switch reacts only to the three media types; other field types keep
                // their value.
                switch (fieldType) {
                    case "image":
                    case "audio":
                    case "video":
                        String path = entry.getValue();
                        if(StringUtils.isEmpty(path)) {
                            Log.d(TAG, "Uploading image path is empty");
                            continue;
                        }
                        if (!path.startsWith("http")) { // just to make sure to not to upload remote files
                            if (path.startsWith("file:")) {
                                path = Uri.parse(path).getPath();
                            }
                            File file1 = new File(path);
                            if(!file1.isFile()) {
                                Log.e(TAG, "Incorrect file path");
                                continue;
                            }
                            // The field type becomes a ContentType for uploadFile. The UNKNOWN
                            // default is always replaced, since only the three listed types reach
                            // this point.
                            ContentType ct = ContentType.UNKNOWN;
                            switch (fieldType) {
                                case "image":
                                    ct = ContentType.IMAGE;
                                    break;
                                case "audio":
                                    ct = ContentType.AUDIO;
                                    break;
                                case "video":
                                    ct = ContentType.VIDEO;
                                    break;
                            }
                            // The control id "offline" and no progress listener are passed; files
                            // are uploaded one entry at a time in map order.
                            String newValue = uploadFile(path, "offline", ct, null);
                            entry.setValue(newValue);
                        }
                        break;
                }
            }
        } else {
            Log.e("Warning", "Unexpected datasource Datasource=" + dataSourceId);
        }
    }

    /**
     *
     * Perform DataQuery.
     *
     * Query could be AddDataQuery, RemoveDataQuery or UpdateDataQuery
     *
     * @param query
     * @return DataSourceOperationResult
     * @throws IOException
     */
    public DataSourceOperationResult performQuery(DataQueryBase query) throws IOException {
        DataSourceOperationResult result;

        // Media for add and update queries is uploaded before the data call, so the server
        // receives storage URLs instead of device paths. A remove query needs no upload and runs
        // synchronously with no handler.
        if (query instanceof AddDataQuery) {
            uploadImages(query.getDataSourceId(), ((AddDataQuery) query).getValues());
            result = dataSourceAdd((AddDataQuery) query);
        } else if (query instanceof RemoveDataQuery) {
            result = dataSourceRemove((RemoveDataQuery) query, null);
        } else if (query instanceof UpdateDataQuery) {
            uploadImages(query.getDataSourceId(), ((UpdateDataQuery) query).getNewValues());
            result = dataSourceUpdate((UpdateDataQuery) query);
        } else {
            throw new IllegalArgumentException("Invalid type of query");
        }

        return result;
    }

    /**
     * Sends the new values as a JSON setClause with an optional where clause. Success is reported
     * only when the server lists at least one affected primary key, so an update that matches
     * nothing counts as failed. JSON errors are logged and give an unsuccessful result, while a
     * failed call throws IOException from doDataSourceNorranexRequest.
     */
    public DataSourceUpdateResult dataSourceUpdate(UpdateDataQuery query) throws IOException {
        final DataSourceUpdateResult result = new DataSourceUpdateResult();
        final Config config = NorranexApplication.getConfig();

        final JSONObject setClause = new JSONObject(query.getNewValues());

        try {
            RequestParams paramsBuilder = new RequestParams().command("listOperation")
                    .add("operation", "update")
                    .add("userId", NorranexApplication.getInstance().getUserInfo().getId())
                    .add("appDbId", config.getAppDbId())
                    .add("setClause", setClause.toString())
                    .add("datasourceId", query.getDataSourceId())
                    .add("deviceId", Utils.getDeviceId())
                    .add("info", getUserInfo()).add("format", "json")
                    .add("codeVersion", CODE_VERSION);

            if (!query.getWhereItems().isEmpty()) {
                addWhereParam(paramsBuilder, query);
            }
            addOwnerId(paramsBuilder);

            final String response = doDataSourceNorranexRequest(paramsBuilder, null);
            final List<String> ids = JsonResponseParser.parseAffectedPrimaryKeys(response);

            result.setSuccess(!ids.isEmpty());
            result.setAffectedPrimaryKeys(ids);
        } catch (JsonParseException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Runs a named custom operation on a data source, sending two JSON objects built from the maps
     * as setClause and inputClause. Unlike the listOperation methods it calls doNorranexRequest
     * directly rather than doDataSourceNorranexRequest. The string result is parsed, and a JSON
     * error yields an unsuccessful result.
     */
    public DataSourceCustomCommandResult executeCustomListOperation(String operationName,
                                                                    int dataSourceId, HashMap<String, String> setItemMap, Map<String, String> settableMap)
            throws IOException {
        final Config config = NorranexApplication.getConfig();
        int appDbId = config.getAppDbId();

        int userId = NorranexApplication.getInstance().getUserInfo().getId();
        String deviceId = Utils.getDeviceId();

        // convert to JSONObject
        JSONObject setClause = new JSONObject(setItemMap);
        JSONObject inputClause = new JSONObject(settableMap);

        // The request is keyed with "cmd" directly, and the custom operation's name goes in
        // "operation".
        RequestParams params = new RequestParams().add("cmd",
                "listCustomOperation").add("operation", operationName)
                .add("userId", userId).add("appDbId", appDbId)
                .add("datasourceId", dataSourceId)
                .add("setClause", setClause.toString())
                .add("inputClause", inputClause.toString())
                .add("deviceId", deviceId).add("info", getUserInfo())
                .add("format", "json");

        final SyncCallResult syncCallResult = doNorranexRequest(params, null);
        final String resultString = SyncCallResult.getStringResult(syncCallResult);

        DataSourceCustomCommandResult result;
        try {
            result = JsonResponseParser.parseCustomDatasourceCommandResult(resultString);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            result = new DataSourceCustomCommandResult();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Adds one record. Each value goes into the setClause separately, so an entry JSONObject.put
     * rejects is logged and skipped while the rest are still sent. parseDsAddResult parses the
     * reply, and a JSON error yields an unsuccessful result rather than an exception.
     */
    public DataSourceAddResult dataSourceAdd(AddDataQuery query) throws IOException {
        final DataSourceAddResult resultObj;

        final Config config = NorranexApplication.getConfig();
        final String deviceId = Utils.getDeviceId();

        RequestParams paramsBuilder = new RequestParams().command("listOperation")
                .add("operation", "add")
                .add("userId", NorranexApplication.getInstance().getUserInfo().getId())
                .add("appDbId", config.getAppDbId())
                .add("datasourceId", query.getDataSourceId())
                .add("deviceId", deviceId)
                .add("info", getUserInfo()).add("format", "json")
                .add("codeVersion", CODE_VERSION);

        addOwnerId(paramsBuilder);

        final JSONObject setCause = new JSONObject();
        final Map<String, String> newValues = query.getValues();

        for (Map.Entry<String, String> entry : newValues.entrySet()) {
            try {
                setCause.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        paramsBuilder.add("setClause", setCause.toString());
        Log.d(TAG, paramsBuilder.toString());

        final String resultString = doDataSourceNorranexRequest(paramsBuilder, null);
        Log.d(TAG, resultString);

        try {
            resultObj = JsonResponseParser.parseDsAddResult(resultString);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            final DataSourceAddResult result = new DataSourceAddResult();
            result.setSuccess(false);
            return result;
        }
        return resultObj;
    }

    /**
     * Deletes the records matched by the query's where clause. With a handler, parseDsRemoveResult
     * parses the reply, a JsonParseException there is routed to onError, and null is returned.
     * Without one the call blocks, and success means at least one affected primary key came back.
     */
    public DataSourceRemoveResult dataSourceRemove(RemoveDataQuery query, final AsyncHandler<DataSourceRemoveResult> handler) throws IOException, IllegalArgumentException {
        final DataSourceRemoveResult removeResult;

        final String deviceId = Utils.getDeviceId();
        final Config config = NorranexApplication.getConfig();

        Log.d(TAG, "dataSourceRemove");

        final NorranexApplication norranexApp = NorranexApplication.getInstance();

        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("listOperation");
        paramsBuilder.add("operation", "delete");
        paramsBuilder.add("userId", norranexApp.getUserInfo().getId());
        paramsBuilder.add("appDbId", config.getAppDbId());
        paramsBuilder.add("deviceId", deviceId);
        paramsBuilder.add("datasourceId", query.getDataSourceId());
        paramsBuilder.add("format", "json");
        paramsBuilder.add("codeVersion", CODE_VERSION);
        addOwnerId(paramsBuilder);
        try {
            addWhereParam(paramsBuilder, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        if (handler != null) {
            doDataSourceNorranexRequest(paramsBuilder,
                    new BaseAsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                final DataSourceRemoveResult parsedResult = JsonResponseParser.parseDsRemoveResult(result);
                                handler.onSuccess(parsedResult);
                            } catch (JsonParseException e) {
                                // This onError is the inner handler's own method, which forwards
                                // to the caller's handler.
                                onError(e);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            handler.onError(e);
                        }
                    });
            return null;
        }

        final String response = doDataSourceNorranexRequest(paramsBuilder, null);
        removeResult = new DataSourceRemoveResult();

        try {
            final List<String> ids = JsonResponseParser.parseAffectedPrimaryKeys(response);

            removeResult.setSuccess(!ids.isEmpty());
            removeResult.setAffectedPrimaryKeys(ids);
        } catch (JsonParseException e) {
            Log.e(TAG, "on dataSource remove", e);
            removeResult.setSuccess(false);
        }

        return removeResult;
    }

    /**
     * Uploads a data file for a bulk "multipleadd" insert together with a field-mapping template;
     * the file at the loaded path travels as the part named "file". A mapping that cannot become
     * JSON is printed, and the request goes on without it.
     */
    public void uploadDataToDatasource(SDataUploadValue dataUploadValue, final int dataSourceId,
                                       final AsyncHandler<String> handler) {
        final String deviceId = Utils.getDeviceId();
        final Config config = NorranexApplication.getConfig();
        Log.d(TAG, "uploadDataToDatasource");
        final NorranexApplication norranexApp = NorranexApplication.getInstance();

        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("listOperation");
        paramsBuilder.add("operation", "multipleadd");
        paramsBuilder.add("datasourceId", dataSourceId);
        paramsBuilder.add("appDbId", config.getAppDbId());
        paramsBuilder.add("addType", dataUploadValue.getAddType());
        paramsBuilder.add("userId", norranexApp.getUserInfo().getId());
        paramsBuilder.add("deviceId", deviceId);
        paramsBuilder.add("info", getUserInfo());
        paramsBuilder.add("codeVersion", CODE_VERSION);

        File file = new File(dataUploadValue.getLoadedPath());
        paramsBuilder.add("file", file);

        try {
            addDataMappingParam(paramsBuilder, dataUploadValue.getFieldsMapping());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The outcome is forwarded to the handler unchanged; an IOException while starting the
        // request is only printed.
        if (handler != null) {
            try {
                doDataSourceNorranexRequest(paramsBuilder,
                        new BaseAsyncHandler<String>() {
                            @Override
                            public void onSuccess(String result) {
                                handler.onSuccess(result);
                            }

                            @Override
                            public void onError(Exception e) {
                                handler.onError(e);
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the mapping into a JSON object, key to value, sent as "uploadTemplate".
     */
    private void addDataMappingParam(
            RequestParams paramsBuilder,
            HashMap<String, String> dataMapping)
            throws JSONException
    {
        final JSONObject dataMappingObject = new JSONObject();

        for (Map.Entry<String, String> dataMappingItem : dataMapping.entrySet()) {
            dataMappingObject.put(dataMappingItem.getKey(), dataMappingItem.getValue());
        }

        paramsBuilder.add("uploadTemplate", dataMappingObject);
    }

    /**
     * Wraps the query's formatted clauses as {"where":[...]} and adds it only when there is at
     * least one clause, so a query without conditions sends no whereClause parameter.
     */
    private void addWhereParam(RequestParams paramsBuilder, DataQueryWithWhere query) throws JSONException {

        final JSONObject whereClause = new JSONObject();
        final JSONArray whereClausesArray = query.formatWhereClauses();

        if (whereClausesArray.length() > 0) {
            whereClause.put("where", whereClausesArray);

            paramsBuilder.add("whereClause", whereClause);
        }
    }

    /**
     * Sends recorded actions asynchronously, and nothing reads the reply. A NorranexApiException
     * is only logged, and other errors go to BaseAsyncHandler's default onError. In preview mode a
     * fixed testedAppId is added.
     */
    public void postActions(String actions, int userId) throws IOException {
        final String appId = NorranexApplication.getConfig().getAppId();

        RequestParams paramsBuilder = new RequestParams().command("postActions")
                .add("actions", actions).add("appId", appId)
                .add("deviceId", Utils.getDeviceId())
                .add("userId", userId);
        if (NorranexApplication.getInstance().isPreview()) {
            paramsBuilder.add("testedAppId", "CF61D289-B934-4024-ADB3-DAAB84CEF7F5");
        }
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                if(e instanceof NorranexApiException) {
                    Log.e(TAG, "postActions:" + e.getMessage());
                }
                else {
                    super.onError(e);
                }
            }

        });
    }

    /**
     * Asks the server for a PDF of the given items and either emails it or returns a link. When
     * sendEmail is false the handler receives the link parsed from the reply, otherwise the raw
     * reply. User tags in the email address and message are replaced from the current user, and
     * template, file name, bindings, subject and message are added only when set.
     */
    public void sendDataItemsPDF(final List<DatasourceItem> dataItemList, final AdvancedControl advancedControl, final String fileName,
                                 final boolean sendEmail, final AsyncHandler<String> handler) throws IOException, JSONException {

        final String email = UserLoginInfo.replaceUserTags(advancedControl.getEmailAddress(), NorranexApplication.getInstance().getUserInfo());

        // The email format falls back to the sharing-from-app format only when the control's own
        // format is 0 and that optional holds a value. Own 0 with optional 3 gives 3, own 0 with
        // an empty optional gives 0, and own 2 gives 2 whatever the optional holds.
        final int format = advancedControl.getEmailFormat() == 0 && advancedControl.getEmailFormatForSharingFromApp().isPresent()
                ? advancedControl.getEmailFormatForSharingFromApp().get()
                : advancedControl.getEmailFormat();
        final RequestParams paramsBuilder = new RequestParams().command("sendDataItemsPDF")
                .add("appDbId", NorranexApplication.getConfig().getAppDbId())
                .add("datasourceId", advancedControl.getDataSourceId())
                .add("email", email)
                .add("emailFormat", format)
                .add("sendEmail", sendEmail)
                .add("includeUserInfo", advancedControl.getIncludeUserInfoToShare())
                .add("format", "json");

        if (advancedControl.hasPdfReportTemplate()) {
            paramsBuilder.add("pdfReportTemplateId", advancedControl.getPdfReportTemplateId());
        }

        // A custom report file name is sent only for emailed reports.
        if (StringUtils.isNotEmpty(fileName) && sendEmail){
            paramsBuilder.add("reportFileName", fileName);
        }

        // The binding text must be valid JSON: Gson's JsonParser throws on malformed text, and
        // since this runs before any request, that exception leaves this method. A valid binding
        // is nested as {"sharingBindings": ...}.
        if (StringUtils.isNotBlank(advancedControl.getSharingBinding())) {
            JsonElement jsonElement = new JsonParser().parse(advancedControl.getSharingBinding());
            JsonObject jsonObj = new JsonObject();
            jsonObj.add("sharingBindings", jsonElement);
            paramsBuilder.add("bindingData", jsonObj);
        }

        // userId is added only when user info is non-null.
        final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            paramsBuilder.add("userId", userInfo.getId());
        }

        if (StringUtils.isNotBlank(advancedControl.getSubject())){
            paramsBuilder.add("subject", advancedControl.getSubject());
        }

        if (StringUtils.isNotBlank(advancedControl.getMessage())) {
            paramsBuilder.add("message", UserLoginInfo.replaceUserTags(advancedControl.getMessage(), userInfo));
        }

        // getDataItems reads the data source's fields from the config and serializes the items by
        // them.
        String data = getDataItems(dataItemList, advancedControl.getDataSourceId());
        paramsBuilder.add("data", data);

        AsyncHandler<String> responseHandler = new BaseAsyncHandler<String>(handler) {
            @Override
            public void onSuccess(String result) {
                    try {
                        if (!sendEmail) { //case email not needed, return pdf's link
                            String link = JsonResponseParser.parseLinkResponse(result);
                            super.onSuccess(link);
                        } else {
                            super.onSuccess(result);
                        }

                    } catch (Exception e) {
                        // A failure to parse the link goes to this handler's onError, which hands
                        // it to the base handler.
                        onError(e);
                    }

            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
            }
        };
        doNorranexRequest(paramsBuilder, new BaseAsyncHandler<>(responseHandler));
    }

    /**
     * Serializes items as {"dataItems":[{"fields":[{"name","type","value"}]}]}. Fields follow the
     * data source's field order, and only fields present in an item's values appear, so items with
     * different values produce field lists of different lengths. Locations become "lat,lon",
     * calendars use their format as type and a local date string as value, images send their path,
     * and anything else is "text" with toString.
     */
    private String getDataItems(List<DatasourceItem> dataItemList, int dataSourceId) throws JSONException {
        List<DataField> dataFields = NorranexApplication.getConfig()
                .getDataSourceById(dataSourceId).getFields();
        JSONObject dataJSON = new JSONObject();
        JSONArray dataItems = new JSONArray();
        for (DatasourceItem item : dataItemList) {
            Map<String, SValue> values = item.getValues();
            JSONObject fieldsObject = new JSONObject();
            JSONArray fieldsArray = new JSONArray();
            for (DataField field : dataFields) {
                String id = field.getId();
                if (values.containsKey(id)) {
                    SValue value = values.get(id);
                    JSONObject obj = new JSONObject();
                    String type = "text";
                    if (value instanceof SLocationValue) {
                        obj.put("name", id);
                        obj.put("type", "location");
                        obj.put("value", ((SLocationValue) value).getLatitude() + ","
                                + ((SLocationValue) value).getLongitude());
                    } else if (value instanceof SCalendarValue) {
                        Date date;
                        obj.put("name", id);
                        obj.put("type", ((SCalendarValue) value).getFormat());
                        // A calendar value with no date set still appears, with an empty value, so
                        // the server sees the field.
                        if( ((SCalendarValue) value).getCalendar() != null){
                            date = ((SCalendarValue) value).getCalendar().getTime();
                            obj.put("value",
                                    DateTimeUtils.formatDateToLocalString(date,
                                            ((SCalendarValue) value).getFormat()));
                        }
                        else {
                            obj.put("value", "");
                        }
                    } else if (value instanceof SImageValue) {
                        obj.put("name", id);
                        obj.put("type", "image");
                        String path = ((SImageValue) value).getPath();
                        // A null path becomes "" so the "value" key is always present, because
                        // org.json's put with a null value removes the key instead.
                        if(path == null) {
                            path = "";
                        }
                        obj.put("value",  path);

                    } else {
                        obj.put("name", id);
                        obj.put("type", type);
                        obj.put("value", value.toString());
                    }
                    fieldsArray.put(obj);
                }
            }
            fieldsObject.put("fields", fieldsArray);
            dataItems.put(fieldsObject);
        }
        dataJSON.put("dataItems", dataItems);

        return dataJSON.toString();
    }


    /**
     * Local files will be uploaded to Amazon and URL will be returned
     *
     * @param path
     * @param controlId
     * @param type         - file Type
     * @param uploadProgressListener
     * @return Amazon file URL
     * @throws IOException
     */
    public String uploadFile(String path, String controlId, ContentType type, UploadProgressListener uploadProgressListener) throws IOException {

        final Config config = NorranexApplication.getConfig();
        final String appDbId = String.valueOf(config.getAppDbId());

        final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        final File file = new File(path);

        // The stored name is a new GUID plus the original extension, so "IMG_1.jpg" becomes
        // "<guid>.jpg", and a file without an extension keeps the bare GUID.
        String fileName = Utils.guid();
        final String extension = FileUtils.getFileExtension(file);
        if (StringUtils.isNotBlank(extension)) {
            fileName += "." + extension; // add extension
        }
        final AwsWrapper awsWrapper = AwsWrapper.get();
        // The storage location is built from the user id, app DB id, content type, control id and
        // that name; the upload then returns the URL of the stored object.
        final String resourceUrl = awsWrapper.getResourceUrl(userInfo.getID(), appDbId, type, controlId, fileName);
        final URL resultUrl = awsWrapper.uploadFile(resourceUrl, file, uploadProgressListener);
        Log.d(TAG, "amazon image url: " + resultUrl.toString());
        return resultUrl.toString();
    }

    /**
     * Get localized strings for application.
     *
     * @param appDbId - application DB Id
     * @param handler - async handler that will be called in case of asynchronous execution.
     * @return Map of strings
     * @throws IOException
     */
    public Map<String, String> getLocalizableStrings(long appDbId, final AsyncHandler<Map<String, String>> handler) throws IOException {
        Map<String, String> localizedMap = null;
        RequestParams requestParamsBuilder = new RequestParams()
                .command("getLocalizableStrings")
                .add("appDbId", appDbId)
                .add("format", "json");
        // Both modes ask for a compressed, encrypted exchange. In blocking mode any parse failure
        // becomes an IOException; in asynchronous mode null is returned and the map or the error
        // reaches the handler.
        if (handler == null) {
            final SyncCallResult syncCallResult = doNorranexRequest(requestParamsBuilder, null, true, true);
            try {
                localizedMap = JsonResponseParser.parseLocalizationStrings(SyncCallResult.getStringResult(syncCallResult));
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                throw new IOException(ex);
            }
        } else {
            doNorranexRequest(requestParamsBuilder, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // This local map shadows the outer variable, which stays null in
                        // asynchronous mode.
                        Map<String, String> localizedMap = JsonResponseParser.parseLocalizationStrings(result);
                        handler.onSuccess(localizedMap);
                    } catch (Exception ex) {
                        handler.onError(ex);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, true);

        }
        return localizedMap;
    }

    /**
     * Requests the first page of 25 QR codes with the current app state and parses the XML reply.
     * Each qrCode element's "tag" and "content" children fill one QRCode, other children are
     * ignored, and a missing child leaves that property unset.
     */
    public void getQRCodes(Integer appDbId, String deviceId,
                           final AsyncHandler<List<QRCode>> handler) {

        final Config config = NorranexApplication.getConfig();
        String appState = config.getAppState();
        RequestParams params = new RequestParams().command("getQRCodes")
                .add("appState", appState).add("appDbId", appDbId)
                .add("deviceId", deviceId).add("start", 0).add("pageSize", 25);
        try {
            doNorranexRequest(params, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory
                                .newInstance();
                        try {
                            // With this feature on, a reply containing a DOCTYPE declaration fails
                            // to parse; a parser that lacks the feature is used as it is.
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                            // feature not supported by this parser
                        }
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        InputStream is = new ByteArrayInputStream(response.getBytes());
                        Document doc = db.parse(is);
                        NodeList qrCodes = doc.getElementsByTagName("qrCode");
                        final int codesCount = qrCodes.getLength();
                        List<QRCode> codes = new ArrayList<>();
                        for (int i = 0; i < codesCount; i++) {
                            QRCode code = new QRCode();
                            NodeList nodes = qrCodes.item(i).getChildNodes();
                            final int nodesCount = nodes.getLength();
                            for (int j = 0; j < nodesCount; j++) {
                                final Node node = nodes.item(j);
                                final String nodeName = node.getNodeName();
                                if ("tag".equals(nodeName)) {
                                    // An empty tag or content element has no first child, and the
                                    // resulting exception sends the whole reply to onError.
                                    code.setTag(node.getFirstChild().getNodeValue());
                                } else if ("content".equals(nodeName)) {
                                    code.setContent(node.getFirstChild()
                                            .getNodeValue());
                                }
                            }
                            codes.add(code);
                        }
                        handler.onSuccess(codes);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (Exception e) {
            // Exceptions while starting the request also reach the handler, so failures to start
            // are reported to the caller too.
            handler.onError(e);
        }
    }

    /**
     * Asynchronous; a null QR code id is sent as "", and an exception while starting the request
     * goes to the handler.
     */
    public void getCoupon(String qrCodeId, String redeem,
                          AsyncHandler<String> handler) {
        Config config = NorranexApplication.getConfig();
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams().command("getCoupon")
                .add("qrCodeId", qrCodeId == null ? "" : qrCodeId)
                .add("format", "json").add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId()).add("redeem", redeem)
                .add("userId", userInfo.getId());
        try {
            doNorranexRequest(params, handler);
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Same parameters as getCoupon but for "scanCoupon", with both modes. A null handler blocks
     * and returns the string result; otherwise null is returned and exceptions while starting go
     * to the handler.
     */
    public String scanCoupon(String qrCodeId, String redeem,
                             AsyncHandler<String> handler) throws IOException {
        final Config config = NorranexApplication.getConfig();
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams().command("scanCoupon")
                .add("qrCodeId", qrCodeId == null ? "" : qrCodeId)
                .add("format", "json").add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId()).add("redeem", redeem)
                .add("userId", userInfo.getId());
        if (handler == null) {
            final SyncCallResult result = doNorranexRequest(params, null);
            return SyncCallResult.getStringResult(result);
        } else {
            try {
                doNorranexRequest(params, handler);

            } catch (Exception e) {
                handler.onError(e);
            }
        }

        return null;
    }

    /**
     * Adds platform 2, codeVersion, the config's app state when none is set, the compression flag
     * and encodeResponse=false, then puts the parameters into the processor URL's query. When
     * encrypted, that encoded query becomes one "request" parameter, and file and stream values
     * are carried beside it. The ApiResponseHandler gets the same two flags, so sending and
     * decoding must stay in step. A handler means AsyncTask.execute and a null return; otherwise
     * the call blocks.
     */
    SyncCallResult doNorranexRequest(RequestParams paramsBuilder,
                                    final AsyncHandler<String> handler,
                                    final boolean isEncrypted,
                                    final boolean isCompressed) throws IOException {
        // The start time in milliseconds only labels this request's log lines and its reply; two
        // requests in the same millisecond share a label.
        final long requestId = System.currentTimeMillis();
        paramsBuilder.add("platform", 2);
        paramsBuilder.add("codeVersion", NewNorranexRequestor.CODE_VERSION);
        final Map<String, Object> params = paramsBuilder.getParams();

        // A caller-supplied appState wins. Otherwise the config's app state is added only when
        // non-empty, and nothing is added when no config is loaded yet.
        if (!paramsBuilder.has("appState")) {
            final Config config = NorranexApplication.getConfig();
            if (config != null) {
                final String branchName = config.getAppState();
                if (branchName.length() > 0) {
                    paramsBuilder.add("appState", branchName);
                }
            }
        } else {
            Log.d(TAG, "Appstate:" + paramsBuilder.get("appState"));
        }

        // useCompression is sent only when requested, while encodeResponse is set to "false" on
        // each call.
        if (isCompressed) {
            paramsBuilder.add("useCompression", "true");
        }
        paramsBuilder.add("encodeResponse", "false");
        // parameters may hold passwords, so only the request id is logged
        Log.i(TAG, "-> :" + requestId);

        // The processor URL is read from the application object at call time, so a changed URL
        // takes effect on the next request.
        String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
        Uri.Builder uriBuilder = Uri.parse(processorUrl).buildUpon();
        paramsBuilder.addToUri(uriBuilder);
        Uri uri = uriBuilder.build();

        final RequestParams prepared;
        // Only values that are a File or InputStream are copied next to the encrypted "request"
        // parameter; other values are not copied. For example, params {cmd, email, file} become
        // {request, file}.
        if (isEncrypted) {
            final RequestParams paramsBuilderEncrypted = new RequestParams();
            paramsBuilderEncrypted.add("request", Encryptor.Encrypt(uri.getEncodedQuery()));
            for (Map.Entry<String, Object> param : params.entrySet()) {
                final String key = param.getKey();
                final Object value = param.getValue();
                if (value instanceof File
                        || value instanceof InputStream) {
                    paramsBuilderEncrypted.add(key, value);
                }
            }
            prepared = paramsBuilderEncrypted;

            // The plain query is cleared from the URL so that the parameters do not also travel
            // unencrypted in it.
            uriBuilder = uri.buildUpon();
            uriBuilder.clearQuery();
            uri = uriBuilder.build();
        }
        else {
            prepared = paramsBuilder;
        }

        SyncCallResult resultObject = null;

        final ApiResponseHandler apiHandler = new ApiResponseHandler.Builder()
                .useCompression(isCompressed)
                .useEncryption(isEncrypted)
                .build();

            // Asynchronous path: the inner handler logs the reply with the request id before
            // passing it to the base handler, and an exception thrown during that is logged and
            // rerouted to onError. AsyncTask.execute runs tasks one at a time on the serial
            // executor, so asynchronous calls queue behind each other.
            if (handler != null) {
                AsyncHandler<String> innerHandler = new BaseAsyncHandler<String>(handler) {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            Log.d(TAG, "<- :" + requestId + " async result  " + result);
                            super.onSuccess(result);
                        } catch (Exception e) {
                            Log.e(TAG, "<- :" + requestId + " error!");
                            Log.e(TAG, e.getMessage(), e);
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "<- :" + requestId + " async error  " + e.getMessage(), e);
                        super.onError(e);
                    }
                };
                new PostRequest(httpClient, uri.toString(), prepared, apiHandler, innerHandler).execute();
            } else {
                try {
                    // Synchronous path: the task runs on the thread-pool executor, and get()
                    // blocks the calling thread until it finishes. Interruption and task failures
                    // both surface as IOException, with the task's own cause unwrapped when there
                    // is one.
                    resultObject = new PostRequest(httpClient, uri.toString(), prepared, apiHandler, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                } catch (ExecutionException e) {
                    throw new IOException(e.getCause() != null ? e.getCause() : e);
                }
                // The reply text is stored as errorMessage on an error result or as validResponse
                // otherwise; callers such as getAppInfo and submitForm read validResponse.
                final String result = SyncCallResult.getStringResult(resultObject);
                if (resultObject.hasError()) {
                    resultObject.errorMessage = result;
                } else {
                    resultObject.validResponse = result;
                }

                Log.d(TAG, "<- :" + requestId + " sync result  \""
                        + (StringUtils.isNotBlank(result) ? result : resultObject) + "\"");
            }

        return resultObject;
    }

    /**
     * Data-source variant: asynchronous calls return null. A synchronous call that reports an
     * error throws IOException wrapping the result's exception, so a returned string always comes
     * from a call without error.
     */
    private String doDataSourceNorranexRequest(RequestParams paramsBuilder, AsyncHandler<String> handler, boolean isEncrypted, boolean isCompressed) throws IOException {
        if (handler != null) {
            doNorranexRequest(paramsBuilder, handler, isEncrypted, isCompressed);
            return null;
        }

        final SyncCallResult syncCallResult = doNorranexRequest(paramsBuilder, null, isEncrypted, isCompressed);
        if (syncCallResult.hasError()) {
            throw new IOException(syncCallResult.exception);
        }

        return syncCallResult.validResponse;
    }

    /**
     * Encrypted, uncompressed default for data-source calls.
     */
    private String doDataSourceNorranexRequest(RequestParams paramsBuilder, AsyncHandler<String> handler) throws IOException {
        return doDataSourceNorranexRequest(paramsBuilder, handler, true, false);
    }

    /**
     * Blocking; starts an OAuth flow for a data source or a consumer, sending each id only when
     * non-null, and parses the reply into a StartOAuthResponse.
     */
    public StartOAuthResponse startOAuth(Integer dataSourceId, Integer consumerId) throws IOException {
        UserLoginInfo currentUserInfo = NorranexApplication.getInstance().getUserInfo();
        final RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.add("cmd", "startOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("userId", currentUserInfo.getId())
                .add("format", "json");
        if (dataSourceId != null) {
            paramsBuilder.add("datasourceId", dataSourceId);
        }
        if (consumerId != null) {
            paramsBuilder.add("consumerId", consumerId);
        }

        final SyncCallResult syncCallResult = doNorranexRequest(paramsBuilder, null);
        final String authResponse = SyncCallResult.getStringResult(syncCallResult);

        StartOAuthResponse result = JsonResponseParser.parseAuthenticationUrl(authResponse);
        return result;
    }

    /**
     * Asynchronous; the parameter key here is spelled "dataSourceId" and is sent as is. The parsed
     * verification value goes to the handler, and an IOException while starting is printed and
     * passed to onError.
     */
    public void verifyOAuth(int dataSourceId,
                            final AsyncHandler<String> handler) {
        UserLoginInfo currentUserInfo = NorranexApplication.getInstance().getUserInfo();
        final RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.add("cmd", "verifyOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", dataSourceId)
                .add("userId", currentUserInfo.getId()).add("format", "json");
        try {
            doNorranexRequest(paramsBuilder, new AsyncHandler<String>() {

                @Override
                public void onSuccess(String response) {
                    String verified = JsonResponseParser.parseVerifyOAuth(response);
                    handler.onSuccess(verified);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            handler.onError(e);
        }
    }

    /**
     * Blocking; returns the command's string result without parsing.
     */
    public String getAmazonToken(GetAmazonTokenCommand getAmazonTokenCommand) throws IOException
    {
        final SyncCallResult tokenCall = executeCommand(getAmazonTokenCommand);
        return SyncCallResult.getStringResult(tokenCall);
    }

    /**
     * Posts to an arbitrary URL with ApiResponseHandler.bypass instead of the processor flags. A
     * null handler blocks on the thread pool and returns the reply string; otherwise the task is
     * queued with execute and null is returned.
     */
    public String doPostRequest(String url, RequestParams paramsBuilder,
                                AsyncHandler<String> handler) throws ExecutionException, InterruptedException {
        final PostRequest postRequest = new PostRequest(httpClient, url,
                paramsBuilder, ApiResponseHandler.bypass(), handler);

        if (handler == null) {
            final SyncCallResult syncCallResult = (SyncCallResult) postRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            return SyncCallResult.getStringResult(syncCallResult);
        } else {
            postRequest.execute();
            return null;
        }
    }

    /**
     * Same two modes for GET: a blocking call returns the task's string directly, an asynchronous
     * one returns null. The params may be null, as the Google search helpers pass them.
     */
    public String doGetRequest(String url, RequestParams paramsBuilder,
                               final AsyncHandler<String> handler) throws ExecutionException,
            InterruptedException {
        final GetRequest getRequest = new GetRequest(httpClient, url, paramsBuilder, handler);

        if (handler == null) {
            return getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } else {
            getRequest.execute();
            return null;
        }
    }

    public void destroy() {
    }

    /**
     * package request is a list of data source calls packed into one method
     *
     * @param queryIdMap - map of command id to query.
     * @param handler    - async handler that will be called in case of asynchronous execution.
     * @return result of packed request where list of operations results corresponds to request ids
     * @throws IOException
     */
    public DataSourcePackedRequestResult dataSourcePackedRequest(final Map<String, DataQueryBase> queryIdMap, final BaseAsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
        final NorranexApplication norranexApp = NorranexApplication.getInstance();
        final Config config = NorranexApplication.getConfig();

        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.add("cmd", "packageRequest")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("userId", norranexApp.getUserInfo().getId())
                .add("format", "json")
                .add("codeVersion", CODE_VERSION);

        addOwnerId(paramsBuilder);

        // Each query is serialized into the "commands" array; a serialization failure becomes
        // IllegalArgumentException without the original cause.
        try {
            addQueriesToPackedParam(paramsBuilder, queryIdMap);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add query");
        }

        // Asynchronous mode hands the parsed packed result to the handler, and any parse failure
        // goes to onError. Blocking mode returns the parsed result, and a parse failure becomes
        // IOException.
        if (handler != null) {
            doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DataSourcePackedRequestResult parsedResult = JsonResponseParser.parsePackedRequestResult(queryIdMap, result);
                        handler.onSuccess(parsedResult);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
                    handler.onError(e);
                }
            });
            return null;
        } else {

            final SyncCallResult syncCallResult = doNorranexRequest(paramsBuilder, null);
            final String resultString = SyncCallResult.getStringResult(syncCallResult);

            try {
                return JsonResponseParser.parsePackedRequestResult(queryIdMap,
                        resultString);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Produces {"commands":[...]}, where each entry is the query's own JSON with "id" set to its
     * map key and "cmd" set to "listOperation", replacing any same-named keys from toJson. Entry
     * order follows the map's key iteration, so a LinkedHashMap keeps insertion order.
     */
    private void addQueriesToPackedParam(RequestParams paramsBuilder,
                                         Map<String, DataQueryBase> queryIdMap) throws JSONException {
        JSONObject commandsJsonObject = new JSONObject();
        JSONArray commandsJsonArray = new JSONArray();
        for (String commandId : queryIdMap.keySet()) {
            final DataQueryBase query = queryIdMap.get(commandId);

            final JSONObject queryObject = query.toJson();
            queryObject.put("id", commandId);
            queryObject.put("cmd", "listOperation");
            commandsJsonArray.put(queryObject);
        }

        commandsJsonObject.put("commands", commandsJsonArray);
        paramsBuilder.add("commands", commandsJsonObject);
    }

    /**
     * Requests a link to the report.
     *
     * @param reportId      - ID of report for link
     * @param asyncHandler  - async handler that receives the link.
     * @throws Exception
     */
    public void getReportLink(String reportId, final AsyncHandler<String> asyncHandler) throws Exception {
        RequestParams paramsBuilder = new RequestParams();
        paramsBuilder.command("getReportLink")
                .add("reportId", reportId)
                .add("format", "json");
        // The handler receives the link parsed from the reply, and a parse failure takes the error
        // path. An IOException while starting is only logged, so the handler is not told.
        try {
            doNorranexRequest(paramsBuilder, new BaseAsyncHandler<String>(asyncHandler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        String link = JsonResponseParser.parseLinkResponse(result);
                        super.onSuccess(link);
                    } catch (Exception e) {
                        super.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * external server request
     *
     * @param method - one of "GET" and "POST"
     * @param url    - url
     * @param params - request parameters map.
     * @param handler- async handler that will be called in case of asynchronous execution.
     * @throws ExecutionException
     * @throws InterruptedException
     * return null for async calls
     */

    public String executeExternalServerRequest(String url, Map<String,String> params, String method, AsyncHandler<String> handler) throws ExecutionException, InterruptedException {
        RequestParams paramsBuilder = new RequestParams();
        // Copies each map entry into the request unchanged, keyed by its map key.
        for (Map.Entry<String, String> param : params.entrySet()) {
            paramsBuilder.add(param.getKey(), param.getValue());
        }

        // The method must be exactly "GET" or "POST", case-sensitive: anything else, such as
        // "get", sends nothing and returns "", and a null method throws NullPointerException.
        if (method.equals("GET")) {
            return doGetRequest(url, paramsBuilder, handler);
        } else if (method.equals("POST")) {
            return doPostRequest(url, paramsBuilder, handler);
        }

        return "";
    }
}
