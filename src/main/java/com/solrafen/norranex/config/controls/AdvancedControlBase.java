/*
 * Holds the configuration shared by list-style data controls: fromJson reads one JSON control
 * object and fills the fields, and the getters expose them through the AdvancedControl interface.
 * fromJson must run before the getters return configured values, and within it dataSourceId is
 * read before the search options, because those are resolved against that data source. When a list
 * query is built, search filtering comes either from the server search conditions or from
 * externally set advanced where items, and sorting comes either from the server sort conditions or
 * from client sort options; each choice is forced to the server side when its always-apply flag is
 * set. Add, update and delete permissions are checked by matching the current user's type against
 * lists read from the config.
 */
package com.solrafen.norranex.config.controls;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract, so a concrete subclass supplies the rest of the FormInput and AdvancedControl
 * behaviour; this base holds parsed configuration plus the query and permission logic built on it.
 */
public abstract class AdvancedControlBase extends FormInput implements AdvancedControl {
    protected static final String TAG = AdvancedControlBase.class.getSimpleName();
    /**
     * The email fields keep these empty defaults unless fromJson finds showEmailButton equal to 1,
     * in which case each is read from its own key.
     */
    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    private String emailButtonTitle = "";
    private String emailSuccessMessage = "";
    /**
     * Stays 0 unless the config carries an emailFormat key.
     */
    private int emailFormat;
    /**
     * Set only when frameType is exactly "fullScreenView"; every other frame type leaves it null,
     * and the detail-view scan in fromJson compares nested controls against this value.
     */
    private String viewMode;
    private int dataSourceId;
    private boolean showRefreshButton;
    private boolean showShareButton;
    private boolean showHeaderPanel;
    private boolean allowChangeToOwner;
    /**
     * fromJson appends to this list and does not reset it, so empty strings are dropped but
     * entries from an earlier parse would remain.
     */
    private List<String> shareOptions = new ArrayList<>();
    /**
     * fromJson assigns only the height, scaled by the config; the width stays 0 unless
     * setCellViewWidth is called.
     */
    private int cellViewHeight = 0;
    private int cellViewWidth = 0;
    /**
     * Null when the config has no listCellView element.
     */
    private List<Control> cellControls;
    /**
     * Null when listDetailView is absent or has no pageControls; getPages then returns null.
     */
    private List<Control> detailViewControls;
    /**
     * Each permission list stays null when its key is missing, and a null list makes the matching
     * isUserHas...Permission check return false.
     */
    private ArrayList<String> addPermissions;
    private ArrayList<String> updatePermissions;
    private ArrayList<String> deletePermissions;
    /**
     * Set from outside through setAdvancedSearchWhereItems; assignSearchFilter uses it only when
     * it is non-empty and the server where clause is not forced.
     */
    private List<WhereItem> advancedSearchWhereItems;
    private String reportFileName;
    /**
     * Preferred over the server sort conditions when non-empty, unless the server sort is marked
     * always-apply.
     */
    private List<SortOption> clientSortOptions;
    /**
     * Both server option holders start as non-null defaults so the delegating filter methods work
     * before fromJson; fromJson always replaces the sort holder and replaces the search holder
     * only when search is enabled.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    private boolean isCustomAddForm = false;
    private String addFormControlId = "";
    private boolean isCustomUpdateForm = false;
    private String updateFormControlId = "";
    private String emptyDataMessage = "";
    private boolean showAdvancedSearchButton = false;
    private boolean showSimpleSearch = false;
    private String detailViewControlId = "";
    private boolean showDetailOnScroll;
    private String detailViewTitle;
    /**
     * Filled from searchFields during parsing, or lazily with every eligible data source field on
     * the first getSimpleSearchFields call when parsing left it empty.
     */
    private List<DataField> simpleSearchFields = new ArrayList<>();
    private AdvancedSearchCondition simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
    private DataSource.Scope searchScope;
    private String sharingBinding;
    private Optional<Integer> emailFormatForSharingFromApp = Optional.absent();
    /**
     * -1 means no template; hasPdfReportTemplate tests for exactly that value.
     */
    private int pdfReportTemplateId = -1;
    private String includeUserInfoToShare ="";

    public AdvancedControlBase(Control parent) {
        super(parent);
    }

