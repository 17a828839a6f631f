/*
 * A list control view that stacks a toolbar, an empty-data message and a subclass-supplied list
 * sub view, with a translucent progress overlay laid on top. Data loading, item edits, search and
 * share logic live in the presenter; this view turns presenter calls into adapter notifications,
 * toolbar modes, dialogs and toasts, and turns toolbar and cell events into presenter calls. init
 * must run before the view is attached or given a data provider, because it sets the presenter,
 * data source, toolbar and requestor that the other methods use. Attaching to a window registers
 * for data source invalidations and detaching undoes this.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.InvalidateListener;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.network.exceptions.AuthenticationTokenExpiredException;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.ui.fragments.AdvancedSearchFragment;
import com.solrafen.norranex.ui.fragments.SortFragment;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.norranex.ui.view.CanSaveState;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SCanBeCleared;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.StateBundle;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.norranex.utils.ColorUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class SBaseListView extends FrameLayout implements DataSourceInvalidateListener, HasSerializableState, InvalidateListener, Refreshable, CanSaveState, SCanBeCleared, SView, WaitActivityResult, AdvancedControlView, CellViewAdapter.Listener, IAdvancedListSubView.ScrollChangedListener, ToolbarView.ActionListener, ToolbarView.StateCallback {

    public static final String TAG = SBaseListView.class.getSimpleName();

    private AdvancedControl advancedControl;
    protected String controlId;
    protected NorranexFrame frame;

    private DataSource dataSource;

    private FrameLayout overlay;
    private ProgressBar refreshProgressBar;

    private NewNorranexRequestor requestor;

    /**
     * Tasks queued by restoreState that wait for the next onDataLoaded; each is posted once and
     * then removed.
     */
    private List<Runnable> afterDataLoaded = new ArrayList<Runnable>();

    private ItemEditView itemEditView;

    private InvalidateListener invalidateListener;
    /**
     * Pixel offset inside the first visible item, taken from the last scrollChanged call and
     * written out by saveState.
     */
    private int scrollCoordinateInFirstView;

    private AdvancedListListener listener;

    private AdvancedListPresenter presenter;
    private DetailViewWrapper detailView;
    protected ToolbarViewWrapper toolbarView;
    /**
     * Starts as SViewListener.DUMMY rather than null, so getsViewListener returns a listener even
     * before setSViewListener is called.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    public SBaseListView(Context context) {
        super(context);
    }

    /**
     * Builds the view tree in a fixed order. getToolbarLayout must run first because it assigns
     * toolbarView. The subclass's inflateSubView must add the sub view before getSubView() is used
     * to init it. The overlay is added after the container, so the FrameLayout draws it on top.
     * The requestor is created last, so setDataProvider (which passes getRequestor() to the cell
     * factory) only gets a non-null requestor after init.
     */
    protected void init(AdvancedControl advancedControl, AdvancedListPresenter presenter, DetailViewWrapper detailView){
        this.advancedControl = advancedControl;
        this.presenter = presenter;
        this.detailView = detailView;

        Config config = NorranexApplication.getConfig();
        // Can be null when the config has no data source for this id; the permission and toolbar
        // checks below test for that.
        dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        controlId = advancedControl.getControlId();
        frame = advancedControl.getFrame();

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View toolbar = getToolbarLayout(inflater);
        container.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View emptyView = getEmptyView(inflater);
        // The empty message is given the same fixed height as one cell row.
        container.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, advancedControl.getCellViewHeight()));

        inflateSubView(inflater, container);
        getSubView().init();
        getSubView().setEmptyView(emptyView);
        getSubView().setScrollChangedListener(this);

        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay = inflateOverlay(inflater);
        refreshProgressBar = (ProgressBar) overlay.findViewById(R.id.refresh_progress_bar);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestor = new NewNorranexRequestor();

        // With FOCUS_BEFORE_DESCENDANTS this view gets the first chance at focus, ahead of its
        // children.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    protected abstract void inflateSubView(LayoutInflater inflater, ViewGroup root);

    /**
     * Inflates the progress overlay without attaching it (the caller adds it), tints it with the
     * theme background color at an alpha factor of .33 and keeps it GONE until showOverlay is
     * called.
     */
    protected FrameLayout inflateOverlay(LayoutInflater inflater){
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.progress_overlay, this, false);
        layout.setFocusableInTouchMode(true);
        layout.setFocusable(false);
        layout.setBackgroundColor(ColorUtils.adjustAlpha(NorranexApplication.getAppTheme().getBackgroundColor(), .33f));
        layout.setVisibility(GONE);
        return layout;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden bar still keeps its space in the overlay's
     * layout.
     */
    public void setProgressBarVisibility(boolean visible) {
        refreshProgressBar.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    /**
     * Gallery controls get no cell background; every other control type uses the theme-based
     * provider.
     */
    protected CellViewBackgroundProvider getCellViewBackgroundProvider() {
        return advancedControl instanceof AdvancedGalleryControl ? new CellViewNoBackgroundProvider() :
            new DefaultCellViewBackgroundProvider(NorranexApplication.getAppTheme());
    }

    /**
     * set edit permission for manager which proceed edit, delete operation
     * */
    protected void setEditPermission(CellViewAdapter cellViewAdapter) {
        // Passes the control's update, delete and change-to-owner flags together with the current
        // user's ID, so the adapter can decide for each row whether edit and delete are allowed.
        cellViewAdapter.setEditPermissions(new ListEditPermissions(
                advancedControl.isUserHasUpdatePermission(),
                advancedControl.isUserHasDeletePermission(),
                advancedControl.isAllowChangeToOwner(),
                NorranexApplication.getInstance().getUserInfo().getID()));
    }

    /**
     * Builds the text shown when the list has no rows. It starts GONE, and the sub view it is
     * handed to in init decides when to show it.
     */
    protected View getEmptyView(LayoutInflater inflater) {
        Config config = NorranexApplication.getConfig();
        AppTheme appTheme = NorranexApplication.getAppTheme();

        // Size in pixels is the configured base size times the config scale, for example 14 * 1.5
        // = 21 px; the same value is used as the minimum height so one line of text always fits.
        float textSizeInPx = (float) (config.getInitTextSize() * config.getScale());
        TextView emptyView = (TextView) inflater.inflate(R.layout.advanced_list_empty_view, null, false);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
        emptyView.setMinHeight((int) textSizeInPx);
        emptyView.setText(advancedControl.getEmptyDataMessage());
        emptyView.setTextColor(appTheme.getListHeaderColor());
        Typeface listFont = StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana");
        emptyView.setTypeface(listFont);

        // The background follows the control type: transparent for galleries, the alternate list
        // color for shopping carts, and the normal list color otherwise.
        if (advancedControl instanceof AdvancedGalleryControl) {
            emptyView.setBackgroundColor(Color.TRANSPARENT);
        } else if (advancedControl instanceof ShoppingCart) {
            emptyView.setBackgroundColor(appTheme.getListAltBackgroundColor());
        } else {
            emptyView.setBackgroundColor(appTheme.getListBackgroundColor());
        }
        emptyView.setVisibility(View.GONE);
        return emptyView;
    }

    /**
     * The toolbar layout is always inflated and returned, so the container always has a toolbar
     * child. Only gallery controls of FRAME type can hide the header, and then toolbarView becomes
     * a NoToolbarView; otherwise a real ToolbarView is created.
     */
    protected View getToolbarLayout(LayoutInflater inflater) {
        boolean showHeader = true;
        if (ControlType.FRAME.equals(advancedControl.getControlType()) &&
                advancedControl instanceof AdvancedGalleryControl) {
            showHeader = advancedControl.isShowHeaderPanel();
        }
        LinearLayout toolbar = (LinearLayout) inflater.inflate(R.layout.list_toolbar, null, false);
        if (showHeader) {
            toolbarView = new ToolbarView(toolbar, this, this,
                advancedControl.isShowRefreshButton(),
                advancedControl.isShowSimpleSearch(),
                advancedControl.isSearchable() ? advancedControl.isShowAdvancedSearchButton() : false,
                advancedControl.isSortable() ? !advancedControl.isAlwaysApplyServerSortOptions() : false,
                getShareButtonCustomTitle(),
                advancedControl.getControlId()
            );
        } else {
            toolbarView = new NoToolbarView();
        }
        return toolbar;
    }

    /**
     * Uses the control's email button title if it has one; otherwise it uses the localized
     * "shareButton" string with "Share" as the fallback.
     */
    protected String getShareButtonCustomTitle() {
        return StringUtils.isNotBlank(advancedControl.getEmailButtonTitle()) ? advancedControl.getEmailButtonTitle() : Utils.getLocalString("shareButton", "Share");
    }

    @Override
    public void showPdf(File pdfFile) {
        if (pdfFile.exists()) {
            Uri path = FileUtils.convertUriForFileProvider(getContext(), pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, FileUtils.getMimeType(getContext(), pdfFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void showError(Throwable error) {
        showMessage(error.getMessage());
    }

    @Override
    public void showMessage(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        alertDialog.show();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Update rights need a data source as well as either update permission or the change-to-owner
     * flag.
     */
    private boolean allowUpdate(){
        return dataSource != null && (advancedControl.isUserHasUpdatePermission() || advancedControl.isAllowChangeToOwner());
    }

    /**
     * Unlike allowUpdate, this does not check the data source; isShowDelete reads it right after
     * this returns true.
     */
    private boolean allowDelete(){
        return advancedControl.isUserHasDeletePermission() || advancedControl.isAllowChangeToOwner();
    }

    public void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        overlay.setVisibility(View.GONE);
    }

    @Override
    public void setClickable(boolean clickable) {
        if (getSubView() != null) {
            getSubView().setClickable(clickable);
        }
    }

    /**
     * Gets first visible position
     */
    public int getFirstVisiblePosition() {
        // Returns 0 when there is no sub view yet.
        return getSubView() != null ? getSubView().getFirstVisiblePosition() : 0;
    }

    /**
     * Scrolls list to the given position
     */
    public void restoreScroll(int position, int y) {
        // Negative positions are ignored, which is the case restoreState also filters out.
        if (position >= 0 && getSubView() != null) {
            getSubView().scrollToPosition(position, y);
        }
    }

    /**
     * Returns null when there is no sub view, or when its adapter is not a CellViewAdapterImpl
     * (the failed cast is caught and logged).
     */
    public CellViewAdapterImpl getAdapter() {
        try {
            if (getSubView() != null) {
                return (CellViewAdapterImpl) getSubView().getCellViewAdapter();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    public void setAdapter(CellViewAdapterImpl adapter) {
        // This view is made the adapter's listener before the adapter goes to the sub view, so
        // cell clicks, checks, edits and deletes come back through the callbacks below.
        adapter.setListener(this);
        getSubView().setCellViewAdapter(adapter);
    }

    @Override
    public void onItemClick(final int position) {
        Log.d(TAG, "otItemClick");
        presenter.onItemClick(position);
    }

    @Override
    public void onSButtonClicked(final int position, SFormValue formValue, SView button) {
        SButtonActionFactory buttonListenerFactory = new SButtonActionFactory()
            .setRequestor(requestor)
            .setButtons(advancedControl.getCellControls())
            .setFormValue(formValue)
            .setKey(Integer.toString(position))
            .setParentView(this);

        final Executor executor = buttonListenerFactory.getListener(button);
        executor.execute();
    }

    public AdvancedControl getAdvancedControl() {
        return advancedControl;
    }

    public void hideEmptyView() {
        getSubView().hideEmptyView();
    }

    protected boolean needAdjustHeight() {
        // Only FRAME controls whose sub view says it can expand grow to fit their content after
        // loading.
        return advancedControl.getControlType() == ControlType.FRAME && getSubView() != null && getSubView().canExpand();
    }

    /**
     * Changes this view's height to WRAP_CONTENT and asks the parent to lay out again, so a frame
     * embedded in a form grows to fit the rows it has loaded. Nothing happens while the view has
     * no parent.
     */
    protected void adjustHeight() {
        ViewParent parent = getParent();
        if (parent != null) {
            if (getSubView() != null) {
                getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            }
            Log.d(TAG, "requestLayout after dataLoaded. this height " + getLayoutParams().height);
            parent.requestLayout();
        }
    }

    @Override
    public void onItemDelete(final int position) {
        presenter.deleteItem(position);
    }

    @Override
    public void onItemRemoved(int position, DatasourceItem item) {
        // After a row is removed, the toolbar is refreshed if rows remain; when the list becomes
        // empty it is reset to mode 0, the same mode onDone sets.
        getAdapter().notifyItemRemoved(position);
        if ( getAdapter().getItemCount() > 0 ) {
            toolbarView.toolbarUpdate();
        } else {
            toolbarView.setMode(0);
        }
    }

    @Override
    public void clear() {
        presenter.clearItems();
    }

    @Override
    public void onItemEdit(final int position) {
        presenter.editItem(position);
    }

    @Override
    public void onItemCheck(int position, boolean isChecked) {
        presenter.onItemCheck(position, isChecked);
    }

    /**
     * Runs the OAuth flow for this list's data source. On success the no-argument
     * notifyInvalidated tells the invalidate listener, and on error the message is shown as a
     * short toast.
     */
    private void startOAuth() {
        OAuthHelper.startOAuth(requestor, dataSource.getId(), null, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                notifyInvalidated();
            }

            @Override
            public void onError(Exception error) {
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Passes this view as the sender. Unlike the overload below, it does not fall back to refresh
     * when no listener is set.
     */
    private void notifyInvalidated() {
        if (invalidateListener != null) {
            invalidateListener.invalidated(this);
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    @Override
    public void refresh() {
        presenter.loadData();
    }

    @Override
    public void openEmailClient(File reportFile, final List<String> additionalAttaches){
        UserLoginInfo loginInfo = NorranexApplication.getInstance().getUserInfo();
        String address = UserLoginInfo.replaceUserTags(advancedControl.getEmailAddress(), loginInfo);
        String subject = advancedControl.getSubject();
        String messageBody = UserLoginInfo.replaceUserTags(advancedControl.getMessage(), loginInfo);
        String reportName = advancedControl.getReportFileName();

        reportFile = renameReportFile(reportFile, reportName);


        FluentIterable<Uri> additionalUris = FluentIterable.from(additionalAttaches).transform(new Function<String, Uri>() {
            @Override
            public Uri apply(String input) {
                Uri uri = Uri.parse(input);
                String scheme = uri.getScheme();
                if (StringUtils.isEmpty(scheme) || "file".equals(scheme)) {
                    if (StringUtils.isEmpty(scheme)) {
                        uri = Uri.parse("file://" + uri.getPath());
                    }
                    uri = FileUtils.convertUriForFileProvider(SBaseListView.this.getContext(), new File(uri.getPath()));
                }
                return uri;
            }
        });

        ArrayList<Uri> uris = Lists.newArrayList(additionalUris);
        final Intent emailIntent;
        if (uris.isEmpty()){
            emailIntent = new Intent(Intent.ACTION_SEND);
            String mime = FileUtils.getMimeType(getContext(), reportFile);
            if (StringUtils.isNotBlank(mime) && additionalAttaches.isEmpty()) {
                emailIntent.setType(mime);
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.convertUriForFileProvider(getContext(), reportFile));
        } else {
            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("*/*");
            uris.add(FileUtils.convertUriForFileProvider(getContext(), reportFile));
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
        // The chooser is given an empty title.
        getContext().startActivity(Intent.createChooser(emailIntent, ""));

    }

    /**
     * Renames the report file to the given report name, keeping its extension.
     * @param reportFile source file
     * @param reportName report name
     * @return renamed file if the name isn't blank, the file exists and renaming succeeded, otherwise source file
     */
    private File renameReportFile(File reportFile, String reportName) {
        File file = reportFile;
        if (StringUtils.isNotBlank(reportName) && reportFile != null && reportFile.exists()){
            String escapedReportName = reportName.replaceAll(" ", "\\ ");
            // The new file sits in the same folder and keeps the old extension; for example
            // report.pdf with the name "Weekly" becomes Weekly.pdf.
            File renamedFile = new File(reportFile.getParent(), escapedReportName + "." + FileUtils.getFileExtension(reportFile));
            boolean renamed = reportFile.renameTo(renamedFile);
            if (renamed) {
                file = renamedFile;
                Log.d(TAG, "Report file renamed to:" + file.getPath());
            }
        }
        return file;
    }


    @Override
    public boolean onActivityResult(SBundle data) {
        return false;
    }

    protected SViewListener getsViewListener() {
        return sViewListener;
    }

    /**
     * set SViewListener
     * */
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void scrollChanged(int first, int y, int last) {
        // Stores the offset for saveState before passing first and last positions on to the
        // presenter.
        this.scrollCoordinateInFirstView = y;
        fireScrollChanged(first, y, last);
    }

    public AdvancedListListener getListener() {
        return listener;
    }

    public void setListener(AdvancedListListener listener) {
        this.listener = listener;
    }

    /**
     * save view state
     * @param stateBundle bundle to save state
     */
    @Override
    public void saveState(StateBundle stateBundle) {
        // Both values are stored under controlId, so each list in a bundle keeps its own scroll
        // state.
        stateBundle.setScrollPosition(controlId, getFirstVisiblePosition());
        stateBundle.setScrollY(controlId, scrollCoordinateInFirstView);
    }

    /**
     * restore view state
     * @param stateBundle bundle from which will be restored state
     */
    @Override
    public void restoreState(StateBundle stateBundle) {
        final int position = stateBundle.getScrollPosition(controlId);
        final int y = stateBundle.getScrollY(controlId);
        if (position >= 0) {
            afterDataLoaded.add(new Runnable() {
                @Override
                public void run() {
                    restoreScroll(position, y);
                }
            });
        }
    }

    @Override
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }

    /**
     * Hands the invalidation up to the registered listener; with no listener this view reloads its
     * own data through refresh.
     */
    private void notifyInvalidated(Object sender) {
        Log.i(TAG, "notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    public NorranexFrame getFrame() {
        return frame;
    }

    /**
     * set frame to which sView belong
     * */
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * Used only while share mode is on (onShare registers it and onCloseShare removes it), so the
     * select-all button follows adapter changes during selection.
     */
    protected void registerSelectAllObserver() {
        getAdapter().registerAdapterDataObserver(selectAllObserver);
    }

    protected void unregisterSelectAllObserver() {
        getAdapter().unregisterAdapterDataObserver(selectAllObserver);
    }

    /**
     * Reads presenter only when a callback fires, so it is fine that the field is initialized
     * before init sets the presenter.
     */
    final RecyclerView.AdapterDataObserver selectAllObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            presenter.syncSelectAllButtonState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            presenter.syncSelectAllButtonState();
        }
    };
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue sValue) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    private void fireScrollChanged(int first, int y, int last) {
        // Only first and last are passed on; the y offset is kept locally in scrollChanged.
        presenter.onScrollChanged(first, last);
    }

    @Override
    public Serializable getState() {
        return null;
    }

    @Override
    public void loadState(Serializable state) {

    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DataSourceManager.getInstance().registerInvalidateListener(this, advancedControl.getDataSourceId());
        presenter.attachView(this);
    }

    @Override
    public void onDataSourceInvalidated(final int dataSourceId, final Reason reason, final List<String> affectedRecordsPrimaryKeys, final Map<String, String> searchParams) {
        post(new Runnable() {
            @Override
            public void run() {
                presenter.onDataSourceInvalidated(dataSourceId, reason, affectedRecordsPrimaryKeys);
            }
        });
    }


    @Override
    protected void onDetachedFromWindow() {
        // The presenter is detached before the requestor is destroyed, and the data source
        // listener is unregistered after the superclass detach.
        presenter.detachView();
        if (requestor != null) {
            requestor.destroy();
        }
        super.onDetachedFromWindow();
        DataSourceManager.getInstance().unregisterInvalidateListener(this, advancedControl.getDataSourceId());
    }

    @Override
    public void showLoading() {
        hideEmptyView();
        showOverlay();
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        toolbarView.toolbarUpdate();
        for (Iterator<Runnable> iterator = afterDataLoaded.iterator(); iterator.hasNext(); ) {
            post(iterator.next());
            iterator.remove();
        }
        if (needAdjustHeight()) {
            adjustHeight();
        }
    }

    @Override
    public void showDataLoadingError(Throwable error) {
        toolbarView.toolbarUpdate();
        String displayingMessage = null;

        if (error instanceof AuthenticationTokenExpiredException
                || error.getCause() instanceof AuthenticationTokenExpiredException) {
            startOAuth();
        } else if (error instanceof NorranexApiException) {
            displayingMessage = error.getMessage();
        } else if (error.getMessage() != null) {
            displayingMessage = error.getMessage();
        } else if (!Utils.isConnected()) {
            displayingMessage = Utils.getLocalString("internetIsDisconnected");
        }
        if (!StringUtils.isBlank(displayingMessage)) {
            Toast.makeText(getContext(), displayingMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSearchStarted() {
        // Expects setListener to have been called; the search is reported with an empty query.
        listener.onSearchStarted(this, "");
    }

    @Override
    public void hideLoading() {
        hideOverlay();
    }

    @Override
    public void itemChanged(int position) {
        getAdapter().notifyItemChanged(position);
    }

    @Override
    public void itemRangeChanged(int fromPosition, int toPosition) {
        getAdapter().notifyItemRangeChanged(fromPosition, toPosition);
    }

    @Override
    public void dataInvalidated() {
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public DetailViewWrapper getDetailView() {
        return detailView;
    }

    @Override
    public ToolbarViewWrapper getToolbar() {
        return toolbarView;
    }

    @Override
    public void setDataProvider(CheckableDataProvider<DatasourceItem> dataProvider) {
        CellViewBackgroundProvider backgroundProvider = getCellViewBackgroundProvider();
        CellViewHolderFactory cellViewHolderFactory = getCellViewHolderFactory(backgroundProvider);
        CellViewAdapterImpl cellViewAdapter = new CellViewAdapterImpl(getContext(), cellViewHolderFactory, dataProvider);
        cellViewAdapter.setInvalidateListener(this);
        setEditPermission(cellViewAdapter);
        setAdapter(cellViewAdapter);
    }

    protected CellViewHolderFactory getCellViewHolderFactory(CellViewBackgroundProvider backgroundProvider) {
        return new CustomCellViewHolderFactory(getAdvancedControl(),
                new SViewFactory(getContext(), getRequestor()), getRequestor(),
                backgroundProvider);
    }

    @Override
    public void setToolbarMode(int mode) {
        toolbarView.setMode(mode);
    }

    @Override
    public ItemEditView getEditView() {
        return itemEditView;
    }

    protected AdvancedListPresenter getPresenter() {
        return presenter;
    }

    protected NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setItemEditView(ItemEditView itemEditView) {
        this.itemEditView = itemEditView;
    }

    @Override
    public void onEdit() {
        boolean showUpdate = isShowUpdate();
        boolean showDelete = isShowDelete();
        CellViewState state = CellViewState.NONE;
        if (showUpdate && showDelete) {
            state = CellViewState.EDIT_AND_DELETE;
        } else if (showUpdate) {
            state = CellViewState.EDIT;
        } else if (showDelete) {
            state = CellViewState.DELETE;
        }
        getAdapter().setCellViewState(state);
        toolbarView.setMode(2);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onAdd() {
        presenter.addItem();
    }

    @Override
    public void onShare() {
        presenter.enableShareMode();
        registerSelectAllObserver();
        getAdapter().setCellViewState(CellViewState.SELECTION);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onSend() {
        presenter.onShareClicked();
    }

    @Override
    public void showShareDialog(CharSequence[] items) {
        new android.app.AlertDialog.Builder(getContext())
                .setTitle(Utils.getLocalString("shareOptionsTitle", "Share"))
                .setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        String option = (String) ((AlertDialog)dialog).getListView().getItemAtPosition(which);
                        presenter.share(option);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public void onCloseShare() {
        unregisterSelectAllObserver();
        getAdapter().setCellViewState(CellViewState.NONE);
        presenter.onCloseShare();
    }

    @Override
    public void onSelectAll(boolean isChecked) {
        presenter.selectAll(isChecked);
    }

    @Override
    public void onSimpleSearch(String query) {
        presenter.search(query);
    }

    @Override
    public void onSort() {
        android.app.FragmentTransaction ft = ((Activity) getContext()).getFragmentManager().beginTransaction();
        SortFragment newFragment = new SortFragment();
        newFragment.setRefreshable(this);
        Bundle bundle = new Bundle();
        bundle.putString("advancedListId", advancedControl.getControlId());
        newFragment.setArguments(bundle);
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onAdvancedSearch() {
        // Same pattern as onSort, except the control id is passed under the key "guid".
        android.app.FragmentTransaction ft = ((Activity) getContext()).getFragmentManager().beginTransaction();
        AdvancedSearchFragment newFragment = new AdvancedSearchFragment();
        newFragment.setRefreshable(this);
        Bundle bundle = new Bundle();
        bundle.putString("guid", advancedControl.getControlId());
        newFragment.setArguments(bundle);
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onCancel() {
        onCloseShare();
    }

    @Override
    public void onDone() {
        toolbarView.setMode(0);
        getAdapter().setCellViewState(CellViewState.NONE);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean isShowShare() {
        // Share is offered only when the control enables it, a data source exists and at least one
        // row is loaded.
        return advancedControl.isShowShareButton() && dataSource != null && getAdapter() != null && getAdapter().getItemCount() > 0;
    }

    @Override
    public boolean isShowAdd() {
        // Add needs a data source, add permission and an add command, and is never offered for
        // FAVORITES data sources.
        return dataSource != null && advancedControl.isUserHasAddPermission() && dataSource.getDataSourceActionsProvider().isHasAddCommand()
            & (dataSource.getType() != DataSource.Type.FAVORITES);
    }

    @Override
    public boolean isShowEdit() {
        boolean showEdit = true;
        if (dataSource == null || getAdapter() == null) {
            showEdit = false;
        } else {
            boolean showAction = getAdapter().getItemCount() > 0;
            if ( !showAction || !(isShowUpdate() || isShowDelete()) ) {
                showEdit = false;
            }
        }
        return showEdit;
    }

    public boolean isShowUpdate(){
        // Call only when allowUpdate is true or a data source exists, since the data source's
        // actions provider is read here.
        return allowUpdate() && dataSource.getDataSourceActionsProvider().isHasUpdateCommand();
    }

    public boolean isShowDelete(){
        return allowDelete() && dataSource.getDataSourceActionsProvider().isHasDeleteCommand();
    }

    @Override
    public boolean isShowSelectAll() {
        // False when there is no adapter or it has no rows.
        return getAdapter() != null ? (getAdapter().getItemCount() > 0) : false;
    }

    protected abstract IAdvancedListSubView getSubView();

    /**
     * Receives search-start events from onSearchStarted.
     */
    public interface AdvancedListListener{
        void onSearchStarted(SBaseListView listView, String searchQuery);
    }
}
