/*
 * Starts the app with a local Sites data source and a map tab over it, adds three rows, and checks
 * two things. The map must hold one marker per row that has a location, and tapping each marker
 * must open an annotation showing its computed distance from a set device location. The test
 * grants location permissions, starts the app, switches tab, lays the window out at a fixed size,
 * adds rows, refreshes the map, then taps markers found through the map's screen projection.
 * AppStarter holds the running app between steps, and tearDown stops it after each test.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.Manifest;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.internal.BottomNavigationMenuView;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SCalculatedFieldView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.solrafen.norranex.FormTestSupport.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The advanced map over a data source: a marker for each row with a location, and a tap on a
 * marker shows the row's distance from the device (its annotation's DISTANCE(&lt;Place&gt;, &lt;user.location&gt;)).
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedMapTest {

    /**
     * Id of the Sites data source; it must match the id, dataId and dataSourceId given in CONFIG,
     * since addRow writes rows under it.
     */
    private static final int SITES = 8;
    /**
     * Same coordinates as the Place text of the first added row, so its marker can be found on
     * screen by projecting this point.
     */
    private static final LatLng ALEXANDERPLATZ = new LatLng(52.5208, 13.4094);
    private static final LatLng POTSDAM = new LatLng(52.3906, 13.0645);

    /**
     * The replace removes any empty dataSources entry from the generated config text, leaving the
     * Sites list passed in the first argument.
     */
    private static final String CONFIG = FormTestSupport.config(
            "\"dataSources\": [{\"id\": 8, \"name\": \"Sites\", \"type\": \"spreadsheet\", \"fields\": ["
            + " {\"Id\": \"Name\", \"Name\": \"Name\", \"FieldType\": \"text\"},"
            + " {\"Id\": \"Place\", \"Name\": \"Place\", \"FieldType\": \"location\"}],"
            + " \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": 8}}}],",
            "{\"tabType\": \"Custom\", \"tabId\": \"home\", \"tabName\": \"Home\", \"title\": \"Home\", \"controls\": []},"
            + "{\"tabType\": \"AdvancedMapTab\", \"tabId\": \"sitesMap\", \"tabName\": \"Sites\", \"title\": \"Sites\", \"control\": {"
            + " \"listId\": \"sitesMapControl\", \"dataSourceId\": 8, \"showRefreshButton\": 1, \"listTitle\": \"Sites\", \"emptyDataMessage\": \"No sites\","
            + " \"locationFieldId\": \"Place\", \"annotationView\": {\"cellHeight\": 40, \"cellWidth\": 200, \"cellControls\": ["
            + "  {\"controlType\": \"NumberCalculatedField\", \"controlId\": \"distance\", " + frame(5, 30) + ","
            + "   \"name\": \"distance\", \"parameterName\": \"distance\", \"formula\": \"DISTANCE(<Place>, <user.location>)\"}]}}}")
            .replace("\"dataSources\": [],", "");

    @After
    public void tearDown() {
        AppStarter.stop();
    }

    @Test
    public void aMarkerForEachRowWithAPlaceShowsItsDistance() throws Exception {
        // Both location permissions are granted before the app starts and before the device
        // location is set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TabBottomAppActivity activity = AppStarter.start(CONFIG);
        AppStarter.setLocation(52.5163, 13.3777);
        BottomNavigationMenuView tabs = AppStarter.findVisible(activity.getWindow().getDecorView(), BottomNavigationMenuView.class);
        // Child 1 of the bottom bar is the second tab in CONFIG, the map; child 0 is Home.
        tabs.getChildAt(1).performClick();
        final View decor = activity.getWindow().getDecorView();
        AppStarter.idleUntil("the tab shows the map", () -> AppStarter.findVisible(decor, AdvancedMapView.class) != null);
        // An exact 480 by 800 layout gives the map a real size, which the screen projection in
        // tapMarkerAndReadDistance works on.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);

        // rows come in; the refresh button shows them
        addRow("Alexanderplatz", "52.5208,13.4094");
        addRow("Potsdam", "52.3906,13.0645");
        // An empty Place gives this row no marker, which is why two markers are expected from
        // three rows.
        addRow("Somewhere", "");
        final AdvancedMapView map = AppStarter.findVisible(decor, AdvancedMapView.class);
        map.findViewById(R.id.refresh).performClick();
        // idleUntil keeps idling until the refreshed map has filled its data, so the size check
        // below does not run on an empty list.
        AppStarter.idleUntil("the map shows its markers", () -> !map.data.isEmpty());
        assertEquals("a marker for each row with a place", 2, map.data.size());

        // Expected distances from the device location set above, each checked to within 0.05 of
        // the number the annotation shows.
        assertEquals(2.20, tapMarkerAndReadDistance(map, ALEXANDERPLATZ), 0.05);
        assertEquals(25.41, tapMarkerAndReadDistance(map, POTSDAM), 0.05);
    }

    private static void addRow(String name, String place) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Name", name);
        values.put("Place", place);
        assertTrue(DataSourceManager.getInstance().add(SITES, values).isSuccess());
    }

    /** Taps the marker's pin (above its point) as a finger does, and reads the distance its annotation shows. */
    private static double tapMarkerAndReadDistance(AdvancedMapView map, LatLng position) {
        SMapView mapView = AppStarter.findVisible(map, SMapView.class);
        Point point = map.getGoogleMap().get().getProjection().toScreenLocation(position);
        // The touch goes 24 dp above the projected point, converted to pixels with the display
        // density; at density 1.5 that is 36 px above.
        float y = point.y - 24 * mapView.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time and are 50 ms apart, so the gesture is a short tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point.x, y, 0));
        // Advancing the main looper by 500 ms lets the tap's work run, so the annotation view is
        // on screen before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SCalculatedFieldView distance = AppStarter.findVisible(map, SCalculatedFieldView.class);
        assertNotNull("the marker's annotation shows", distance);
        // The annotation text is parsed as a plain number, so any other text in it makes
        // parseDouble throw NumberFormatException.
        return Double.parseDouble(distance.getText().toString());
    }
}
