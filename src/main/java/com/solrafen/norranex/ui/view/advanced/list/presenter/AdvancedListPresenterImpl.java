/*
 * Presents a paged, checkable list of records for one configured control and drives its list,
 * detail and edit screens. attachView must run first: it gives the pager an initial query and
 * creates the check manager that the provider and the selection methods share. Loads flow from a
 * SelectDataQuery into the pager, then through the DataLoader on an io thread, and results come
 * back on the main thread to the view wrapper. Selection state lives only in the check manager,
 * and sharing builds or sends a PDF from the checked items.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.filter.QueryUtils;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.SerialSubscription;

public class AdvancedListPresenterImpl implements AdvancedListPresenter {

    private static final String TAG = AdvancedListPresenterImpl.class.getSimpleName();
    /**
     * Stays null until attachView creates it through createCheckManager, so selection helpers that
     * can run earlier check for null first.
     */
    private CheckManager<DatasourceItem> checkManager;
    /**
     * Holds at most one page-load subscriber; setting a new one unsubscribes the previous one, so
     * a newer load cancels an unfinished older one.
     */
    private SerialSubscription loadingSubscription = new SerialSubscription();
    private DatasourceItem parentDatasourceItem;
    protected final AdvancedControlViewWrapper view;
    private AdvancedControl control;
    private DataSourceDataProvider dataProvider;
    private DataLoader dataLoader;
    private NewNorranexRequestor requestor;
    protected DataSourceInteractor dataSourceInteractor;
    protected DataSourceDataPager dataPager;
    /**
     * Looked up from the application config by the control's data source id; it may be null, which
     * onDataSourceInvalidated guards against.
     */
    private DataSource dataSource;

    /**
     * Builds its own interactor and a pager on top of it, so paging and item removal go through
     * the same interactor instance.
     */
    protected AdvancedListPresenterImpl(AdvancedControl control, DatasourceItem parentDatasourceItem,
                                        DataSourceDataProvider dataProvider, DataLoader loader,
                                        NewNorranexRequestor requestor, AdvancedControlViewWrapper viewWrapper) {
        this.control = control;
        this.parentDatasourceItem = parentDatasourceItem;
        dataSource = NorranexApplication.getConfig().getDataSourceById(control.getDataSourceId());
        view = viewWrapper;
        dataSourceInteractor = new DataSourceInteractor();
        dataPager = new DataSourceDataPager(dataSourceInteractor);
        this.dataProvider = dataProvider;
        dataLoader = loader;
        this.requestor = requestor;
    }

    /**
     * Delegates to the public five-argument constructor, which creates a fresh view wrapper and a
     * default interactor and pager, then replaces those two with the supplied ones.
     */
    protected AdvancedListPresenterImpl(AdvancedControl control, DatasourceItem parentDatasourceItem,
                                        DataSourceDataProvider dataProvider, DataLoader loader,
                                        NewNorranexRequestor requestor, DataSourceDataPager dataPager,
                                        DataSourceInteractor interactor) {
        this(control, parentDatasourceItem, dataProvider, loader, requestor);
        dataSourceInteractor = interactor;
        this.dataPager = dataPager;
    }

    public AdvancedListPresenterImpl(AdvancedControl control, DatasourceItem parentDatasourceItem,
                                     DataSourceDataProvider dataProvider, DataLoader loader,
                                     NewNorranexRequestor requestor) {
        this(control, parentDatasourceItem, dataProvider, loader, requestor, new AdvancedControlViewWrapper());
    }


    @Override
    public final void attachView(AdvancedControlView view) {

        // The wrapper receives the real view; the view parameter shadows the field below, so
        // setDataProvider is called on the raw view, not on the wrapper.
        this.view.setView(view);

        SelectDataQuery query = createSelectQuery();
        // Gives the pager a base query before any load so paging has a query even before loadData
        // or search runs.
        dataPager.setQuery(query);

        checkManager = createCheckManager();

        // The provider and the presenter share one check manager, so check state set here is what
        // the list renders.
        dataProvider.setCheckManager(checkManager);
        view.setDataProvider(dataProvider);

    }

    @Override
    public final void detachView() {

        view.setView(null);

        // Cancels an in-progress page load, so its results are not delivered to a detached view.
        checkLoadingAndUnsubscribe();
    }

    protected AdvancedControlViewWrapper getView() {
        return view;
    }


    @Override
    public void loadData() {

        if (!control.getServerSearchOptions().isFilterReady(null)) {
            //Leave list empty until filter is ready!
            Log.d(TAG, "search filter is not ready");
            clearItems();
            return;
        }

        // Unlike search, this path adds the control's sort options, the parent item, the control's
        // search filter, and turns off cache reads.
        SelectDataQuery selectQuery = createSelectQuery();
        // Add sort items
        selectQuery.setSortOptions(control.getSortOptions());
        // Add search
        selectQuery.setParentDataSourceItem(parentDatasourceItem);
        selectQuery.setAllowSelectFromCache(false);
        control.assignSearchFilter(selectQuery);

        // Selection is cleared before the reload because checked items would refer to rows about
        // to be dropped.
        clearSelection();
        dataProvider.clear();

        load(selectQuery);
    }

    /**
     * Resets paging to the first page and empties the provider before fetching, so the pager's
     * first page fills an empty list.
     */
    protected void load(SelectDataQuery query) {
        dataPager.setQuery(query);
        dataPager.reset();
        dataProvider.clear();
        loadMore();
    }

    private void checkLoadingAndUnsubscribe() {
        loadingSubscription.unsubscribe();
        Log.v(TAG, "Unsubscribed from loading subscription");
    }

    protected boolean hasMoreData() {
        return dataPager.hasNextPage();
    }

    /**
     * Fetches the next page described by the pager; data is requested on the io scheduler and
     * delivered on the main thread.
     */
    protected void loadMore() {
        onDataLoadingStarted();
        Subscriber<List<DatasourceItem>> s = new Subscriber<List<DatasourceItem>>() {
            @Override
            public void onCompleted() {
                // Loading is hidden on completion; on error onCompleted is not called, so
                // onDataLoadingError hides it instead.
                view.hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                onDataLoadingError(e);
            }

            @Override
            public void onNext(List<DatasourceItem> datasourceItems) {
                onDataLoaded(datasourceItems);
            }
        };
        loadingSubscription.set(s);
        dataLoader.getObservableData(dataPager)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s);
    }

    @Override
    public void onItemClick(int position) {
        DatasourceItem item = dataProvider.getItem(position);
        onItemLoad(item);
    }

    /**
     * Shows the detail view's loading state, resolves the full record through the item's
     * relationship with this data source, then shows both the loaded record and the clicked item.
     */
    protected void onItemLoad(final DatasourceItem relatedItem) {
        Log.d(TAG, "onItemLoaded");
        view.getDetailView().showLoading();

        dataLoader.fillItemFromRelationship(relatedItem, dataSource).
                observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(Schedulers.io()).
                subscribe(new Action1<DatasourceItem>() {
                    @Override
                    public void call(DatasourceItem item) {
                        Log.d(TAG, "onPostExecute");
                        view.getDetailView().hideLoading();
                        view.getDetailView().show(item, relatedItem);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                        view.getDetailView().hideLoading();
                        view.showError(throwable);
                    }
                });
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        DatasourceItem item = dataProvider.getItem(position);
        // The check is recorded before the row is redrawn so the redraw sees the new state.
        checkItemInternal(item, position, checked);
        //TODO: optimize itemChanged
        view.itemChanged(position);

    }

    protected void checkItemInternal(DatasourceItem item, int position, boolean isChecked) {
        if (checkManager != null) {
            checkManager.setItemChecked(item, isChecked);
        }
    }

    /**
     * Returns true when the checked count equals the loaded count; with nothing loaded and nothing
     * checked, 0 equals 0, so it also returns true.
     */
    private boolean isAllItemsChecked() {
        if (checkManager != null) {
            int checkedCount = checkManager.getItemCheckedCount();
            int currentCount = dataProvider.getCount();
            if (checkedCount == currentCount) {
                return true;
            }
        }
        return false;
    }

    private boolean isEmptyItemsChecked() {
        return checkManager == null || checkManager.getItemCheckedCount() <= 0;
    }

    @Override
    public void addItem() {
        // A new empty record is tied to this control's data source and to the parent item before
        // the edit view opens it for adding.
        DatasourceItem item = DatasourceItem.createEmpty();
        item.setDataSourceId(control.getDataSourceId());
        item.setParentItem(parentDatasourceItem);
        view.getEditView().add(item, parentDatasourceItem);
    }

    @Override
    public void editItem(int position) {
        DatasourceItem item = dataProvider.getItem(position);
        view.getEditView().edit(item, parentDatasourceItem);
    }

    @Override
    public void deleteItem(int position) {
        try {
            // The row is removed from the provider and the view before the remove call runs, so
            // the list updates at once; a failed remove only shows a toast and the row is not put
            // back.
            DatasourceItem item = dataProvider.getItem(position);
            dataProvider.remove(item);
            view.onItemRemoved(position, item);
            dataSourceInteractor.removeItem(item).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Action1<DataSourceRemoveResult>() {
                        @Override
                        public void call(DataSourceRemoveResult dataSourceRemoveResult) {
                            if (!dataSourceRemoveResult.isSuccess()) {
                                view.showToast("Delete item failed");
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showToast("Delete item failed");
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void clearItems() {
        dataProvider.clear();
        view.dataInvalidated();
    }

    @Override
    public void onShareClicked() {
        // Checks run in order: no selection first, then connectivity, so with nothing checked the
        // user is told that even when offline.
        if (isEmptyItemsChecked()) {
            view.showToast(Utils.getLocalString("noneSelectedMessage", "None selected"));
        } else if (!Utils.isConnected()) {
            view.showMessage(Utils.getLocalString("noInternetConnection", "No internet connection"));
        } else {
            final CharSequence[] items = getShareOptions();
            // With one option, such as the default "email", sharing starts directly with no choice
            // dialog.
            if (items.length == 1) {
                share(items[0].toString());
            } else {
                view.showShareDialog(items);
            }
        }
    }

    /**
     * Uses the control's configured share options in their list order, or the single option
     * "email" when none are configured.
     */
    private CharSequence[] getShareOptions() {
        CharSequence[] items;
        if (control.getShareOptions().isEmpty()) {
            items = new CharSequence[]{"email"};
        } else {
            items = new CharSequence[control.getShareOptions().size()];
            for (int i = 0; i < items.length; ++i) {
                items[i] = control.getShareOptions().get(i);
            }
        }
        return items;
    }

    @Override
    public void share(final String shareType) {
        // The checked items are collected before the share UI is closed, so the selection is read
        // first.
        final Collection<DatasourceItem> items = getCheckedItems();
        view.onCloseShare();

        ShareListItemsInteractorImpl shareListItemsInteractor = new ShareListItemsInteractorImpl(control);
        // email format 0: build the PDF locally, otherwise let the server send it
        if (control.getEmailFormat() == 0) {
            shareListItemsInteractor.makePdf(items, dataSource, requestor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<File>() {
                        @Override
                        public void call(File file) {
                            // For the "email" type the locally built PDF goes to the email client
                            // together with media links from the items; any other type opens the
                            // PDF for viewing.
                            if ("email".equals(shareType)) {
                                List<String> additionalAttaches = collectAttachesForEmail(items, dataSource);
                                view.openEmailClient(file, additionalAttaches);
                            } else {
                                view.showPdf(file);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showError(throwable);
                        }
                    });
        } else {
            shareListItemsInteractor
                    .sendPdf(items, dataSource, requestor)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action0() {
                        @Override
                        public void call() {
                            view.showMessage(control.getEmailSuccessMessage());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showError(throwable);
                        }
                    });
        }
    }

    /**
     * Keeps the provider's order and includes only loaded items; it reads the check manager
     * without a null check, so it relies on attachView having run.
     */
    private List<DatasourceItem> getCheckedItems() {
        List<DatasourceItem> result = new ArrayList<>();
        for (DatasourceItem item : dataProvider.getItems()) {
            if (checkManager.isItemChecked(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Adds each non-empty value whose field is in the data source and has type "video" or "audio";
     * values of unknown fields are skipped, and an item with two such fields adds two entries.
     */
    private List<String> collectAttachesForEmail(Collection<DatasourceItem> items, DataSource dataSource) {
        List<String> additionalAttaches = new ArrayList<>();
        for (DatasourceItem checkedItem : items) {
            for (Map.Entry<String, SValue> value : checkedItem.getValues().entrySet()) {
                String fieldId = value.getKey();
                DataField field = dataSource.getFieldById(fieldId);
                if (field != null && (field.getFieldType().equals("video")
                        || field.getFieldType().equals("audio"))) {
                    String uriString = value.getValue().toString();
                    if (StringUtils.isNotEmpty(uriString)) {
                        additionalAttaches.add(value.getValue().toString());
                    }
                }
            }
        }
        return additionalAttaches;
    }

    @Override
    public void search(String searchText) {
        view.onSearchStarted();

        SelectDataQuery searchQuery = createSelectQuery();
        // The control may return a different query object, so the returned value replaces the base
        // query.
        searchQuery = control.getSimpleSearchQuery(searchText, searchQuery);

        // Only a LOCAL search is restricted to the parent item; other scopes search the whole data
        // source, and this path sets no sort options or cache flag.
        if (control.getSearchScope() == DataSource.Scope.LOCAL) {
            searchQuery.setParentDataSourceItem(parentDatasourceItem);
        }
        clearSelection();
        load(searchQuery);
    }

    @Override
    public void selectAll(boolean isSelectAllMode) {
        if (isSelectAllMode) {
            //select all
            Collection<DatasourceItem> items = dataProvider.getItems();
            // Checks only the items loaded so far, not pages the pager has not fetched yet.
            checkManager.setCheckedItems(items);
        } else {
            clearSelection();
        }
        view.dataInvalidated();
    }

    public void clearSelection() {
        if (checkManager != null) {
            checkManager.uncheckAllItems();
        }
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // Ignores events for other data sources, events when this control has no data source, and
        // record deletions; any other reason reloads the whole list through loadData.
        if (dataSource == null || dataSource.getId() != dataSourceId
                || reason == DataSourceInvalidateListener.Reason.RECORD_DELETED) {
            return;
        }
        // TODO: do not clean data in view, just remove not available records from adapter
        loadData();
    }

    @Override
    public void onScrollChanged(int firstVisible, int lastVisible) {
        // Loads another page only when the last loaded row is visible and the pager has more; for
        // example, with 20 rows loaded, lastVisible 19 triggers loadMore.
        if (lastVisible == dataProvider.getCount() - 1 && hasMoreData()) {
            //TODO: check for scrolling down
            // TODO: Move to pager
            loadMore();
        }
    }

    @Override
    public void syncSelectAllButtonState() {
        // Toolbar mode 3 is set when every loaded item is checked, otherwise mode 4.
        int i = isAllItemsChecked() ? 3 : 4;
        view.setToolbarMode(i);
    }

    @Override
    public void enableShareMode() {
        view.setToolbarMode(1);
        view.dataInvalidated();
    }

    @Override
    public void onCloseShare() {
        // Selection is cleared before the toolbar returns to mode 0 and the list is redrawn, so
        // check marks disappear in the same redraw.
        clearSelection();
        view.setToolbarMode(0);
        view.dataInvalidated();
    }

    public void onDataLoadingStarted() {
        view.showLoading();
    }

    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        view.onDataLoaded(newLoadedItems);
        // Compares the provider's count after the view has received the batch: with 40 rows held
        // and a batch of 20 it notifies range(20, 60), while a first page of 20 with 20 rows held,
        // or a null batch, redraws everything.
        if (newLoadedItems != null && dataProvider.getCount() != newLoadedItems.size()) {
            view.itemRangeChanged(dataProvider.getCount() - newLoadedItems.size(), dataProvider.getCount() + newLoadedItems.size());
        } else {
            view.dataInvalidated();
        }
    }

    public void onDataLoadingError(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
        // Loading is hidden here because an erroring stream skips onCompleted.
        view.hideLoading();
        view.showDataLoadingError(e);
    }

    protected SelectDataQuery createSelectQuery() {
        // Builds the control's base query with null as the second argument; subclasses can
        // override this to change the base query used by attachView, loadData and search.
        return QueryUtils.createQueryForControl(control, null);
    }

    protected CheckManager<DatasourceItem> createCheckManager() {
        // Subclasses can supply a different check manager; by default multiple items can be
        // checked at once.
        return new DatasourceMultipleItemCheckManager();
    }

    protected AdvancedControl getControl() {
        return control;
    }


    protected CheckManager<DatasourceItem> getCheckManager() {
        return checkManager;
    }

    public DataSourceDataProvider getDataProvider() {
        return dataProvider;
    }

    protected NewNorranexRequestor getRequestor() {
        return requestor;
    }
}
