/*
 * Shows a configured chart inside a frame, built from the chart control that the config returns
 * for this view's control id, and keeps it filled from the data source. refresh() swaps the layout
 * for a progress bar and sends one packed request with a query per axis data item. A
 * ChartDataSetLoader turns the results into data sets off the UI thread, then finishUpdate shows
 * either the chart or the empty message and notifies the listener. Auto-refresh reposts a runnable
 * on a main-thread handler, and data-source invalidations also trigger refresh. The chart area can
 * be saved as a JPEG for sharing or for the lazy value's path.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxisDataItem;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataQueryBase;
import com.solrafen.norranex.database.query.DataSourcePackedRequestResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.PackedDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.LazyView;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SChartValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SChartsView extends FrameLayout implements DataSourceInvalidateListener, LazyView, Refreshable, SView<SChartValue>, WantToAppMenu,
        OnChartListener {

    private static final String TAG = SChartsView.class.getSimpleName();

    private NorranexFrame frame;

    private LinearLayout container;
    private IChartSubView subView;
    private SChartLegendView legendView;
    private ChartControl chartControl;

    private TextView emptyView;
    private ProgressBar progressBar;
    private SChartValue value;
    private String controlId;
    /**
     * Defaults to DUMMY so finishUpdate has something to call before a listener is set; the null
     * check there is still needed because setSViewListener accepts null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private DatasourceItem datasourceItem;
    /**
     * Bound to the main looper, so DataUpdaterRunnable and the refresh it starts run on the UI
     * thread, where the views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while an auto-update loop is scheduled; startDataAutoUpdate checks it so that a
     * second call does not start a parallel loop.
     */
    private Runnable dataUpdaterRunnable = null;
    private SystemButton toolbarRefreshSwitch;
    /**
     * In minutes; DataUpdaterRunnable converts it to milliseconds, so 5 becomes 5 * 60 * 1000 =
     * 300000 ms. In AUTO mode toolbarInit replaces it with the control's interval.
     */
    private int autoRefreshInterval = 1; // 1 min interval
    /**
     * Starts false so that the first setAutoRefreshEnabled(true) in toolbarInit sees a change,
     * sets the label and starts the loop.
     */
    private boolean autoRefreshEnabled = false;

    public SChartsView(Context context) {
        super(context);
    }

    /**
     * init() is called only from here, so a view made with the bare constructor leaves
     * chartControl, container and subView null. The control id must be set before init, because
     * init looks the chart control up by that id.
     */
    public static SChartsView createView(Context context, ChartControl control, DatasourceItem datasourceItem) {
        SChartsView chartView = new SChartsView(context);
        chartView.setControlId(control.getControlId());
        chartView.setFrame(control.getFrame());
        chartView.setDatasourceItem(datasourceItem);
        chartView.init();
        return chartView;
    }

    /**
     * Order matters: the toolbar buttons are looked up inside the container that containerInit
     * creates, and initLegend adds the sub-view's chart view, so subViewInit must run first. The
     * listener is attached before the chart is created.
     */
    private void init() {
        Config config = NorranexApplication.getConfig();
        // The cast assumes the control registered under this id is a ChartControl; any other
        // control type throws ClassCastException here.
        chartControl = (ChartControl) config.getControlById(getControlId());
        containerInit();
        toolbarInit(config);
        subViewInit();
        initLegend();

        subView.setOnChartListener(this);
        subView.createChart(chartControl);
        subView.setChartAxis(chartControl.getChartAxisX(), chartControl.getChartAxisY());
        subView.setChartReplacer(new ChartReplacer(chartControl.getRatesExpression()));
    }

    private void containerInit() {
        AppTheme appTheme = NorranexApplication.getAppTheme();
        setBackgroundColor(appTheme.getBackgroundColor());
        Typeface typeface = StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana");
        // Inflated with attachToRoot false and added with addView at the end of this method, after
        // all of its children have been styled.
        FrameLayout mainLayout = (FrameLayout) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chart_layout, this, false);

        container = (LinearLayout) mainLayout.findViewById(R.id.chart_container);
        ViewGroup relativeLayout = (ViewGroup) container.findViewById(R.id.chart_view);
        relativeLayout.setBackgroundColor(appTheme.getBackgroundColor());

        // The title view is shown and styled only for a non-blank title; otherwise it keeps the
        // visibility given in the layout.
        if (!chartControl.getChartTitle().trim().isEmpty()) {
            TextView chartTitle = (TextView) mainLayout.findViewById(R.id.chart_title);
            chartTitle.setVisibility(VISIBLE);
            chartTitle.setText(chartControl.getChartTitle());
            chartTitle.setTypeface(typeface);
            chartTitle.setTextColor(appTheme.getForegroundColor());
        }
        emptyView = (TextView) mainLayout.findViewById(R.id.chart_empty_text);
        emptyView.setText(chartControl.getEmptyDataMessage());
        emptyView.setTypeface(typeface);
        emptyView.setTextColor(appTheme.getForegroundColor());
        emptyView.setBackgroundColor(appTheme.getBackgroundColor());

        progressBar = (ProgressBar) mainLayout.findViewById(R.id.chart_progress_bar);
        addView(mainLayout);
    }

    private void toolbarInit(Config config) {
        // The manual refresh button appears only on FRAME controls; FULL_SCREEN controls get the
        // same action as a menu item from getCustomMenuItem.
        if (ControlType.FRAME.equals(chartControl.getControlType()) && ChartUtils.ChartRefresh.MANUAL
                .equals(chartControl.getShowRefreshButton())) {
            SystemButton refreshButton = (SystemButton) container.findViewById(R.id.refresh_btn);
            refreshButton.setVisibility(VISIBLE);
            refreshButton.setText(Utils.getLocalString("refreshButton", "Refresh"));
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        }
        // Unlike the refresh and share buttons, the auto-refresh switch appears for any control
        // type.
        if (ChartUtils.ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            autoRefreshInterval = chartControl.getIntervalRefresh();
            toolbarRefreshSwitch = (SystemButton) container.findViewById(R.id.auto_refresh_btn);
            toolbarRefreshSwitch.setVisibility(VISIBLE);
            // The size is in pixels, (initTextSize - 2) * scale; for example a base of 16 at scale
            // 1.5 gives 21 px.
            toolbarRefreshSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) ((config.getInitTextSize() - 2f) * config.getScale()));
            Typeface typeface = StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");
            toolbarRefreshSwitch.setTypeface(typeface, typeface.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            toolbarRefreshSwitch.setTextColor(NorranexApplication.getAppTheme().getButtonTheme().getTextColor());
            // This starts the loop right away; the later startDataAutoUpdate call in
            // onAttachedToWindow finds dataUpdaterRunnable set and does nothing.
            setAutoRefreshEnabled(true);
            toolbarRefreshSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAutoRefreshEnabled(!autoRefreshEnabled);
                }
            });
        }
        if (ControlType.FRAME.equals(chartControl.getControlType()) && chartControl.isSharingEnabled()) {
            SystemButton shareButton = (SystemButton) container.findViewById(R.id.share_btn);
            shareButton.setVisibility(VISIBLE);
            shareButton.setText(Utils.getLocalString("shareButton", "Share"));
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls neither restart nor double the
     * loop. The label names the action the next click will take. It relies on
     * toolbarRefreshSwitch, which is only assigned in AUTO mode.
     */
    private void setAutoRefreshEnabled(boolean autoRefreshEnabled) {
        if (SChartsView.this.autoRefreshEnabled != autoRefreshEnabled) {
            SChartsView.this.autoRefreshEnabled = autoRefreshEnabled;
            toolbarRefreshSwitch.setText(SChartsView.this.autoRefreshEnabled
                    ? Utils.getLocalString("autoRefreshButtonOn", "Disable auto-refresh")
                    : Utils.getLocalString("autoRefreshButtonOff", "Enable auto-refresh"));
            if (SChartsView.this.autoRefreshEnabled) {
                startDataAutoUpdate();
            } else {
                stopDataAutoUpdate();
            }
        }
    }

    private void subViewInit() {
        // BAR and PIE get their own views; every other chart type falls back to a line chart.
        switch (chartControl.getChartType()) {
            case BAR:
                subView = new SBarChartView(getContext());
                break;
            case PIE:
                subView = new SPieChartView(getContext());
                break;
            default:
                subView = new SLineChartView(getContext());
        }
    }


    private void initLegend() {
        LinearLayout subViewContainer = (LinearLayout) container.findViewById(R.id.chart_container_view);
        subViewContainer.setBackgroundColor(NorranexApplication.getAppTheme().getBackgroundColor());
        // With no legend the chart fills the container and legendView stays null;
        // onStartLegendDraw checks the same condition before it touches legendView.
        if (ChartUtils.ChartLegendPosition.NONE.equals(chartControl.getLegendPosition())) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            subViewContainer.addView(subView.getChartView(), lp);
        } else {
            int pad = Utils.getPixelsFromDp(getContext(), 4);
            legendView = new SChartLegendView(getContext());
            legendView.setCustomBackground(chartControl.getLegendBgColor());
            // Kept hidden until onStartLegendDraw supplies a non-empty item list.
            legendView.setVisibility(View.GONE);

            LinearLayout.LayoutParams legendViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            legendViewParams.gravity = Gravity.CENTER_VERTICAL;
            // Zero width with weight 1 lets the chart take whatever horizontal space the
            // wrap-content legend leaves.
            LinearLayout.LayoutParams subViewParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);

            switch (chartControl.getLegendPosition()) {
                case LEFT:
                    subViewContainer.setOrientation(LinearLayout.HORIZONTAL);
                    legendViewParams.setMargins(0, 0, pad, 0);
                    legendView.setHasCenter(false);
                    subViewContainer.addView(legendView, legendViewParams);
                    subViewContainer.addView(subView.getChartView(), subViewParams);
                    break;
                case RIGHT:
                    subViewContainer.setOrientation(LinearLayout.HORIZONTAL);
                    legendViewParams.setMargins(pad, 0, 0, 0);
                    legendView.setHasCenter(false);
                    subViewContainer.addView(subView.getChartView(), subViewParams);
                    subViewContainer.addView(legendView, legendViewParams);
                    break;
                // Any other position puts the legend after the chart, centred horizontally; the
                // chart then takes the leftover height instead of width.
                default:
                    legendViewParams.setMargins(0, pad, 0, 0);
                    legendViewParams.gravity = Gravity.CENTER_HORIZONTAL;
                    subViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
                    // The legend grid is capped at 2 columns and 2 rows on phones and 3 by 3 on
                    // tablets.
                    int colorCount = 2;
                    if (Utils.isTablet()) {
                        colorCount = 3;
                    }
                    legendView.setMaxColumnCount(colorCount);
                    legendView.setMaxRowCount(colorCount);
                    legendView.setHasCenter(true);
                    subViewContainer.addView(subView.getChartView(), subViewParams);
                    subViewContainer.addView(legendView, legendViewParams);
                    break;
            }
        }
    }


    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SChartValue getValue() {
        // The value is created on first use, and the current chart title is copied into it on
        // every call.
        if (value == null) value = new SChartValue(getControlId());
        value.setTextValue(chartControl.getChartTitle());
        return value;
    }


    @Override
    public void setValue(SChartValue value) {
        // Stores the result of clone keyed by this view's control id rather than the argument
        // itself.
        this.value = value.clone(getControlId());
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void refresh() {
        // The progress state is shown before the filter check, so every path below must end in
        // finishUpdate to leave it.
        startUpdate();
        Config config = NorranexApplication.getConfig();
        // This local shadows the field and is read fresh from the config on each refresh.
        ChartControl chartControl = (ChartControl) config.getControlById(getControlId());

        // When the search filter is not ready, no query is sent and the view goes straight to its
        // empty state.
        if (!chartControl.isFilterReady(null)) {
            Log.d(TAG, "search filter is not ready");
            finishUpdate(true);
        } else {
            PackedDataQuery packedDataQuery = new PackedDataQuery();
            // A LinkedHashMap keeps the config order of the axis items, so the data sets come out
            // in that order. It is keyed by the command id that addQuery returns, which the loader
            // later uses to find each item's result.
            final Map<String, ChartAxisDataItem> queryBaseMap = new LinkedHashMap<>();
            for (ChartAxisDataItem chartAxisDataItem : chartControl.getChartAxisDataItems()) {
                DataQueryBase queryBase = chartControl.getSelectQuery(chartAxisDataItem);
                String commandId = packedDataQuery.addQuery(queryBase);
                queryBaseMap.put(commandId, chartAxisDataItem);
            }
            try {
                DataSourceManager manager = DataSourceManager.getInstance();
                manager.packedRequest(packedDataQuery, new AsyncHandler<DataSourcePackedRequestResult>() {
                    @Override
                    public void onSuccess(DataSourcePackedRequestResult dataSourcePackedRequestResult) {
                        // A new loader is made per result because an AsyncTask instance can be
                        // executed only once.
                        ChartDataSetLoader chartDataSetLoader = new ChartDataSetLoader(queryBaseMap);
                        chartDataSetLoader.execute(dataSourcePackedRequestResult);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "on refresh", e);
                        finishUpdate(true);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                finishUpdate(true);
            }
        }
    }

    private void startUpdate() {
        // Both the message and the chart are hidden while loading, so only the progress bar shows.
        emptyView.setVisibility(GONE);
        container.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * With empty true the message is shown and the chart hidden; with false it is the reverse. The
     * value's empty flag follows, and the listener is told only when it wants to receive changes.
     */
    private void finishUpdate(boolean empty) {
        progressBar.setVisibility(GONE);
        container.setVisibility(empty ? GONE : VISIBLE);
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        value.setEmpty(empty);

        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private void share() {
        File chartScreenshot = getChartBitmapFile();

        // Null means no bitmap could be captured or the file could not be created, so the user
        // only gets a toast.
        if (chartScreenshot == null) {
            Log.w(TAG, "Chart image is empty");
            Toast.makeText(getContext(), "Nothing to share", Toast.LENGTH_SHORT).show();
        } else {
            // The file is passed through FileUtils.convertUriForFileProvider so that the receiving
            // app is given that converted URI rather than the raw file.
            Intent shareIntent = new Intent(Intent.ACTION_SEND)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, FileUtils.convertUriForFileProvider(getContext(), chartScreenshot));
            getContext().startActivity(shareIntent);
        }
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        Config config = NorranexApplication.getConfig();
        ChartControl control = (ChartControl) config.getControlById(getControlId());
        List<CustomMenuItem> list = new ArrayList<>();
        // Only FULL_SCREEN controls get menu entries, mirroring the FRAME-only toolbar buttons;
        // any other type gets an immutable empty list.
        if (ControlType.FULL_SCREEN.equals(control.getControlType())) {
            if (ChartUtils.ChartRefresh.MANUAL.equals(control.getShowRefreshButton())) {
                CustomMenuItem itemRefresh = new CustomMenuItem();
                itemRefresh.title = Utils.getLocalString("refreshButton", "Refresh");
                itemRefresh.action = new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                };
                list.add(itemRefresh);
            }
            if (control.isSharingEnabled()) {
                CustomMenuItem itemSharing = new CustomMenuItem();
                itemSharing.title = Utils.getLocalString("shareButton", "Share");
                itemSharing.action = new Runnable() {
                    @Override
                    public void run() {
                        share();
                    }
                };
                list.add(itemSharing);
            }
        } else {
            list = Collections.emptyList();
        }

        return list;
    }

    @Override
    public void onValueTouched(DatasourceItem datasourceItem) {
    }

    @Override
    public void onStartLegendDraw(List<SChartLegendView.LegendItem> legendMap) {
        // legendView exists only when a legend position is set, so this guard keeps the callback
        // from touching a null legend.
        if (!ChartUtils.ChartLegendPosition.NONE.equals(chartControl.getLegendPosition())) {
            legendView.setLegendItems(legendMap);
            // a legend without items (no numeric values) can't measure itself
            legendView.setVisibility(legendMap.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ties the auto-refresh loop to the window, so a detached chart stops querying and resumes
        // on re-attach.
        if (ChartUtils.ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            startDataAutoUpdate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (ChartUtils.ChartRefresh.AUTO.equals(chartControl.getShowRefreshButton())) {
            stopDataAutoUpdate();
        }
    }

    public void startDataAutoUpdate() {
        if (dataUpdaterRunnable == null) {
            dataUpdaterRunnable = new DataUpdaterRunnable();
            // post rather than postDelayed, so the first auto-refresh runs right away and later
            // ones follow each interval.
            handler.post(dataUpdaterRunnable);
        }
    }

    public void stopDataAutoUpdate() {
        handler.removeCallbacks(dataUpdaterRunnable);
        // Clearing the field lets a later startDataAutoUpdate create and post a fresh loop.
        dataUpdaterRunnable = null;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys,
                                        Map<String, String> values) {
        Config config = NorranexApplication.getConfig();
        ChartControl control = (ChartControl) config.getControlById(getControlId());
        // Only invalidations of this control's own data source cause a reload.
        if (dataSourceId == control.getDataSourceId()) {
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                // refresh changes views, so calls from other threads are moved onto the UI thread
                // with post.
                post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }
    }

    /**
     * Reschedules itself after every run, even while hidden, so the loop keeps ticking but only
     * queries when this view's own visibility is VISIBLE. It ends only through stopDataAutoUpdate.
     */
    private class DataUpdaterRunnable implements Runnable {
        @Override
        public void run() {
            if (getVisibility() == View.VISIBLE) {
                refresh();
            }
            // With the default interval of 1 this is 1 * 60 * 1000 = 60000 ms.
            handler.postDelayed(this, autoRefreshInterval * 60 * 1000);
        }
    }

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        Log.d(TAG, "getLazyValue");
        // A null callback is rejected at once rather than failing after the screenshot work.
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null");
        }
        // getValue returns the value field itself, so the path and flags set below through value
        // land in sChartValue.
        SChartValue sChartValue = getValue();

        // A screenshot is taken only when the last load found data; an empty value is handed back
        // unchanged.
        if (!sChartValue.isEmpty()) {
            File chartScreenShot = getChartBitmapFile();
            if (chartScreenShot == null || !chartScreenShot.exists()) {
                value.setEmpty(true);
            } else {
                value.setPath(chartScreenShot.getAbsolutePath());
                value.setEmpty(false);
            }
        }
        callback.onValueReceived(sChartValue);
    }

    /**
     * Hidden (GONE) views are rendered off-screen with the frame's help; visible ones are read
     * from the drawing cache. The image is saved as a JPEG named after the control id in the app's
     * downloads storage.
     */
    public File getChartBitmapFile() {
        LinearLayout chartView = (LinearLayout) container.findViewById(R.id.chart_view);
        Bitmap chartBitmap = null;
        if (getVisibility() == View.GONE) {
            try {
                chartBitmap = ViewUtils.getBitmapFromInvisibleView(chartView, getFrame());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // The old drawing-cache setting is restored afterwards so that capturing a screenshot
            // leaves the view's caching as it was.
            final boolean oldDrawingCacheSetting = chartView.isDrawingCacheEnabled();
            chartView.setDrawingCacheEnabled(true);
            Bitmap tempBitmap = chartView.getDrawingCache();
            if (tempBitmap != null) {
                // A copy is made because the cache bitmap belongs to the view and can be released
                // when caching is switched back off.
                chartBitmap = Bitmap.createBitmap(tempBitmap);
            }
            chartView.setDrawingCacheEnabled(oldDrawingCacheSetting);
        }

        File chartScreenShot = null;
        if (chartBitmap != null) {
            try {
                chartScreenShot = InternalStorageProvider.getInstance().getAppStorage().downloads().newFile(controlId + ".jpg");
                Utils.saveBitmapToFile(chartScreenShot, chartBitmap);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // The bitmap is recycled in finally, whether or not the save worked, since it is
                // needed only for writing the file.
                if (!chartBitmap.isRecycled()) {
                    chartBitmap.recycle();
                }
            }
        }
        return chartScreenShot;
    }

    /**
     * Converts the query results to data sets in doInBackground, then applies them on the UI
     * thread in onPostExecute.
     */
    private class ChartDataSetLoader extends AsyncTask<DataSourcePackedRequestResult, Void, List<ChartDataSet>> {
        private Map<String, ChartAxisDataItem> queryMap;

        public ChartDataSetLoader(Map<String, ChartAxisDataItem> queryMap) {
            this.queryMap = queryMap;
        }

        @Override
        protected List<ChartDataSet> doInBackground(DataSourcePackedRequestResult... packedRequestResults) {
            DataSourcePackedRequestResult packedRequestResult = packedRequestResults[0];
            // A failed packed request yields an empty list, which onPostExecute turns into the
            // empty state.
            return !packedRequestResult.isSuccess() ? Collections.<ChartDataSet>emptyList() : getDataSet(packedRequestResult);
        }

        @Override
        protected void onPostExecute(List<ChartDataSet> chartDataSetList) {
            super.onPostExecute(chartDataSetList);
            // The sub-view gets new data sets only when there are some; otherwise the chart is
            // hidden by finishUpdate.
            if (!chartDataSetList.isEmpty()) {
                subView.setChartDataSets(chartDataSetList);
            }
            finishUpdate(chartDataSetList.isEmpty());
        }

        private List<ChartDataSet> getDataSet(DataSourcePackedRequestResult packedRequestResult) {
            List<ChartDataSet> chartDataSetList = new ArrayList<>();

            for (Map.Entry<String, ChartAxisDataItem> entry : queryMap.entrySet()) {
                ChartAxisDataItem dataItem = entry.getValue();

                // Each axis item's result is fetched by the command id it was queued under; failed
                // results are skipped without error.
                DataSourceSelectResult selectResult = (DataSourceSelectResult) packedRequestResult.getResultFor(entry.getKey());
                if (selectResult.isSuccess()) {
                    ChartDataSet chartDataSet = new ChartDataSet();

                    List<ChartDataSet.ChartDataValue> values = new ArrayList<>();
                    for (DatasourceItem item : selectResult.getItems()) {
                        // Rows flagged as deleted are left out of the chart.
                        if (!item.isNorranexIsDeleted()) {
                            SValue valueX = item.getValues().get(dataItem.getFieldIdX());
                            SValue valueY;
                            // With aggregates, Y is read from the field of the first aggregate
                            // function the map's iterator returns, and any further functions are
                            // ignored; otherwise the plain Y field id is used.
                            if (dataItem.getAggregates() != null && dataItem.getAggregates().getAggregateFunctions() != null) {
                                Map.Entry<String, AggregateFunction> itemEntry = dataItem.getAggregates().getAggregateFunctions().entrySet().iterator().next();
                                String fieldName = itemEntry.getValue().getFieldName();
                                valueY = item.getValues().get(fieldName);
                            } else {
                                valueY = item.getValues().get(dataItem.getFieldIdY());
                            }
                            // Points whose X value is empty are dropped, so an item with only such
                            // rows produces no data set.
                            if (!valueX.isEmpty()) values.add(new ChartDataSet.ChartDataValue(valueX, valueY));
                        }
                    }
                    // Data sets without points are left out, so there can be fewer series than
                    // axis items, and if every one is empty the chart shows its empty message.
                    if (!values.isEmpty()) {
                        chartDataSet.setValue(values);
                        chartDataSet.setColor(dataItem.getLineColor());
                        chartDataSet.setLabel(dataItem.getDataTitle());
                        chartDataSet.setLineType(dataItem.getLineType());
                        chartDataSet.setMarkerType(dataItem.getMarkerType());
                        chartDataSetList.add(chartDataSet);
                    }
                }
            }
            return chartDataSetList;
        }
    }
}
