/*
 * Shows datasource items as pins on a Google map inside a form, with a toolbar to add, edit,
 * delete, refresh, search, share a snapshot and switch to a list. When the map container reports
 * the map ready, mapCreated builds a DataSourceAdapter from the control's search filter. The
 * adapter's load callbacks feed items into createMarker, which records each marker id against its
 * item in the data map and fits the camera around the pins. Selecting a marker enables the edit
 * and delete buttons and stores the Marker in their tags. Fullscreen toggling and state saving
 * keep layout, map type and parent scroll in a chain of ScreenState objects, and location updates
 * arrive over EventBus while the view is attached.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.interfaces.GoogleMapListener;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.DataSourceAdapter;
import com.solrafen.norranex.ui.listeners.AdvancedSearchClickListener;
import com.solrafen.norranex.ui.listeners.MapViewChangeListener;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.norranex.ui.view.CanSaveState;
import com.solrafen.norranex.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.LockableScrollView;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.StateBundle;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.InputHistoryManager;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.Subscription;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * One FrameLayout that is its own click handler, map listener, adapter listener, annotation
 * listener and map container listener, so every callback reads and writes the same fields (data,
 * currentOpenedMarkerHash, the button tags).
 */
public class AdvancedMapView extends FrameLayout implements View.OnClickListener, GoogleMapListener,
        HasSerializableState, Refreshable, DataSourceAdapter.Listener, CanSaveState, SView,
        AnnotationView.Listener, SMapViewContainer.OnMapContainerListener {

    private static final String TAG = AdvancedMapView.class.getName();

    /**
     * Keyed by the id that map.addMarker gives each pin, pointing to the item that pin shows.
     * createMarker fills it, clearMap empties it and removeMarker drops single entries. The
     * current-position marker and search-area stars are not stored, so lookups for them return
     * null.
     */
    protected Map<String, DatasourceItem> data;
    private Context context;
    private Config config;
    private NorranexFrame frame;
    private DatasourceItem parentDatasourceItem;
    /**
     * Stroke and fill use the same RGB; the stroke is opaque and the fill has alpha 100 out of
     * 255, so the map stays visible under the accuracy area.
     */
    private int accuracyStrokeColor = Color.argb(255, 130, 182, 228);
    private int accuracyFillColor = Color.argb(100, 130, 182, 228);
    /**
     * Only setDrawCurrentAccuracyCircle changes this flag. It must be true before createMarker
     * runs, because the circle is created only there; setCurrentLoc merely moves an existing one.
     */
    private boolean drawCurrentAccuracyCircle = false;
    /**
     * Handles kept so setCurrentLoc can move or hide the dot and circle without redrawing;
     * clearMap wipes the map but does not reset these two fields.
     */
    private Circle currentAccuracyCircle;
    private Marker currentPositionMarker;
    /**
     * Camera moves queued by loadState while the map is not yet available; doAfterMarkersCreation
     * posts and empties them on the next createMarker pass.
     */
    private List<Runnable> afterMarkersCreation = new ArrayList<>();
    /**
     * Read by renderView to decide whether the toolbar and bottom button wrappers of a FRAME
     * control are shown; set by makeFullScreen and restoreScreenState.
     */
    private boolean isInFullScreen = false;
    /**
     * Starts as the normal map type; it reaches the map only in mapCreated, since setGoogleMapType
     * just stores it, and it is copied into each ScreenState.
     */
    private int mapType;
    private SystemButton addButton;
    private SystemButton editButton;
    private SystemButton deleteButton;
    private SystemButton refreshButton;
    private ImageButton fullscreenButton;
    private ImageButton bottomMenuButton;
    private View bottomMenu;
    /**
     * Seeded from the application's last location in the constructor (may be null) and replaced on
     * each UpdateLocation event.
     */
    private Location currentLoc;
    private DataSourceAdapter dataSourceAdapter;
    private View overlay;
    /**
     * Created in onAttachedToWindow and released in onDetachedFromWindow.
     */
    private Subscription subscription;
    /**
     * Id of the selected marker, or null when nothing is selected; getState saves it as
     * openedMarker and loadState restores it.
     */
    private String currentOpenedMarkerHash;
    /**
     * Set when refresh runs before the map exists, so mapCreated knows to call refresh once the
     * adapter is built.
     */
    private boolean refreshAfterCreated = false;
    private SystemButton advanceSearchButton;
    private SystemButton viewButton;
    private SystemButton listButton;
    private SystemButton shareButton;
    private LinearLayout simpleSearchToolbar;
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarSimpleSearchButton;
    /**
     * One shared requestor, handed to the SViewFactory, the DataSourceAdapter and the button
     * action factory.
     */
    private NewNorranexRequestor requestor;
    protected AdvancedMapControl advancedMapControl;
    /**
     * Hosts the map and the annotation popup; getGoogleMap reads the map through it.
     */
    private SMapViewContainer mapView;


    /**
     * Builds the view tree in a fixed order: widgets are looked up first because renderView and
     * addListeners touch them, the map container goes to index 0 of its wrapper so the wrapper's
     * other children draw over it, and the progress overlay is added last so it covers the map and
     * toolbars.
     */
    public AdvancedMapView(Context context, AdvancedMapControl advancedControl) {
        super(context);
        this.context = context;
        this.advancedMapControl = advancedControl;
        this.data = new HashMap<>();
        this.config = NorranexApplication.getConfig();
        this.frame = advancedControl.getFrame();
        this.mapType = GoogleMap.MAP_TYPE_NORMAL;

        // The context must be an Activity; the cast and the fullscreen code depend on it.
        Activity activity = (Activity) context;
        activity.getLayoutInflater().inflate(R.layout.advanced_map, this, true);

        advanceSearchButton = (SystemButton) findViewById(R.id.btn_advanced_search);
        addButton = (SystemButton) findViewById(R.id.btn_add);
        editButton = (SystemButton) findViewById(R.id.btn_edit);
        deleteButton = (SystemButton) findViewById(R.id.delete);
        refreshButton = (SystemButton) findViewById(R.id.refresh);
        shareButton = (SystemButton) findViewById(R.id.share_button);
        listButton = (SystemButton) findViewById(R.id.list_button);
        viewButton = (SystemButton) findViewById(R.id.view_button);

        fullscreenButton = (ImageButton) findViewById(R.id.expand_to_full_screen_button);
        bottomMenuButton = (ImageButton) findViewById(R.id.bottom_menu_button);
        bottomMenu = findViewById(R.id.bottom_menu);
        this.currentLoc = NorranexApplication.getInstance().getLocation();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attach set to false so it can be added after all other children, at the
        // top of the z-order.
        overlay = layoutInflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        // Hidden until onDataLoadingStarted shows it.
        setVisibilityOverlay(View.GONE);

        simpleSearchToolbar = (LinearLayout) findViewById(R.id.simpleSearchToolbar);
        simpleSearchToolbar.setVisibility(View.GONE);

        // The search field is built in code; its history is keyed by the control id, the same key
        // simpleSearch uses in addInputHistory, so each map control keeps its own search history.
        toolbarSearchField = new SEditTextView(getContext(), "defaultInputTheme");
        toolbarSearchField.setHistoryEnabled(true);
        InputHistoryManager.setInputHistory(advancedControl.getControlId(), toolbarSearchField);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        toolbarSearchField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSearchField);

        toolbarSimpleSearchButton = new SystemButton(getContext());
        toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSimpleSearchButton);
        requestor = NewNorranexRequestor.getSharedInstance();
        // The annotation factory gets this view as listener, which is how popup button clicks
        // reach onViewClick.
        AnnotationViewFactory annotationViewFactory =
                createAnnotationView();
        mapView = new SMapViewContainer(context, annotationViewFactory);
        // getMarkerHeightWithoutGap ignores its argument and returns 39 dp in pixels, e.g. 78 px
        // at density 2.0; the container receives that value.
        int markerHeightWithoutGap = getMarkerHeightWithoutGap("");
        mapView.setMarkerHeight(markerHeightWithoutGap);
        mapView.setAdvancedMapView(this);
        FrameLayout mapWrapperLayout = (FrameLayout) findViewById(R.id.map_wrapper_layout);
        mapWrapperLayout.addView(mapView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        renderView();
        addListeners();
        // Added last so the overlay lies over every other child of this FrameLayout.
        addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered only after every field is set, so callbacks such as mapCreated find the
        // widgets and requestor in place.
        mapView.setMapContainerListener(this);
    }

    /**
     * A fresh SViewFactory shares the requestor, so views built inside annotation popups use the
     * same network instance as the rest of the map.
     */
    private AnnotationViewFactory createAnnotationView() {
        SViewFactory viewFactory = new SViewFactory(context, requestor);
        return new AnnotationViewFactory(getContext(), advancedMapControl,
                config, viewFactory, this);
    }

    /**
     * The parent item is set after construction; mapCreated uses it as the query's parent, addPin
     * attaches it to new items and openListView passes it on.
     */
    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem datasourceItem) {
        AdvancedMapView advancedMapView = new AdvancedMapView(context, control);
        advancedMapView.setParentDatasourceItem(datasourceItem);
        return advancedMapView;
    }

    /**
     * Registers for EventBus location events and starts the provider's location check. The context
     * must be an RxPermissionDispatcherActivity; the subscriber ignores every emission, so the
     * subscription only keeps the check running until detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
        subscription = LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) getContext()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Boolean aBoolean) {
            }
        });
    }

    /**
     * Mirrors onAttachedToWindow: the location subscription is cancelled and the EventBus
     * registration is removed.
     */
    @Override
    protected void onDetachedFromWindow() {
        subscription.unsubscribe();
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Layout and camera state go through getState and saveState instead of the parcel.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * Draws one batch of pins. A single bounds builder collects the current position, every
     * located item and each search-area centre; the queued runnables are posted; then the camera
     * is animated to fit the bounds with 15 px padding in the container's size. Because the
     * runnables are posted, they run after this animateCamera call, and moveCameraToPosition stops
     * the animation, so a camera restored by loadState wins over the fit.
     */
    public void createMarker(List<DatasourceItem> data) {
        GoogleMap map = getGoogleMap().get();
        if (map == null) {
            showUnavailableMapMessage();
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            createCurrentPositionMarker(map, builder);
            doBeforeMarkerCreation();
            for (DatasourceItem item : data) {
                createMarker(item, builder, map);
            }
            List<WhereItem> searchQueryItems = advancedMapControl.getAdvancedSearchWhereItems();
            if (searchQueryItems != null) {
                createSearchAreaOnMap(map, builder, searchQueryItems);
            }
            doAfterMarkersCreation();
            LatLngBounds bounds;
            try {
                // build throws IllegalStateException when nothing was included (no location, no
                // located item, no search area); bounds then stays null and the camera is left
                // where it is.
                bounds = builder.build();
            } catch (IllegalStateException e) {
                bounds = null;
            }
            // A GONE view skips the fit so no animation is started for a map that is not shown.
            if (bounds != null && getVisibility() != View.GONE) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapView.getWidth(), mapView.getHeight(), 15));
            }
        }
    }

    /**
     * Adds one pin for an item whose value under the control's location field is a non-empty
     * SLocationValue; any other value type fails the cast, and items without a location return
     * null and are not stored. The builder may be null to skip bounds. A fixed pinIcon wins over
     * the per-item pinIconField, and only an SImageValue supplies a path.
     */
    protected Marker createMarker(DatasourceItem data, LatLngBounds.Builder builder, GoogleMap map) {
        SLocationValue location = (SLocationValue) data.getValues().get(advancedMapControl.getLocationFieldId());
        Marker marker = null;
        if (location != null && !location.isEmpty()) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
            marker = map.addMarker(markerOptions);
            // Storing by marker id is what lets clicks, edit, delete and annotations find the item
            // again.
            this.data.put(marker.getId(), data);
            if (builder != null) {
                builder.include(marker.getPosition());
            }
            String pinIconUrl = null;
            if (advancedMapControl.getPinIcon() != null) {
                pinIconUrl = advancedMapControl.getPinIcon();
            } else if (advancedMapControl.getPinIconField() != null) {
                SValue value = data.getValues().get(advancedMapControl.getPinIconField());
                if (value instanceof SImageValue) {
                    pinIconUrl = ((SImageValue) value).getPath();
                }
            }
            // The default drawable stays until the image arrives; it is loaded asynchronously as a
            // 39 dp square, fit inside, and PinLoaderListener swaps it onto the marker.
            if (StringUtils.isNotBlank(pinIconUrl)) {
                int size = Utils.getPixelsFromDp(getContext(), 39);
                ImageSize imageSize = new ImageSize(size, size);
                ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);
                ImageLoader.getInstance().displayImage(pinIconUrl, imageAware, new PinLoaderListener(marker));
            }
        }
        return marker;
    }

    /**
     * For each where item with a non-empty location variable, draws a circle of the searched
     * distance and a star at its centre, and adds the centre to the bounds. The distance must
     * parse as a double and distanceUnit must be present, or the exception escapes to
     * createMarker.
     */
    private void createSearchAreaOnMap(GoogleMap map, LatLngBounds.Builder builder, List<WhereItem> searchQueryItems) {
        for (WhereItem item : searchQueryItems) {
            if (!StringUtils.isEmpty(item.getQueryVarValue("location"))) {
                SLocationValue fieldLocation = LocationUtils.parseLocation(item.getQueryVarValue("location"), null);
                double lat = fieldLocation.getLatitude();
                double lng = fieldLocation.getLongitude();
                double radius = Double.valueOf(item.getQueryVarValue("distance"));
                // Circle radii are metres: a distance of 2 with unit Miles goes through mi2km and
                // then km2m, while 2 with any other unit goes only through km2m, so it is read as
                // kilometres.
                if (item.getQueryVarValue("distanceUnit").equals("Miles")) {
                    radius = DistanceUtils.mi2km(radius);
                }
                radius = DistanceUtils.km2m(radius);
                LatLng latLng = new LatLng(lat, lng);
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(latLng)
                        .radius(radius)
                        .strokeColor(NorranexApplication.getAppTheme().getBackgroundColor());
                map.addCircle(circleOptions);
                // The star is anchored at 0.5, 0.5 so its middle, not its bottom edge, sits on the
                // search point; it is not stored in data, so tapping it finds no item.
                map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .anchor((float) 0.5, (float) 0.5)
                        .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
                builder.include(latLng);
            }
        }
    }

    /**
     * Runs only when a location is known. Adds the blue dot and, when enabled, a circle whose
     * radius is the Location accuracy in metres, then includes the position in the bounds so the
     * camera fit always contains the user.
     */
    private void createCurrentPositionMarker(GoogleMap map, LatLngBounds.Builder builder) {
        if (currentLoc != null) {
            double latitude = currentLoc.getLatitude();
            double longitude = currentLoc.getLongitude();
            LatLng currentPosition = new LatLng(latitude, longitude);
            currentPositionMarker = map.addMarker(new MarkerOptions()
                    .position(currentPosition)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot))
            );
            if (drawCurrentAccuracyCircle) {
                float accuracy = currentLoc.getAccuracy();
                CircleOptions accuracyCircleOptions = new CircleOptions()
                        .center(currentPosition)
                        .radius(accuracy)
                        .strokeColor(accuracyStrokeColor)
                        .fillColor(accuracyFillColor)
                        .strokeWidth(2.0f);
                currentAccuracyCircle = map.addCircle(accuracyCircleOptions);
            }
            builder.include(currentPosition);
        }
    }

    /**
     * A null detail control does nothing. When interstitial ads are enabled for detail views, the
     * application's counter is raised by one before the detail form is pushed with the item; the
     * item itself may be null if the marker had no entry in data.
     */
    protected void showDetails(UniversalForm listDetail, DatasourceItem item) {
        if (listDetail != null) {
            NorranexApplication norranexApplication = NorranexApplication.getInstance();
            InterstitialAdSettings interstitialAdSettings =
                    NorranexApplication.getConfig().getInterstitialAdSettings();
            if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnDetailViews()) {
                int adBoundsCount = norranexApplication.getAdBoundsCount();
                norranexApplication.setAdBoundsCount(++adBoundsCount);
            }

            SFormValue formValue = new SFormValue(listDetail.getControlId());
            formValue.setDatasourceItem(item);
            Bundle args = new Bundle();
            args.putString("parentControlId", getControlId());
            NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, args);
        }
    }

    /**
     * Empty hook for subclasses; it runs after the current-position marker and before the item
     * pins.
     */
    protected void doBeforeMarkerCreation() {

    }

    /**
     * Each queued runnable is posted to the UI queue and removed through the iterator, so it runs
     * once and the list is not modified outside the iterator during the loop.
     */
    protected void doAfterMarkersCreation() {
        for (Iterator<Runnable> iterator = afterMarkersCreation.iterator(); iterator.hasNext(); ) {
            Runnable runnable = iterator.next();
            post(runnable);
            iterator.remove();
        }
    }

    /**
     * Applies the control's flags to the toolbar. Add, edit, delete and share are only ever
     * switched to VISIBLE here, so their hidden state comes from the layout. The
     * edit/delete/refresh bar is shown when any of add, edit, delete or refresh is shown. Every
     * call, including the ones after fullscreen changes, sets edit and delete disabled;
     * setCurrentMarker is what enables them.
     */
    protected void renderView() {
        boolean isSearchable = advancedMapControl.isSearchable();
        this.advanceSearchButton.setVisibility(isSearchable && advancedMapControl.isShowAdvancedSearchButton() ? View.VISIBLE : View.GONE);
        this.simpleSearchToolbar.setVisibility(advancedMapControl.isShowSimpleSearch() ? View.VISIBLE : View.GONE);
        AppTheme appTheme = NorranexApplication.getAppTheme();

        final View searchSendBar = findViewById(R.id.search_send_bar);
        searchSendBar.setBackgroundColor(appTheme.getBackgroundColor());
        searchSendBar.setVisibility(View.VISIBLE);
        View advancedSearchAndEdit = findViewById(R.id.advanc_search_and_edit);
        advancedSearchAndEdit.setBackgroundColor(appTheme.getBackgroundColor());
        if (advancedMapControl.isUserHasAddPermission()) {
            advancedSearchAndEdit.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
        if (advancedMapControl.isUserHasUpdatePermission() ||
                advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndEdit.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            editButton.setEnabled(false);
        }
        if (advancedMapControl.isUserHasDeletePermission() ||
                advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndEdit.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(false);
        }
        if (advancedMapControl.isShowRefreshButton()) {
            refreshButton.setVisibility(View.VISIBLE);
            advancedSearchAndEdit.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.GONE);
        }
        if (advancedMapControl.isShowShareButton()) {
            shareButton.setVisibility(View.VISIBLE);
        }
        bottomMenu.setBackgroundColor(appTheme.getBackgroundColor());
        bottomMenuButton.setVisibility(View.VISIBLE);
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        editButton.setText(Utils.getLocalString("editButton"));
        deleteButton.setText(Utils.getLocalString("deleteButton"));
        advanceSearchButton.setText(Utils.getLocalString("advSearchButton", "Advanced Search"));
        viewButton.setText(Utils.getLocalString("mapButton", "Map view"));
        listButton.setText(Utils.getLocalString("List", "List"));
        shareButton.setText(Utils.getLocalString("shareButton", "Share"));
        // Only a FRAME control can go fullscreen; embedded it hides the toolbar and bottom button
        // wrappers, fullscreen shows them.
        if (ControlType.FRAME.equals(advancedMapControl.getControlType())) {
            fullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setOnClickListener(this);
            if (!isInFullScreen) {
                findViewById(R.id.toolbar_wrapper).setVisibility(View.GONE);
                findViewById(R.id.bottom_buttons_wrapper).setVisibility(View.GONE);
            } else {
                findViewById(R.id.toolbar_wrapper).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_buttons_wrapper).setVisibility(View.VISIBLE);
            }
        } else {
            fullscreenButton.setVisibility(View.GONE);
        }
    }

    /**
     * Most buttons route to onClick; advanced search and the map-type button have their own
     * listeners. MapViewChangeListener receives the current mapType value, not a live link to the
     * field. The simple-search listeners are added only when simple search is shown.
     */
    private void addListeners() {
        refreshButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        bottomMenuButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        advanceSearchButton.setOnClickListener(
                new AdvancedSearchClickListener(advancedMapControl, this));
        viewButton.setOnClickListener(new MapViewChangeListener(mapType, this));
        if (advancedMapControl.isShowSimpleSearch()) {
            toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the search action is consumed; returning false for other actions leaves
                    // them to the default editor handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        simpleSearch(v.getText().toString());
                        toolbarSearchField.clearFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            toolbarSearchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Clearing the field runs a search with an empty query right away, without
                    // waiting for the search action.
                    if (StringUtils.isEmpty(charSequence)) {
                        simpleSearch("");
                        toolbarSearchField.clearFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            toolbarSimpleSearchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    simpleSearch(toolbarSearchField.getText().toString());
                    toolbarSearchField.clearFocus();
                }
            });
        }
    }

    /**
     * Closes the annotation and clears the selection first so edit and delete are disabled, then
     * deletes the item by datasource id and primary key. Any failure, including a marker with no
     * item in data, is logged and the marker is still removed from the map and from data.
     */
    protected void removeMarker(Marker marker) {
        mapView.hideAnnotationView();
        setCurrentMarker(null);
        String id = marker.getId();
        DatasourceItem item = data.get(id);
        try {
            DataSourceRemoveResult remove = DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
            Log.d(TAG, remove.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        data.remove(id);
        marker.remove();
    }

    /**
     * Builds a new form value with a random guid as control id on each call; returns null for
     * markers with no item, such as the current-position dot or search-area stars.
     */
    public SFormValue getAnnotationFormValue(String id) {
        SFormValue annotationFormValue;
        DatasourceItem item = data.get(id);
        if (item == null) {
            annotationFormValue = null;
        } else {
            annotationFormValue = new SFormValue(Utils.guid());
            annotationFormValue.setDatasourceItem(item);
        }
        return annotationFormValue;
    }

    /**
     * Pushes the update form in mode 2 with the item, passing this control's id as
     * parentControlId.
     */
    protected void onItemEdit(DatasourceItem item) {
        SFormValue formValue = new SFormValue(advancedMapControl.getUpdateFormControlId());
        formValue.setMode(2);
        formValue.setDatasourceItem(item);
        Bundle args = new Bundle();
        args.putString("parentControlId", advancedMapControl.getControlId());
        NorranexApplication.getFormManager().pushForm(formValue,
                FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, args);
    }

    /**
     * Entering fullscreen saves the current layout as a ScreenState under tag key -123, linked to
     * any state already there, then swaps in a zero frame, sizes the view to the measured size of
     * the fragment tagged mainFragment at 0,0, scrolls a LockableScrollView grandparent to the top
     * and locks it, and brings the view to the front. A fragment with that tag must exist.
     */
    private void makeFullScreen(boolean isFullscreen) {
        if (isFullscreen) {
            ScreenState screenState = saveScreenState();
            fullscreenButton.setTag(-123, screenState);
            Activity activity = (Activity) context;
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("mainFragment");
            frame = new NorranexFrame(0.0d, 0.0d, 0.0d, 0.0d);
            setLayoutParams(new ExpandableAbsoluteLayout.LayoutParams(fragment.getView().getMeasuredWidth(),
                    fragment.getView().getMeasuredHeight(), 0, 0, true));
            getParent().requestLayout();
            if (getParent() != null && getParent().getParent() != null && getParent().getParent() instanceof LockableScrollView) {
                ((LockableScrollView) getParent().getParent()).scrollTo(0, 0);
                ((LockableScrollView) getParent().getParent()).setScrollingEnabled(false);
                ((LockableScrollView) getParent().getParent()).requestLayout();
            }
            bringToFront();
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            isInFullScreen = true;
            renderView();
        } else {
            // Leaving reads the state saved on entry; restoreScreenState then puts that state's
            // prevScreenState back under the key, popping one level.
            ScreenState screenState = (ScreenState) fullscreenButton.getTag(-123);
            restoreScreenState(screenState);
        }
    }


    /**
     * Copies the layout params, which must be ExpandableAbsoluteLayout.LayoutParams, together with
     * map type, frame and, when the grandparent is a LockableScrollView, its scroll offset and
     * lock state. prevScreenState links the state currently under tag -123, so saved states form a
     * stack. getState and saveState use it too.
     */
    private ScreenState saveScreenState() {
        ScreenState screenState = new ScreenState();
        ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams) getLayoutParams();
        screenState.left = lp.x;
        screenState.top = lp.y;
        screenState.width = lp.width;
        screenState.height = lp.height;
        screenState.mapType = mapType;
        screenState.frame = getFrame();

        if (getParent() != null && getParent().getParent() != null && getParent().getParent() instanceof LockableScrollView) {
            screenState.parentScrollY = ((LockableScrollView) getParent().getParent()).getScrollY();
            screenState.isParentScrollable = ((LockableScrollView) getParent().getParent()).isScrollable();
        }
        screenState.prevScreenState = (ScreenState) fullscreenButton.getTag(-123);
        screenState.isFullscreen = isInFullScreen;
        return screenState;
    }

    /**
     * Rebuilds layout params and frame from the saved values, restores the parent's scroll and
     * lock, stores the map type, and pops the tag stack. The parent must be non-null. Setting the
     * plain tag to the inverse of the restored flag keeps openFullscreen in step: restoring an
     * embedded state leaves true, so the next click enters fullscreen.
     */
    private void restoreScreenState(ScreenState screenState) {
        isInFullScreen = screenState.isFullscreen;
        ExpandableAbsoluteLayout.LayoutParams lp = new ExpandableAbsoluteLayout.LayoutParams(screenState.width,
                screenState.height, screenState.left, screenState.top, isInFullScreen);
        frame = screenState.frame;
        if (getParent() != null && getParent().getParent() != null && getParent().getParent() instanceof LockableScrollView) {
            ((LockableScrollView) getParent().getParent()).setScrollingEnabled(screenState.isParentScrollable);
            ((LockableScrollView) getParent().getParent()).scrollTo(0, screenState.parentScrollY);
        }
        setLayoutParams(lp);
        getParent().requestLayout();
        // setGoogleMapType only stores the value; the map itself is not changed here.
        setGoogleMapType(screenState.mapType);
        fullscreenButton.setTag(-123, screenState.prevScreenState);
        fullscreenButton.setTag(!isInFullScreen);

        if (isInFullScreen) {
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            bringToFront();
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_action_full_screen);
        }
        renderView();
    }

    /**
     * A null marker clears the selection. A marker missing from data yields a null item, which
     * disables both buttons. The Marker goes into both button tags so onClick can read it back.
     */
    protected void setCurrentMarker(Marker marker) {
        currentOpenedMarkerHash = marker != null ? marker.getId() : null;
        DatasourceItem item = currentOpenedMarkerHash != null ? data.get(currentOpenedMarkerHash) : null;
        editButton.setEnabled(isAllowItemEdit(item));
        deleteButton.setEnabled(isAllowItemDelete(item));
        editButton.setTag(marker);
        deleteButton.setTag(marker);
    }

    /**
     * Edit is allowed for a known item when the user has update permission or owns the item under
     * the control's owner rule.
     */
    private boolean isAllowItemEdit(DatasourceItem item) {
        return item != null && (advancedMapControl.isUserHasUpdatePermission()
                || hasAllowChangeToOwner(item.getNorranexUserId()));
    }

    /**
     * Same rule as isAllowItemEdit but with delete permission.
     */
    private boolean isAllowItemDelete(DatasourceItem item) {
        return item != null && (advancedMapControl.isUserHasDeletePermission()
                || hasAllowChangeToOwner(item.getNorranexUserId()));
    }

    /**
     * True only when the control allows owner changes and the current user's id string equals the
     * item's user id; a null item user id never matches.
     */
    private boolean hasAllowChangeToOwner(String norranexUserId) {
        String userId = NorranexApplication.getInstance().getUserInfo().getId().toString();
        return advancedMapControl.isAllowChangeToOwner()
                && userId.equals(norranexUserId);
    }

    /**
     * The referent may be null before the map exists, so every caller checks get() before use.
     */
    @Override
    public WeakReference<GoogleMap> getGoogleMap() {
        return mapView.getMapReference();
    }

    /**
     * Stores only; the value reaches the map in mapCreated.
     */
    @Override
    public void setGoogleMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setDrawCurrentAccuracyCircle(boolean drawCurrentAccuracyCircle) {
        this.drawCurrentAccuracyCircle = drawCurrentAccuracyCircle;
    }

    /**
     * Moves the existing dot and circle to the new location, or hides them on null. It never
     * creates them: a location arriving before any createMarker pass only takes effect on the next
     * pass.
     */
    public void setCurrentLoc(Location currentLoc) {
        this.currentLoc = currentLoc;
        if (currentLoc != null) {
            LatLng latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            if (currentPositionMarker != null) {
                currentPositionMarker.setPosition(latLng);
                currentPositionMarker.setVisible(true);
            }
            // The circle is moved only while drawing is enabled; otherwise it keeps its old place.
            if (drawCurrentAccuracyCircle && currentAccuracyCircle != null) {
                currentAccuracyCircle.setCenter(latLng);
                currentAccuracyCircle.setRadius(currentLoc.getAccuracy());
                currentAccuracyCircle.setVisible(true);
            }
        } else {
            if (currentPositionMarker != null) {
                currentPositionMarker.setVisible(false);
            }
            if (currentAccuracyCircle != null) {
                currentAccuracyCircle.setVisible(false);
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

    /**
     * The map holds no single value, so the SValue accessors, setControlId and setSViewListener do
     * nothing.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue val) {

    }

    @Override
    public String getControlId() {
        return advancedMapControl.getControlId();
    }

    @Override
    public void setControlId(String controlId) {

    }

    @Override
    public void setSViewListener(SViewListener listener) {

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
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * Edit and delete read the Marker stored in the button tag by setCurrentMarker, which is null
     * when nothing is selected and leads to the none-selected toast.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_add:
                addPin();
                break;
            case R.id.btn_edit:
                Marker editPinMarker = (Marker) v.getTag();
                editPin(editPinMarker);
                break;
            case R.id.delete:
                Marker deletePinMarker = (Marker) v.getTag();
                deletePin(deletePinMarker);
                break;
            case R.id.refresh:
                refresh();
                break;
            case R.id.expand_to_full_screen_button:
                openFullscreen(v);
                break;
            case R.id.bottom_menu_button:
                clickBottomMenu();
                break;
            case R.id.share_button:
                shareMap();
                break;
            case R.id.list_button:
                openListView();
                break;
            default:
        }
    }

    /**
     * Creates an empty item bound to the control's datasource and parent item and pushes the add
     * form in mode 1.
     */
    private void addPin() {
        SFormValue formValue = new SFormValue(advancedMapControl.getAddFormControlId());
        DatasourceItem newItem = DatasourceItem.createEmpty();
        newItem.setDataSourceId(advancedMapControl.getDataSourceId());
        newItem.setParentItem(parentDatasourceItem);
        formValue.setDatasourceItem(newItem);
        formValue.setMode(1);
        Bundle args = new Bundle();
        args.putString("parentControlId", advancedMapControl.getControlId());
        NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, args);
    }

    /**
     * Asks for confirmation before removeMarker; a null marker only shows the none-selected toast.
     */
    private void deletePin(final Marker marker) {
        if (marker != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this item?"))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeMarker(marker);
                                    dialog.cancel();
                                }
                            }
                    )
                    .setNegativeButton(
                            Utils.getLocalString("cancelButton"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
            AlertDialog deleteDialog = builder.create();
            deleteDialog.show();
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item comes from data by marker id and is handed to onItemEdit as found.
     */
    private void editPin(Marker marker) {
        if (marker != null) {
            DatasourceItem item = data.get(marker.getId());
            onItemEdit(item);
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The callback is made first but used only if a map exists. The snapshot is taken
     * asynchronously; the callback writes it as a PNG to the screenshot file and starts an
     * ACTION_SEND chooser-less intent with a file Uri. Exceptions in that step are only printed.
     */
    private void shareMap() {
        final GoogleMap googleMap = getGoogleMap().get();
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                try {
                    File mapScreenShot = ViewUtils.getScreenShotFile();
                    FileOutputStream out = new FileOutputStream(mapScreenShot);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mapScreenShot));
                    getContext().startActivity(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (googleMap == null) {
            showUnavailableMapMessage();
        } else {
            googleMap.snapshot(callback);
        }
    }

    /**
     * Pushes the list control with the parent item, or an empty item when there is none, so the
     * list gets a non-null item.
     */
    private void openListView() {
        String listId = advancedMapControl.getListRepresentationControlId();
        SFormValue value = new SFormValue(listId);
        value.setDatasourceItem(parentDatasourceItem != null ? parentDatasourceItem : DatasourceItem.createEmpty());
        NorranexApplication.getFormManager().pushForm(value);
    }

    /**
     * Toggles the bottom menu; the icon points the way the next tap moves it, up when hidden and
     * down when shown.
     */
    private void clickBottomMenu() {
        int resId;
        if (bottomMenu.getVisibility() == View.VISIBLE) {
            bottomMenu.setVisibility(View.GONE);
            resId = R.drawable.map_menu_up;
        } else {
            bottomMenu.setVisibility(View.VISIBLE);
            resId = R.drawable.map_menu_down;
        }
        bottomMenuButton.setBackgroundResource(resId);
    }

    /**
     * The tag holds the next action: null on the first click counts as true, so the first tap
     * enters fullscreen, and the tag is flipped after each toggle.
     */
    private void openFullscreen(View view) {
        Boolean mode = (Boolean) view.getTag();
        boolean isFullscreen = mode == null || mode;
        makeFullScreen(isFullscreen);
        view.setTag(!isFullscreen);
    }

    public DataSourceAdapter getDataSourceAdapter() {
        return dataSourceAdapter;
    }

    /**
     * The adapter must be non-null; this view becomes its listener, which routes load events to
     * the overlay and createMarker.
     */
    public void setDataSourceAdapter(DataSourceAdapter dataSourceAdapter) {
        this.dataSourceAdapter = dataSourceAdapter;
        this.dataSourceAdapter.setListener(this);
    }

    @Override
    public void onCacheReset(DataSourceAdapter dataSourceAdapter) {

    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
        setVisibilityOverlay(View.VISIBLE);
    }

    /**
     * Hides the overlay, shows the control's empty message when nothing loaded and the view is not
     * GONE, and still calls createMarker with the full item list so the current position and
     * search areas are drawn even when empty.
     */
    @Override
    public void onDataLoaded(final DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
        setVisibilityOverlay(View.GONE);
        final int totalCount = dataSourceAdapter.getCurrentCount();
        List<DatasourceItem> locations = getLocations(dataSourceAdapter);
        if (totalCount == 0 && getVisibility() != View.GONE) {
            Toast.makeText(NorranexApplication.getContext(), advancedMapControl.getEmptyDataMessage(),
                    Toast.LENGTH_LONG).show();
        }
        createMarker(locations);
    }

    /**
     * Copies every item from index 0 to the adapter's current count, including items without a
     * location; createMarker skips those.
     */
    protected List<DatasourceItem> getLocations(DataSourceAdapter dataSourceAdapter) {
        List<DatasourceItem> locations = new ArrayList<DatasourceItem>();
        int totalCount = dataSourceAdapter.getCurrentCount();
        for (int i = 0; i < totalCount; i++) {
            final DatasourceItem item = dataSourceAdapter.getItem(i);
            locations.add(item);
        }
        return locations;
    }

    /**
     * Falls back to the localized error text when the exception has no message, and hides the
     * overlay so the map is usable again.
     */
    @Override
    public void onDataLoadingError(Exception e) {
        String message = e.getMessage();
        if (StringUtils.isEmpty(message)) {
            message = Utils.getLocalString("error");
        }
        setVisibilityOverlay(View.GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public DatasourceItem getParentDatasourceItem() {
        return parentDatasourceItem;
    }

    public void setParentDatasourceItem(DatasourceItem parentDatasourceItem) {
        this.parentDatasourceItem = parentDatasourceItem;
    }

    /**
     * Clears the map and data first, even when no map exists. With a map, it hides the keyboard
     * and annotation, clears the selection, writes the query into the adapter's query and reruns
     * it, then saves the text to history. It relies on the adapter set in mapCreated.
     */
    private boolean simpleSearch(String query) {
        boolean result = true;
        final GoogleMap googleMap = getGoogleMap().get();
        clearMap(googleMap);
        if (googleMap == null) {
            showUnavailableMapMessage();
            result = false;
        } else {
            Utils.hideKeyboard(getContext(), toolbarSearchField);
            mapView.hideAnnotationView();
            setCurrentMarker(null);
            advancedMapControl.getSimpleSearchQuery(query, getDataSourceAdapter().getQuery());
            getDataSourceAdapter().doQuery(true);
            InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);
        }
        return result;
    }

    private void showUnavailableMapMessage() {
        Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"),
                Toast.LENGTH_LONG).show();
    }

    protected void setVisibilityOverlay(int visibility) {
        overlay.setVisibility(visibility);
    }

    /**
     * Clears the map first. If the search filter is not ready it only logs. Without a map it hides
     * the overlay and flags refreshAfterCreated so mapCreated reruns this.
     */
    @Override
    public void refresh() {
        GoogleMap googleMap = getGoogleMap().get();
        clearMap(googleMap);
        if (!advancedMapControl.getServerSearchOptions().isFilterReady(null)) {
            Log.d(TAG, "search filter is not ready");
        } else if (googleMap == null) {
            setVisibilityOverlay(View.GONE);
            refreshAfterCreated = true;
        } else {
            // The filter is applied again and the cache is disabled only around this doQuery call,
            // so later queries such as simple search may use the cache again.
            setCurrentMarker(null);
            DataSourceAdapter dataSourceAdapter = getDataSourceAdapter();
            if (dataSourceAdapter != null) {
                advancedMapControl.assignSearchFilter(dataSourceAdapter.getQuery());
                dataSourceAdapter.getQuery().setAllowSelectFromCache(false);
                dataSourceAdapter.doQuery(true);
                dataSourceAdapter.getQuery().setAllowSelectFromCache(true);
            }
        }
    }

    /**
     * googleMap.clear removes every overlay, including the current-position dot and accuracy
     * circle; data is emptied even when no map exists.
     */
    protected void clearMap(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.clear();
        }
        data.clear();
    }

    /**
     * Captures the camera only when the map exists, leaving the camera fields at zero otherwise,
     * plus the selected marker id and the screen layout.
     */
    @Override
    public Serializable getState() {
        State state = new State();
        GoogleMap googleMap = getGoogleMap().get();
        if (googleMap != null) {
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            state.lat = cameraPosition.target.latitude;
            state.lon = cameraPosition.target.longitude;
            state.bearing = cameraPosition.bearing;
            state.tilt = cameraPosition.tilt;
            state.zoom = cameraPosition.zoom;
        }
        state.openedMarker = currentOpenedMarkerHash;
        state.screenState = saveScreenState();
        return state;
    }

    /**
     * A null state is ignored. The camera move runs now if the map exists, or is queued until
     * after the next batch of markers. The saved screen layout is restored either way.
     */
    @Override
    public void loadState(Serializable state) {
        final State typedState = (State) state;
        if (typedState != null) {
            final CameraPosition cameraPosition = new CameraPosition(new LatLng(typedState.lat, typedState.lon), typedState.zoom, typedState.tilt, typedState.bearing);
            currentOpenedMarkerHash = typedState.openedMarker;
            if (getGoogleMap().get() != null) {
                moveCameraToPosition(cameraPosition);
            } else {
                afterMarkersCreation.add(new Runnable() {
                    @Override
                    public void run() {
                        moveCameraToPosition(cameraPosition);
                    }
                });
            }
            if (typedState.screenState != null) {
                restoreScreenState(typedState.screenState);
            }
        }
    }

    /**
     * stopAnimation comes first so a fit animation started by createMarker cannot carry the camera
     * away from the restored position.
     */
    private void moveCameraToPosition(CameraPosition cameraPosition) {
        GoogleMap googleMap = getGoogleMap().get();
        if (googleMap != null) {
            googleMap.stopAnimation();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Only the screen layout goes into the bundle, keyed by control id; the camera is handled by
     * getState.
     */
    @Override
    public void saveState(StateBundle stateBundle) {
        stateBundle.setMapState(getControlId(), saveScreenState());
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        ScreenState state = (ScreenState) stateBundle.getMapState(getControlId());
        if (state != null) {
            restoreScreenState(state);
        }
    }

    /**
     * The argument is ignored; every marker gets 39 dp in pixels, the same size used for loaded
     * pin icons.
     */
    public int getMarkerHeightWithoutGap(String markerId) {
        return Utils.getPixelsFromDp(getContext(), 39);
    }

    /**
     * Applies the stored map type and centres on the known location, keeping the zoom, or on a
     * fixed fallback at zoom 5.5. Builds the query from datasource id, parent item and search
     * filter with page size Integer.MAX_VALUE so all items come in one page. No query runs here
     * unless an earlier refresh was deferred.
     */
    @Override
    public void mapCreated(GoogleMap map) {
        map.setMapType(mapType);
        if (currentLoc != null) {
            LatLng latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.35, 31.16), (float) 5.5));
        }
        final SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(advancedMapControl.getDataSourceId());
        query.setParentDataSourceItem(parentDatasourceItem);
        advancedMapControl.assignSearchFilter(query);
        query.setPageSize(Integer.MAX_VALUE);
        final DataSourceAdapter dataSourceAdapter = new DataSourceAdapter(query, requestor);
        setDataSourceAdapter(dataSourceAdapter);
        if (refreshAfterCreated) {
            refresh();
        }
    }

    /**
     * The detail control found by id must be a UniversalForm; the item may be null, which
     * showDetails passes on.
     */
    @Override
    public void onClickAnnotationView(Marker marker) {
        if (marker != null) {
            String id = marker.getId();
            UniversalForm listDetail = (UniversalForm) config.getControlById(
                    advancedMapControl.getDetailViewControlId());
            DatasourceItem item = data.get(id);
            showDetails(listDetail, item);
        }
    }

    @Override
    public void onMarkerClick(Marker marker) {
        setCurrentMarker(marker);
    }

    /**
     * Delivered on the main thread because markers and circles may only be changed there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.UpdateLocation updateLocation) {
        setCurrentLoc(updateLocation.location);
    }

    /**
     * Builds an executor from the control's annotation buttons and the popup's form value, for the
     * view that was clicked, and runs it.
     */
    @Override
    public void onViewClick(SView view, SFormValue formValue) {
        SButtonActionFactory buttonActionFactory = new SButtonActionFactory();
        buttonActionFactory.setRequestor(requestor).setParentView(this)
                .setButtons(advancedMapControl.getAnnotationControls())
                .setFormValue(formValue);
        Executor executor = buttonActionFactory.getListener(view);
        executor.execute();
    }

    /**
     * Applies a downloaded pin image to one marker. Only completion is handled; a marker that is
     * hidden is skipped, and an IllegalArgumentException from setIcon is caught so a late load
     * cannot crash the UI.
     */
    protected class PinLoaderListener implements ImageLoadingListener {

        private Marker marker;

        protected PinLoaderListener(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
            if (marker != null && marker.isVisible()) {
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(loadedImage));
                } catch (java.lang.IllegalArgumentException ex) {
                }
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    }

    /**
     * Serializable snapshot for getState and loadState: camera target, bearing, tilt and zoom, the
     * selected marker id and the screen layout.
     */
    public static class State implements Serializable {
        public double lat;
        public double lon;
        public float bearing;
        public float tilt;
        public float zoom;
        public String openedMarker;
        public ScreenState screenState;
    }

    /**
     * Layout params, map type, fullscreen flag, parent scroll and frame; prevScreenState links to
     * the state saved before it, forming the stack that fullscreen toggling pops.
     */
    public static class ScreenState implements Serializable {
        public int left;
        public int top;
        public int width;
        public int height;
        public int mapType;
        public boolean isFullscreen;
        public int parentScrollY;
        public boolean isParentScrollable;
        public ScreenState prevScreenState;
        public NorranexFrame frame;
    }

}