    /**
     * Filter values are stored per tag inside serverSearchOptions, so different tags keep separate
     * value sets.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> values, String tag) {
        serverSearchOptions.setSearchFilterValues(values, tag);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String tag) {
        return serverSearchOptions.getSearchFilterValues(tag);
    }

    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }

    /**
     * Chooses one filter source per query. If the server clause is always-apply, or no advanced
     * items exist, the server conditions are written into the query; otherwise the advanced items
     * replace the query's where items. Example: always-apply false with two advanced items set
     * gives a query filtered by those two items only.
     */
    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        if (isAlwaysApplyServerSearchWhereClause() || advancedSearchWhereItems == null || advancedSearchWhereItems.isEmpty()) {
            getServerSearchOptions().assignToQuery(null, query);
        } else {
            query.setWhereItems(advancedSearchWhereItems);
        }
    }

    /**
     * Each optional key that is missing keeps the field's current value or default, but some keys
     * are required once their parent is present: the email keys when showEmailButton is 1,
     * cellControls inside listCellView, controlId inside listDetailView, and allowChangeToOwner
     * inside permissions; a missing one makes the getAs call fail with a NullPointerException.
     */
    public void fromJson(JsonObject object, Config config, Gson gson) {
        // listId is used only when no control id has already been set, so an existing id wins.
        if (StringUtils.isEmpty(getControlId()) && object.get("listId") != null) {
            setControlId(object.get("listId").getAsString());
        }
        // Runs first so the control type and viewMode are settled before any nested controls are
        // built.
        parseFrameType(object);
        // Must be read before listSearchOptions, since parseSearchOptions and parseRequestParams
        // look up the data source by this id; when missing, the error is logged and the id stays
        // 0.
        JsonElement dataSourceId = object.get("dataSourceId");
        if (dataSourceId != null) {
            setDataSourceId(dataSourceId.getAsInt());
        } else {
            Log.e(TAG, "Missed datasourceId");
        }
        JsonElement refreshBtn = object.get("showRefreshButton");
        if (refreshBtn != null) {
            // Only the integer 1 counts as true; 0 or any other number gives false.
            showRefreshButton = 1 == refreshBtn.getAsInt();
        }
        // The config key is showEmailButton, and only the value 1 turns the share button on.
        setShowShareButton(object.get("showEmailButton") != null && object.get("showEmailButton").getAsInt() == 1);
        JsonElement showHeaderPanelEl = object.get("showHeaderPanel");
        if (showHeaderPanelEl != null) {
            showHeaderPanel = 1 == showHeaderPanelEl.getAsInt();
        }
        JsonElement emailFormatEl = object.get("emailFormat");
        if (emailFormatEl != null) {
            setEmailFormat(emailFormatEl.getAsInt());
        }
        // Read only after showShareButton is set above; each of the six keys must then be present.
        if (showShareButton) {
            setEmailAddress(object.get("emailAddress").getAsString());
            setSubject(object.get("subject").getAsString());
            setMessage(object.get("message").getAsString());
            setEmailButtonTitle(object.get("emailButtonTitle").getAsString());
            setEmailSuccessMessage(object.get("emailSuccessMessage").getAsString());
            setReportFileName(object.get("reportName").getAsString());
        }
        String listTitle;
        // Falls back to the title already on the control when listTitle is absent.
        if (object.has("listTitle")) {
            listTitle = object.get("listTitle").getAsString();
        } else {
            listTitle = getTitle();
        }
        setTitle(listTitle);
        JsonElement listCellView = object.get("listCellView");
        if (listCellView != null && !listCellView.isJsonNull()) {
            JsonObject listCellViewObj = listCellView.getAsJsonObject();
            JsonElement cellHeight = listCellViewObj.get("cellHeight");
            if (cellHeight != null) {
                // The configured height is multiplied by the config scale and truncated by the int
                // cast; for example, 45 at scale 1.5 gives 67.5, stored as 67.
                cellViewHeight = (int) (cellHeight.getAsInt() * config.getScale());
            }
            // Each cellControls entry is built by config.getButtonFromObj and kept in array order.
            JsonArray childrenArray = listCellView.getAsJsonObject().get("cellControls").getAsJsonArray();
            List<Control> cellControlsArray = new ArrayList<>();
            for (int j = 0; j < childrenArray.size(); j++) {
                JsonObject jsonObject = childrenArray.get(j).getAsJsonObject();
                Control control = config.getButtonFromObj(jsonObject, gson);
                cellControlsArray.add(control);
            }
            setCellControls(cellControlsArray);
        }
        JsonElement listDetailView = object.get("listDetailView");
        // The detail view is parsed only when pageControls exists; without it detailViewControls
        // stays null.
        if (listDetailView != null && !listDetailView.isJsonNull() && listDetailView.getAsJsonObject().get("pageControls") != null) {
            JsonObject listDetailViewObj = listDetailView.getAsJsonObject();
            this.detailViewControlId = listDetailViewObj.get("controlId").getAsString();
            JsonArray childrenArray = listDetailViewObj.get("pageControls").getAsJsonArray();
            // detailTitle is read from the outer object, not from listDetailView, and falls back
            // to the title set just above from listTitle.
            if (object.has("detailTitle")) {
                detailViewTitle = object.get("detailTitle").getAsString();
            } else {
                detailViewTitle = getTitle();
            }
            detailViewControls = new ArrayList<>();
            for (int j = 0; j < childrenArray.size(); j++) {
                JsonObject jsonObject = childrenArray.get(j).getAsJsonObject();
                Control button = config.getButtonFromObj(jsonObject, gson);
                Control fullScreenAdvanceControl = null;

                // a nested full-screen advanced control replaces all other detail view controls
                if (button.getControls() != null) {
                    // Only the first full-screen child of a button is taken, because of the break
                    // below.
                    for (Control control : button.getControls()) {
                        if (control instanceof AdvancedControl) {
                            AdvancedControl advancedControl = (AdvancedControl) control;
                            if ("fullScreenView".equals(advancedControl.getViewMode())) {
                                fullScreenAdvanceControl = control;
                                break;
                            }
                        }
                    }
                }
                // Once a full-screen child is found, earlier page controls are discarded and the
                // loop stops. Example: pages A, B and C, where B holds full-screen child X, give
                // detailViewControls = [X]; C is never read and B itself is not added.
                if (fullScreenAdvanceControl != null) {
                    detailViewControls.clear();
                    detailViewControls.add(fullScreenAdvanceControl);
                    break;
                } else {
                    detailViewControls.add(button);
                }
            }
        }
        JsonElement permissionsElement = object.get("permissions");
        if (permissionsElement != null && !permissionsElement.isJsonNull()) {
            JsonObject permissionsObject = permissionsElement.getAsJsonObject();
            // allowChangeToOwner is true only for the integer 1.
            allowChangeToOwner = permissionsObject.get("allowChangeToOwner").getAsInt() == 1;
            // add, update and delete are parsed independently, so a config can grant one and leave
            // the others null, which denies them.
            JsonElement addElement = permissionsObject.get("add");
            if (addElement != null) {
                JsonArray addArray = addElement.getAsJsonArray();
                addPermissions = new ArrayList<>();
                for (int j = 0; j < addArray.size(); j++) {
                    addPermissions.add(addArray.get(j).getAsString());
                }
            }
            JsonElement updateElement = permissionsObject.get("update");
            if (updateElement != null) {
                JsonArray updateArray = updateElement.getAsJsonArray();
                updatePermissions = new ArrayList<>();
                for (int j = 0; j < updateArray.size(); j++) {
                    updatePermissions.add(updateArray.get(j).getAsString());
                }
            }
            JsonElement deleteElement = permissionsObject.get("delete");
            if (deleteElement != null) {
                JsonArray deleteArray = deleteElement.getAsJsonArray();
                deletePermissions = new ArrayList<>();
                for (int j = 0; j < deleteArray.size(); j++) {
                    deletePermissions.add(deleteArray.get(j).getAsString());
                }
            }
        }
        JsonElement listSortOptionsElement = object.get("listSortOptions");
        // Replaces the default holder even when listSortOptions is absent, in which case null is
        // passed to the parser.
        ParsingUtils.ServerSortConditions conditions = ParsingUtils.parseServerSortConditions(listSortOptionsElement);
        serverSortOptions = conditions;

        JsonElement listSearchOptionsElement = object.get("listSearchOptions");
        // The instanceof test rules out both a missing key and a JSON null.
        if (listSearchOptionsElement instanceof JsonObject) {
            // parseSearchOptions may swap in a new serverSearchOptions object, so requestParams is
            // assigned afterwards to land on the object that is finally kept.
            parseSearchOptions(listSearchOptionsElement, config);
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(listSearchOptionsElement.getAsJsonObject(), config.getDataSourceById(this.dataSourceId));
        }

        JsonElement shareOptionsElement = object.get("shareOptions");
        if (shareOptionsElement != null && !shareOptionsElement.isJsonNull()) {
            // shareOptions may be a single string or an array of strings; in both forms empty
            // strings are skipped.
            if (shareOptionsElement.isJsonPrimitive()) {
                String value = shareOptionsElement.getAsString();
                if (value.length() > 0) {
                    shareOptions.add(value);
                }
            } else if (shareOptionsElement.isJsonArray()) {
                JsonArray shareOptionsArray = shareOptionsElement.getAsJsonArray();
                for (int j = 0; j < shareOptionsArray.size(); j++) {
                    String value = shareOptionsArray.get(j).getAsString();
                    if (value.length() > 0) {
                        shareOptions.add(value);
                    }
                }
            }
        }

        JsonElement formForAdd = object.get("formForAdd");
        // A missing value or "standard" means the default form; any other string is kept as the
        // control id of the custom add form.
        if (formForAdd != null && !"standard".equals(formForAdd.getAsString())) {
            setCustomAddForm(true);
            setAddFormControlId(formForAdd.getAsString());
        } else {
            setCustomAddForm(false);
            setAddFormControlId("");
        }
        JsonElement formForUpdate = object.get("formForUpdate");
        // Same rule as the add form: anything other than "standard" names the custom update form's
        // control id.
        if (formForUpdate != null && !"standard".equals(formForUpdate.getAsString())) {
            setCustomUpdateForm(true);
            setUpdateFormControlId(formForUpdate.getAsString());
        } else {
            setCustomUpdateForm(false);
            setUpdateFormControlId("");
        }
        JsonElement emptyDataMessage = object.get("emptyDataMessage");
        // Overwritten only when present, so an earlier value survives a config without this key.
        if (emptyDataMessage != null) {
            this.emptyDataMessage = emptyDataMessage.getAsString();
        }

        JsonElement sharingBindings = object.get("sharingBindings");
        if (sharingBindings != null) {
            // Stores the raw JSON text of the element, whatever its shape, rather than a parsed
            // value.
            this.sharingBinding = sharingBindings.toString();
        }

        JsonElement emailFormatForSharingFromAppElement = object.get("emailFormatForSharingFromApp");
        // Unlike emptyDataMessage, this and the two fields below are reset to their defaults when
        // their key is absent.
        if (emailFormatForSharingFromAppElement != null) {
            emailFormatForSharingFromApp = Optional.of(emailFormatForSharingFromAppElement.getAsInt());
        } else {
            emailFormatForSharingFromApp = Optional.absent();
        }

        JsonElement includeUserInfoToShareElement = object.get("includeUserInfo");
        if (includeUserInfoToShareElement != null) {
            this.includeUserInfoToShare = includeUserInfoToShareElement.getAsString();
        } else {
            this.includeUserInfoToShare = "";
        }

        JsonElement pdfReportTemplateIdElement = object.get("pdfReportTemplateId");
        if (pdfReportTemplateIdElement != null) {
            this.pdfReportTemplateId = object.get("pdfReportTemplateId").getAsInt();
        } else {
            this.pdfReportTemplateId = -1;
        }
    }

    /**
     * Maps frameType to a control type: "framedView" gives FRAME; "fullScreenView", any other
     * string or a missing key give FULL_SCREEN. Only the exact "fullScreenView" value records
     * viewMode, so an unknown frame type is full screen but has a null view mode.
     */
    protected void parseFrameType(JsonObject object) {
        if (object.get("frameType") != null) {
            String frameType = object.get("frameType").getAsString();
            if ("fullScreenView".equals(frameType)) {
                setControlType(ControlType.FULL_SCREEN);
                viewMode = frameType;
            } else if ("framedView".equals(frameType)) {
                setControlType(ControlType.FRAME);
            } else {
                setControlType(ControlType.FULL_SCREEN);
            }
        } else {
            setControlType(ControlType.FULL_SCREEN);
        }
    }

    @Override
    public String getViewMode() {
        return viewMode;
    }

    /**
     * The flags here are read as JSON booleans, unlike the 1/0 integers used by fromJson.
     */
    private void parseSearchOptions(JsonElement listSearchOptionsElement, Config config) {
        JsonObject jsonObject = listSearchOptionsElement.getAsJsonObject();
        setShowAdvancedSearchButton(jsonObject.get("showAdvancedSearch") != null && jsonObject.get("showAdvancedSearch").getAsBoolean());
        setShowSimpleSearch(jsonObject.get("showSimpleSearch") != null && jsonObject.get("showSimpleSearch").getAsBoolean());
        JsonElement simpleSearchScopeEl = jsonObject.get("searchScope");
        // A missing searchScope defaults to GLOBAL; a present one is converted by
        // DataSource.Scope.fromValue.
        if (simpleSearchScopeEl != null) {
            setSearchScope(DataSource.Scope.fromValue(simpleSearchScopeEl.getAsString()));
        } else {
            setSearchScope(DataSource.Scope.GLOBAL);
        }
        JsonElement simpleSearchFieldsEl = jsonObject.get("searchFields");
        if (simpleSearchFieldsEl != null) {
            JsonArray searchFieldsArray = simpleSearchFieldsEl.getAsJsonArray();
            for (int i = 0; i < searchFieldsArray.size(); i++) {
                JsonElement searchFieldEl = searchFieldsArray.get(i);
                // The "all" entry is skipped rather than expanded; if it is the only entry, the
                // list stays empty and getSimpleSearchFields later fills it with every eligible
                // field.
                if (!searchFieldEl.getAsString().equals("all")) {
                    DataField dataField = new DataField();
                    dataField.setId(searchFieldEl.getAsString());
                    simpleSearchFields.add(dataField);
                }
            }
        }
        JsonElement simpleSearchOperationEl = jsonObject.get("simpleSearchOperation");
        if (simpleSearchOperationEl != null) {
            // The first configured search field, or null when there is none, is passed along so
            // the operator string can be read in the context of that field.
            DataField dataField = null;
            if (!simpleSearchFields.isEmpty()) {
                dataField = simpleSearchFields.get(0);
            }
            simpleSearchOperation = AdvancedSearchCondition.fromServerOperator(simpleSearchOperationEl.getAsString(), dataField);

            // A DEFAULT_VALUE result, like a missing key, falls back to CONTAINS.
            if (simpleSearchOperation == AdvancedSearchCondition.DEFAULT_VALUE) {
                simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
            }
        } else {
            simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
        }
        // Server search conditions are replaced only when isEnabled is true; otherwise the default
        // conditions object from construction stays in place.
        if (jsonObject.get("isEnabled") != null
                && jsonObject.get("isEnabled").getAsBoolean()) {
            // Relies on dataSourceId having been set earlier in fromJson.
            DataSource dataSource = config.getDataSourceById(getDataSourceId());
            serverSearchOptions = ParsingUtils.parseServerConditions(listSearchOptionsElement, dataSource);
        }
    }

    @Override
    public int getDataSourceId() {
        return dataSourceId;
    }

    protected void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @Override
    public boolean isShowHeaderPanel() {
        return showHeaderPanel;
    }

    @Override
    public boolean isShowShareButton() {
        return showShareButton;
    }

    protected void setShowShareButton(boolean showShareButton) {
        this.showShareButton = showShareButton;
    }

    @Override
    public List<Control> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<Control> cellControls) {
        this.cellControls = cellControls;
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return allowChangeToOwner;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getEmailButtonTitle() {
        return emailButtonTitle;
    }

    public void setEmailButtonTitle(String emailButtonTitle) {
        this.emailButtonTitle = emailButtonTitle;
    }

    @Override
    public String getEmailSuccessMessage() {
        return emailSuccessMessage;
    }

    public void setEmailSuccessMessage(String emailSuccessMessage) {
        this.emailSuccessMessage = emailSuccessMessage;
    }

    @Override
    public int getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(int emailFormat) {
        this.emailFormat = emailFormat;
    }

    @Override
    public int getCellViewHeight() {
        return cellViewHeight;
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
    }

    @Override
    public int getCellViewWidth() {
        return cellViewWidth;
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    @Override
    public List<String> getShareOptions() {
        return shareOptions;
    }

    /**
     * True as soon as any field of this control's data source is sortable; false when the data
     * source cannot be found or has no sortable field.
     */
    @Override
    public boolean isSortable() {
        Config config = NorranexApplication.getConfig();
        DataSource dataSourceById = config.getDataSourceById(dataSourceId);
        if (dataSourceById != null) {
            for (DataField field : dataSourceById.getFields()) {
                if (field.isSortable()) return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSearchable() {
        // When the server where clause is always applied, user search is reported as unavailable,
        // matching assignSearchFilter, which then ignores advanced where items.
        if (isAlwaysApplyServerSearchWhereClause()) {
            return false;
        }
        Config config = NorranexApplication.getConfig();
        DataSource dataSourceById = config.getDataSourceById(dataSourceId);
        if (dataSourceById != null) {
            for (DataField field : dataSourceById.getFields()) {
                if (field.isSearchable()) return true;
            }
        }
        return false;
    }

    public boolean isAlwaysApplyServerSearchWhereClause() {
        return serverSearchOptions.isAlwaysApply;
    }

    /**
     * The user type comes from the current login info, or "anonymous" when there is none, and must
     * appear in the add list. Example: add list ["admin"] with no logged-in user checks
     * "anonymous" and returns false.
     */
    @Override
    public boolean isUserHasAddPermission() {
        if (addPermissions == null) {
            return false;
        }
        String userType = "anonymous";
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            userType = userInfo.getUserType();
        }
        return addPermissions.contains(userType);
    }

    /**
     * Same rule as the add check, against the update list.
     */
    @Override
    public boolean isUserHasUpdatePermission() {
        if (updatePermissions == null) {
            return false;
        }
        String userType = "anonymous";
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            userType = userInfo.getUserType();
        }
        return updatePermissions.contains(userType);
    }

    /**
     * Same rule as the add check, against the delete list.
     */
    @Override
    public boolean isUserHasDeletePermission() {
        if (deletePermissions == null) {
            return false;
        }
        String userType = "anonymous";
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            userType = userInfo.getUserType();
        }
        return deletePermissions.contains(userType);
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return advancedSearchWhereItems;
    }

    public void setAdvancedSearchWhereItems(List<WhereItem> whereItems) {
        advancedSearchWhereItems = whereItems;
    }

    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    /**
     * Fills the given query, or a new one when null, with the search text, the filter from
     * assignSearchFilter, this data source, the chosen sort options and a page size of
     * Integer.MAX_VALUE, so results come back as one page. When search fields exist, the text is
     * bound to those fields with the configured operation.
     */
    @Override
    public SelectDataQuery getSimpleSearchQuery(String text, SelectDataQuery query) {
        if (query == null) {
            query = new SelectDataQuery();
        }
        List<DataField> fields = getSimpleSearchFields();
        query.setSearchText(text);
        if (!fields.isEmpty()) {
            query.setSearchText(text, fields, getSimpleSearchOperation());
        } else {
            query.setSearchText(text);
        }
        assignSearchFilter(query);
        query.setDataSourceId(getDataSourceId());
        query.setPageSize(Integer.MAX_VALUE);
        query.setSortOptions(getSortOptions());
        return query;
    }

    /**
     * Fills the field in place on first use and returns the same list afterwards; if the data
     * source has no eligible fields, the lookup is repeated on each call.
     */
    protected List<DataField> getSimpleSearchFields() {
        if (simpleSearchFields.isEmpty()) {
            simpleSearchFields.addAll(getAllDataSourceFields(dataSourceId));
        }
        return simpleSearchFields;
    }

    /**
     * Only fields that are not hidden and whose type is address, numeric or text qualify; an
     * unknown data source yields an empty list.
     */
    private List<DataField> getAllDataSourceFields(int dataSourceId) {
        List<DataField> dataFields = new ArrayList<>();
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        if (dataSource == null) {
            return dataFields;
        }
        for (DataField field : dataSource.getFields()) {
            boolean isSearchFieldType = "address".equals(field.getFieldType()) ||
                    "numeric".equals(field.getFieldType()) ||
                    "text".equals(field.getFieldType());
            if (!field.isHidden() && isSearchFieldType) {
                dataFields.add(field);
            }
        }
        return dataFields;
    }

    /**
     * Wraps all detail view controls in one page; returns null, not an empty list, when there are
     * none.
     */
    @Override
    public List<NorranexPage> getPages() {
        List<Control> controls = getDetailViewControls();
        List<NorranexPage> result = null;
        if (controls != null && !controls.isEmpty()) {
            NorranexPage norranexPage = new NorranexPage();
            norranexPage.setControls(controls);
            result = Collections.singletonList(norranexPage);
        }
        return result;
    }

    /**
     * Precedence: always-apply server sort first, then non-empty client sort options, then the
     * server sort options. Example: always-apply false with client options [name ascending]
     * returns the client list; with no client options it returns the server list.
     */
    @Override
    public List<SortOption> getSortOptions() {
        return isAlwaysApplyServerSortOptions() ? serverSortOptions.serverSortOptions :
                clientSortOptions != null && !clientSortOptions.isEmpty()? clientSortOptions : serverSortOptions.serverSortOptions;
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return serverSortOptions.alwaysApplyServerSortOptions;
    }

    public boolean isShowDetailOnScroll() {
        return showDetailOnScroll;
    }

    public void setShowDetailOnScroll(boolean showDetailOnScroll) {
        this.showDetailOnScroll = showDetailOnScroll;
    }

    @Override
    public String getReportFileName() {
        return reportFileName;
    }

    public void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }

    public boolean isCustomAddForm() {
        return isCustomAddForm;
    }

    public void setCustomAddForm(boolean customAddForm) {
        isCustomAddForm = customAddForm;
    }

    public boolean isCustomUpdateForm() {
        return isCustomUpdateForm;
    }

    public void setCustomUpdateForm(boolean customUpdateForm) {
        isCustomUpdateForm = customUpdateForm;
    }

    @Override
    public String getAddFormControlId() {
        return addFormControlId;
    }

    public void setAddFormControlId(String addFormControlId) {
        this.addFormControlId = addFormControlId;
    }

    @Override
    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    public void setUpdateFormControlId(String updateFormControlId) {
        this.updateFormControlId = updateFormControlId;
    }

    @Override
    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public void setEmptyDataMessage(String emptyDataMessage) {
        this.emptyDataMessage = emptyDataMessage;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    public void setShowAdvancedSearchButton(boolean showAdvancedSearchButton) {
        this.showAdvancedSearchButton = showAdvancedSearchButton;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    public void setShowSimpleSearch(boolean showSimpleSearch) {
        this.showSimpleSearch = showSimpleSearch;
    }

    public AdvancedSearchCondition getSimpleSearchOperation() {
        return simpleSearchOperation;
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(DataSource.Scope searchScope) {
        this.searchScope = searchScope;
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    @Override
    public boolean isFilterReady(String tag) {
        return serverSearchOptions.isFilterReady(tag);
    }

    @Override
    public void clearFilterValues() {
        serverSearchOptions.clearValues();
    }

    @Override
    public String getSharingBinding() {
        return sharingBinding;
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return emailFormatForSharingFromApp;
    }
    
    @Override
    public String getIncludeUserInfoToShare() {
        return includeUserInfoToShare;
    }

    @Override
    public int getPdfReportTemplateId() {
        return pdfReportTemplateId;
    }

    /**
     * Compares against the -1 default set when pdfReportTemplateId is absent.
     */
    @Override
    public boolean hasPdfReportTemplate() {
        return pdfReportTemplateId != -1;
    }

    /**
     * Returns the field's plain name; subclasses can override this to localize it.
     */
    @Override
    public String getLocalizedFieldName(DataField field) {
        return field.getName();
    }

    @Override
    public List<Control> getDetailViewControls() {
        return detailViewControls;
    }

    @Override
    public String getDetailViewControlId() {
        return detailViewControlId;
    }

    @Override
    public String getDetailViewTitle() {
        return detailViewTitle;
    }

    /**
     * A fixed value of 1 for every control built on this base unless a subclass overrides it.
     */
    @Override
    public int getCheckboxPosition() {
        return 1;
    }

}
