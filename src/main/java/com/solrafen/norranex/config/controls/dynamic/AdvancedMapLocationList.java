/*
 * Presents a map control's data as a list by forwarding nearly every AdvancedControl, AdvancedList
 * and Control query to the wrapped AdvancedMapControl. It answers a few queries itself: a fixed
 * full frame, a full-screen control type, a fixed checkbox position and button view, and an id
 * made by prefixing the map's id. Filter, search, permission, form and detail view queries all go
 * to the map, so the list uses the map's data source and settings, and filter values set through
 * the list are passed to the map.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.google.common.base.Optional;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedList;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.List;

public class AdvancedMapLocationList implements AdvancedControl, AdvancedList, DynamicControl {

    /**
     * The list's own frame, kept separate from the map's frame.
     */
    private NorranexFrame frame = new NorranexFrame(0, 0, -1, -1);
    /**
     * Every delegating method reads this field, so a null map given to the constructor makes each
     * of those calls fail.
     */
    private AdvancedMapControl mapControl;

    public AdvancedMapLocationList(AdvancedMapControl mapControl) {
        this.mapControl = mapControl;
    }

    @Override
    public Control getControl(Config config) {
        // The list is its own control, and the config is not used.
        return this;
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String whom) {
        // Filter values are both read from and written to the map control, so the list keeps no
        // filter state of its own.
        return mapControl.getFilterValues(whom);
    }

    @Override
    public List<String> getFilterVariables() {
        return mapControl.getFilterVariables();
    }

    @Override
    public String getViewMode() {
        return mapControl.getViewMode();
    }

    @Override
    public int getDataSourceId() {
        // The list reads the same data source as the map.
        return mapControl.getDataSourceId();
    }

    @Override
    public boolean isShowHeaderPanel() {
        return mapControl.isShowHeaderPanel();
    }

    @Override
    public boolean isShowShareButton() {
        return mapControl.isShowShareButton();
    }

    /**
     * Cells are laid out with the map's cell controls and cell view size.
     */
    @Override
    public List<Control> getCellControls() {
        return mapControl.getCellControls();
    }

    @Override
    public boolean isAllowChangeToOwner() {
        return mapControl.isAllowChangeToOwner();
    }

    @Override
    public String getEmailAddress() {
        return mapControl.getEmailAddress();
    }

    @Override
    public String getSubject() {
        return mapControl.getSubject();
    }

    @Override
    public boolean isShowRefreshButton() {
        return mapControl.isShowRefreshButton();
    }

    @Override
    public String getMessage() {
        return mapControl.getMessage();
    }

    @Override
    public String getEmailButtonTitle() {
        return mapControl.getEmailButtonTitle();
    }

    @Override
    public String getEmailSuccessMessage() {
        return mapControl.getEmailSuccessMessage();
    }

    @Override
    public int getEmailFormat() {
        return mapControl.getEmailFormat();
    }

    @Override
    public int getCellViewHeight() {
        return mapControl.getCellViewHeight();
    }

    @Override
    public int getCellViewWidth() {
        return mapControl.getCellViewWidth();
    }

    @Override
    public List<String> getShareOptions() {
        return mapControl.getShareOptions();
    }

    @Override
    public boolean isSortable() {
        return mapControl.isSortable();
    }

    @Override
    public boolean isSearchable() {
        return mapControl.isSearchable();
    }

    @Override
    public boolean isUserHasAddPermission() {
        // The list grants add, update and delete exactly when the map does.
        return mapControl.isUserHasAddPermission();
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return mapControl.isUserHasUpdatePermission();
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return mapControl.isUserHasDeletePermission();
    }

    @Override
    public List<WhereItem> getAdvancedSearchWhereItems() {
        return mapControl.getAdvancedSearchWhereItems();
    }

    @Override
    public SelectDataQuery getSimpleSearchQuery(String text, SelectDataQuery advancedSearchForm) {
        // The map builds the simple search query from the text and the advanced search query.
        return mapControl.getSimpleSearchQuery(text, advancedSearchForm);
    }

    @Override
    @Deprecated
    public List<NorranexPage> getPages() {
        return mapControl.getPages();
    }

    @Override
    public List<SortOption> getSortOptions() {
        return mapControl.getSortOptions();
    }

    @Override
    public boolean isAlwaysApplyServerSortOptions() {
        return mapControl.isAlwaysApplyServerSortOptions();
    }

    @Override
    public String getReportFileName() {
        return mapControl.getReportFileName();
    }

    @Override
    public String getAddFormControlId() {
        // Adding and editing from the list open the forms the map names.
        return mapControl.getAddFormControlId();
    }

    @Override
    public String getUpdateFormControlId() {
        return mapControl.getUpdateFormControlId();
    }

    @Override
    public String getEmptyDataMessage() {
        return mapControl.getEmptyDataMessage();
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return mapControl.isShowAdvancedSearchButton();
    }

    @Override
    public boolean isShowSimpleSearch() {
        return mapControl.isShowSimpleSearch();
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return mapControl.getSearchScope();
    }

    @Override
    public ServerSearchConditions getServerSearchOptions() {
        // Server search options and scope are the map's, so server-side filtering follows the
        // map's settings.
        return mapControl.getServerSearchOptions();
    }

    @Override
    public boolean isFilterReady(String whom) {
        return mapControl.isFilterReady(whom);

    }

    @Override
    public void clearFilterValues() {
        mapControl.clearFilterValues();
    }

    @Override
    public String getSharingBinding() {
        return mapControl.getSharingBinding();
    }

    @Override
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return mapControl.getEmailFormatForSharingFromApp();
    }

    @Override
    public String getDetailViewTitle() {
        // An AdvancedControlDetailWrapper built from this list reads these detail view methods, so
        // it shows the map's detail title, id and controls.
        return mapControl.getDetailViewTitle();
    }

    @Override
    public String getDetailViewControlId() {
        return mapControl.getDetailViewControlId();
    }

    @Override
    public List<Control> getDetailViewControls() {
        return mapControl.getDetailViewControls();
    }

    @Override
    public String getLocalizedFieldName(DataField field) {
        return mapControl.getLocalizedFieldName(field);
    }

    @Override
    public boolean hasPdfReportTemplate() {
        return mapControl.hasPdfReportTemplate();
    }

    @Override
    public int getPdfReportTemplateId() {
        return mapControl.getPdfReportTemplateId();
    }

    @Override
    public String getIncludeUserInfoToShare() {
        return mapControl.getIncludeUserInfoToShare();
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        // The map applies its own search filter to the query passed in.
        mapControl.assignSearchFilter(query);
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String whom) {
        mapControl.setFilterValues(values, whom);
    }

    @Override
    public NorranexFrame getFrame() {
        // Unlike most members, the frame does not come from the map.
        return frame;
    }

    @Override
    public String getImageUrl() {
        return mapControl.getImageUrl();
    }

    @Override
    public String getTitle() {
        return mapControl.getTitle();
    }

    @Override
    public String getControlId() {
        // No separator is added, so map id m12 gives map-to-listm12; AdvancedMapToListWrapper
        // registers the list in the config under this id.
        return "map-to-list" + mapControl.getControlId();
    }

    @Override
    public String getCustomFontName() {
        return mapControl.getCustomFontName();
    }

    @Override
    public String getCustomFontStyle() {
        return mapControl.getCustomFontStyle();
    }

    @Override
    public String getName() {
        return mapControl.getName();
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return mapControl.getAllowedUserTypes();
    }

    @Override
    public ControlType getControlType() {
        // Always full screen, whatever control type the map reports.
        return ControlType.FULL_SCREEN;
    }

    @Override
    public List<Control> getControls() {
        return mapControl.getControls();
    }

    @Override
    public AdSettings getAdSettings() {
        return mapControl.getAdSettings();
    }

    @Override
    public String getControlTypeConfig() {
        return mapControl.getControlTypeConfig();
    }

    @Override
    public String getLabel() {
        return mapControl.getLabel();
    }


    @Override
    public int getCheckboxPosition() {
        // Fixed value, not taken from the map.
        return 1;
    }

    @Override
    @Deprecated
    public Control.ControlView getControlView() {
        // Fixed to BUTTON instead of the map's view.
        return Control.ControlView.BUTTON;
    }

    @Override
    public int getControlViewType() {
        // The view type, theme and formulas, by contrast, follow the map.
        return mapControl.getControlViewType();
    }


    @Override
    public Formula getEnablingFormula() {
        return mapControl.getEnablingFormula();
    }

    @Override
    public Formula getViewingFormula() {
        return mapControl.getViewingFormula();
    }

    @Override
    public String getTableInputId() {
        return mapControl.getTableInputId();
    }

    @Override
    public boolean isSharingEnabled() {
        return mapControl.isSharingEnabled();
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return mapControl.isAutoMoveIfHidden();
    }

    @Override
    public ButtonTheme getTheme() {
        return mapControl.getTheme();
    }

    @Override
    public boolean isControlContainer() {
        return mapControl.isControlContainer();
    }

    @Override
    public Control getWrappedControl() {
        // The wrapped and linked controls are the map's, not this list.
        return mapControl.getWrappedControl();
    }

    @Override
    public String getLinkedControlId() {
        return mapControl.getLinkedControlId();
    }
}
