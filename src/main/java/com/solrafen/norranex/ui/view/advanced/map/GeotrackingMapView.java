/*
 * Shows geotracking markers on an advanced map and, when routes are enabled in the tracking
 * settings, draws each session's route as a polyline. createMarker records which marker belongs to
 * which session id. Once all markers exist, updateRoute collects the session ids from the loaded
 * data and hands them to GetRouteInteractor, whose RouteSubscriber calls addRoute for each
 * returned route. Polylines are stored by marker id, so selecting a marker brings its route to the
 * front and removing a marker removes its route. While the view is attached, a main-thread handler
 * reruns a refresh every configured interval, and the track button toggles route visibility.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.TrackingSettings;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.ColorUtils;
import com.solrafen.norranex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GeotrackingMapView extends AdvancedMapView {
    private static final String TAG = GeotrackingMapView.class.getName();


    /**
     * The session id key is used both in the data source items' raw values and as the DynamoDB
     * query key; latitude and longitude name the attributes read from each route item.
     */
    static final String ROUTE_TABLE_ATTR_ID = "sessionId";
    static final String ROUTE_TABLE_ATTR_LATITUDE = "latitude";
    static final String ROUTE_TABLE_ATTR_LONGITUDE = "longitude";

    /**
     * Keyed by marker id rather than session id, so marker selection and removal can find a route
     * straight from a Marker.
     */
    private Map<String, Polyline> routes = new HashMap<>();
    /**
     * Maps session id to marker id; addRoute uses it to turn the session id of a route response
     * into the key for routes.
     */
    private HashMap<String, String> markers = new HashMap<>();

    private long autoRefreshInterval;
    /**
     * Applied to each new polyline and flipped by the track button.
     */
    private boolean isShowRoutes = true;
    private boolean isEnableRoutes;
    /**
     * Bound to the main looper so the auto-update's refresh and map calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set while an auto-update cycle is scheduled and cleared by stopMapAutoUpdate;
     * startpMapAutoUpdate checks it so a second cycle is not posted.
     */
    private Runnable dataUpdaterRunnable = null;
    private SystemButton trackButton;

    private GetRouteInteractor getRouteInteractor;

    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem data) {
        GeotrackingMapView view = new GeotrackingMapView(context, control);
        view.setParentDatasourceItem(data);
        return view;
    }

    public GeotrackingMapView(Context context, AdvancedMapControl control) {
        super(context, control);

        trackButton = (SystemButton) findViewById(R.id.track);

        TrackingSettings settings = control.getTrackingSettings();
        // The long literal makes the product a long, so a large refresh rate cannot overflow int;
        // a rate of 30 becomes 30000 ms.
        autoRefreshInterval = settings.getRefreshRate() * 1000L;  // seconds to milliseconds for the handler
        isEnableRoutes = settings.isEnableRoutes();
        if (isEnableRoutes) {
            trackButton.setVisibility(View.VISIBLE);
            // This view is the listener; onClick picks out the track button by its id.
            trackButton.setOnClickListener(this);
        } else {
            trackButton.setVisibility(View.GONE);
        }
        trackButton.setText("Show routes");

        setDrawCurrentAccuracyCircle(true);

        // The query runs on the IO scheduler, and the main-thread scheduler is passed as well,
        // because addRoute touches the GoogleMap and so must run on the UI thread.
        getRouteInteractor = new GetRouteInteractor(Schedulers.io(), AndroidSchedulers.mainThread());
    }

    /**
     * Called once per route response. The session id is translated into the marker id recorded by
     * createMarker, and the polyline is stored under that id. Nothing is drawn if the map
     * reference is already cleared. A new polyline takes the current show/hide state, so a toggle
     * made before loading still applies.
     */
    protected void addRoute(String sessionId, LatLng[] latLngs) {
        String markerId = markers.get(sessionId);

        //Add a new polyline to the map.
        GoogleMap map = getGoogleMap().get();
        if (map == null) {
            return;
        }
        Polyline polyline;
        int rgb = getRouteColor();

        PolylineOptions polylineOptions = new PolylineOptions()
                .add(latLngs)
                .width(7)
                .color(rgb);
        polyline = map.addPolyline(polylineOptions);
        polyline.setVisible(isShowRoutes);

        routes.put(markerId, polyline);
    }

    /**
     * With different colors enabled, each call advances ColorUtils to its next color, so
     * consecutive routes get distinct colors; otherwise every route uses the default color.
     */
    private int getRouteColor() {
        boolean isDifferentColors = advancedMapControl.getTrackingSettings().isDifferentColors();
        int rgb;
        if (isDifferentColors) {
            rgb = ColorUtils.getNextColor();
        } else {
            rgb = ColorUtils.getDefaultColor();
        }
        return rgb;
    }

    private void setVisibleRoutes(boolean visibleRoute) {
        for (Polyline line : routes.values()) {
            line.setVisible(visibleRoute);
        }
    }

    /**
     * Keeps at most one highlighted route: any polyline at z-index 100 drops back to 0, then the
     * selected marker's route is raised to 100 and drawn above the others. A null marker or an
     * empty route map leaves the current highlight as it is.
     */
    private void setRouteForCurrnetMarkerBolder(Marker marker) {
        if (marker == null || routes.size() == 0) {
            return;
        }

        for (String s : routes.keySet()) {
            Polyline polyline = routes.get(s);
            if (polyline != null && polyline.getZIndex() == 100) {
                polyline.setZIndex(0);
            }
        }

        String markerId = marker.getId();
        Polyline polyline = markerId == null ? null : routes.get(markerId);
        if (polyline != null) {
            polyline.setZIndex(100);
        }
    }

    /**
     * The route highlight follows the marker selection made by the superclass.
     */
    @Override
    protected void setCurrentMarker(Marker currentMarker) {
        super.setCurrentMarker(currentMarker);
        setRouteForCurrnetMarkerBolder(currentMarker);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * Polylines and the session-to-marker map are cleared with the markers, since both refer to
     * marker ids from the cleared map.
     */
    @Override
    protected void clearMap(GoogleMap googleMap) {
        super.clearMap(googleMap);
        clearPolylines();
        markers.clear();
    }

    /**
     * Polling starts when the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startpMapAutoUpdate();
    }

    /**
     * Polling and the route query subscription are ended before the superclass detaches the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopMapAutoUpdate();
        getRouteInteractor.unsubscribe();
        super.onDetachedFromWindow();
    }

    /**
     * Records which marker shows which session, using the item's raw session id value; a null
     * marker or item records nothing.
     */
    @Override
    protected Marker createMarker(DatasourceItem item, LatLngBounds.Builder boundBuilder, GoogleMap googleMap) {
        Marker marker = super.createMarker(item, boundBuilder, googleMap);
        if (marker != null && item != null) {
            String sessionId = (String) item.getRawValues().get(ROUTE_TABLE_ATTR_ID);
            markers.put(sessionId, marker.getId());
        }
        return marker;
    }

    /**
     * Routes are requested only after the markers exist, because addRoute needs the
     * session-to-marker mapping that createMarker fills.
     */
    @Override
    protected void doAfterMarkersCreation() {
        super.doAfterMarkersCreation();
        if (isEnableRoutes) {
            updateRoute();
        }
    }

    /**
     * Iterables.transform returns a lazy view over data.values(), so the session ids are read when
     * the interactor iterates them, not here. The DynamoDB table name is found in two steps: the
     * control's data source gives the id of its DynamoDB data source, whose settings hold the
     * table name.
     */
    private void updateRoute() {
        Iterable<String> transform = Iterables.transform(data.values(), new Function<DatasourceItem, String>() {
            @Override
            public String apply(DatasourceItem datasourceItem) {
                return (String) datasourceItem.getRawValues().get(ROUTE_TABLE_ATTR_ID);
            }
        });
        // With no data items, no query is started.
        if (Iterables.isEmpty(transform)) {
            return;
        }

        DataSource geotrackingMetaDS = NorranexApplication.getConfig().getDataSourceById(advancedMapControl.getDataSourceId());
        int dynamoId = geotrackingMetaDS.getGeotrackingSettings().getDynamoDataSourceId();
        DataSource dynamoDs = NorranexApplication.getConfig().getDataSourceById(dynamoId);
        String tableName = dynamoDs.getGeotrackingDynamoDbSettings().getTableName();

        // The subscriber holds the view only weakly, so a pending query does not keep a discarded
        // view in memory.
        RouteSubscriber subscriber = new RouteSubscriber(this);
        RouteRequest routeRequest = new RouteRequest(tableName, transform);
        getRouteInteractor.execute(routeRequest, subscriber);
    }

    private void clearPolylines() {
        for (Polyline polyline : routes.values()) {
            polyline.remove();
        }
        routes.clear();
    }


    /**
     * Deletes the marker's route polyline from the map before the marker itself is removed.
     */
    @Override
    protected void removeMarker(Marker marker) {
        String id = marker.getId();
        if (routes.get(id) != null) {
            //remove polyline for deleted marker
            Polyline pol = routes.get(id);
            pol.remove();
            routes.remove(id);
        }

        markers.remove(id);
        super.removeMarker(marker);
        Log.i(TAG, "deleted marker: " + id);
    }

    /**
     * Track button visibility is re-read from the current tracking settings on every render.
     */
    @Override
    protected void renderView() {
        super.renderView();
        if (trackButton != null) {
            if (advancedMapControl.getTrackingSettings().isEnableRoutes()) {
                trackButton.setVisibility(VISIBLE);
            } else {
                trackButton.setVisibility(GONE);
            }
        }
    }


    /**
     * Does nothing if a cycle is already scheduled; the first refresh comes one full interval
     * after the call, not at once.
     */
    public void startpMapAutoUpdate() {
        if (dataUpdaterRunnable != null) {
            return;
        }
        dataUpdaterRunnable = new MapUpdaterRunnable(this);
        handler.postDelayed(dataUpdaterRunnable, autoRefreshInterval);
    }

    /**
     * Clearing the field lets a later start schedule a new cycle.
     */
    public void stopMapAutoUpdate() {
        handler.removeCallbacks(dataUpdaterRunnable);
        dataUpdaterRunnable = null;
    }

    /**
     * Refreshes only while the view is visible, but reposts itself either way, so polling goes on
     * while the view is hidden until it is stopped.
     */
    private void doUpdate() {
        if (getVisibility() == View.VISIBLE) {
            refresh();
        }
        handler.postDelayed(dataUpdaterRunnable, autoRefreshInterval);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (R.id.track == v.getId()) {
            updateRoutesOverlay();
        }
    }

    /**
     * The label names the next action: after routes are shown it reads Hide routes, and after they
     * are hidden it reads Show routes.
     */
    private void updateRoutesOverlay() {
        if (!isShowRoutes) {
            trackButton.setText("Hide routes");
            setVisibleRoutes(true);
        } else {
            setVisibleRoutes(false);
            trackButton.setText("Show routes");
        }
        isShowRoutes = !isShowRoutes;
    }

    /**
     * Completion and error both only hide the loading overlay, and each onNext draws one session's
     * route. Every callback does nothing once the view has been collected.
     */
    private static final class RouteSubscriber extends Subscriber<RouteResponse> {
        private WeakReference<GeotrackingMapView> mapViewWeakReference;

        RouteSubscriber(GeotrackingMapView view) {
            mapViewWeakReference = new WeakReference<>(view);
        }

        @Override
        public void onCompleted() {
            GeotrackingMapView view = mapViewWeakReference.get();
            if (view != null) {
                view.setVisibilityOverlay(View.GONE);
            }
        }

        @Override
        public void onError(Throwable e) {
            GeotrackingMapView view = mapViewWeakReference.get();
            if (view != null) {
                view.setVisibilityOverlay(View.GONE);
            }
        }

        @Override
        public void onNext(RouteResponse response) {
            GeotrackingMapView view = mapViewWeakReference.get();
            if (view != null) {
                view.addRoute(response.getSessionId(), response.getRoute());
            }
        }
    }

    /**
     * Holds the view weakly; once the view is collected, run does nothing, and since doUpdate is
     * what reposts, the cycle ends there.
     */
    private static final class MapUpdaterRunnable implements Runnable {
        private final WeakReference<GeotrackingMapView> view;

        MapUpdaterRunnable(GeotrackingMapView view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public void run() {
            GeotrackingMapView mapView = view.get();
            if (mapView != null) {
                mapView.doUpdate();
            }
        }
    }
}
