/*
 * Declares the read-only contract of a data-bound control that is also server-filtered. It covers
 * the view mode and the ids of linked add, update and detail controls. It also covers search and
 * sort options, user add, update and delete permissions, and cell layout. The rest are sharing,
 * email and PDF report settings. Two methods shape a SelectDataQuery: one assigns the search
 * filter and one builds a simple-search query from user text. Implementations decide whether the
 * passed query is changed or replaced.
 */
package com.solrafen.norranex.config.controls;

import com.google.common.base.Optional;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.List;

public interface AdvancedControl extends Control, ServerFilteredControl {

    String getViewMode();

    String getUpdateFormControlId();

    String getAddFormControlId();

    String getDetailViewControlId();

    boolean isShowAdvancedSearchButton();

    boolean isShowRefreshButton();

    boolean isAlwaysApplyServerSortOptions();

    boolean isSearchable();

    DataSource.Scope getSearchScope();

    boolean isShowSimpleSearch();

    boolean isUserHasAddPermission();

    boolean isUserHasUpdatePermission();

    boolean isUserHasDeletePermission();

    String getDetailViewTitle();

    List<Control> getCellControls();

    int getCellViewHeight();

    int getCellViewWidth();

    ServerSearchConditions getServerSearchOptions();

    /**
     * Uses Guava's Optional rather than java.util.Optional, so callers need Guava's isPresent and
     * get.
     */
    Optional<Integer> getEmailFormatForSharingFromApp();

    void assignSearchFilter(SelectDataQuery query);

    List<SortOption> getSortOptions();

    /**
     * Takes the user's search text and a base query and returns the query to run.
     */
    SelectDataQuery getSimpleSearchQuery(String query, SelectDataQuery dataQuery);

    int getDataSourceId();

    List<WhereItem> getAdvancedSearchWhereItems();

    String getEmptyDataMessage();

    List<Control> getDetailViewControls();

    boolean isSortable();

    int getCheckboxPosition();

    boolean isShowHeaderPanel();

    boolean isShowShareButton();

    boolean isAllowChangeToOwner();

    List<String> getShareOptions();

    String getIncludeUserInfoToShare();

    String getEmailAddress();

    String getSubject();

    String getMessage();

    int getPdfReportTemplateId();

    String getSharingBinding();

    int getEmailFormat();

    String getReportFileName();

    String getEmailButtonTitle();

    String getEmailSuccessMessage();

    /**
     * Tells callers whether getPdfReportTemplateId refers to a template to use.
     */
    boolean hasPdfReportTemplate();

    String getLocalizedFieldName(DataField dataField);
}
