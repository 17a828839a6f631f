/*
 * Tests geotracking from start to finish against two local servers: BackendServer for data source
 * 20 and DynamoDbServer for the points table. TrackingService is built and bound by hand, and
 * every service start the app asks for is caught and run by the test. Pressing the button starts a
 * session and the first fix; then two simulated locations a minute apart are recorded in the local
 * helper store. Pressing it again stops the service and runs LocationSenderService's close, which
 * uploads the points. The test then checks that there is one session row and that the table's
 * three points carry that session id in recording order.
 */
package com.solrafen.norranex.service.geotracking;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.aws.DynamoDbServer;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.GeotrackingLocationHelper;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.STrackingButtonViewContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solrafen.norranex.FormTestSupport.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geotracking: the tracking button opens a session in its data source (the backend stand-in)
 * and starts TrackingService, which records each location it is given; the button again stops it, and
 * the points go to the DynamoDB table of the data source's settings (the DynamoDB stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Source 20 points through DynamoDataSourceId to source 21, whose DynamoTableName
     * "trip_points" is the table read both by recorded() and by the final check. The replace
     * removes an empty dataSources entry from the generated config, if there is one, so only this
     * list remains.
     */
    private static final String CONFIG = FormTestSupport.config(
            "\"dataSources\": ["
            + " {\"id\": 20, \"name\": \"Trips\", \"type\": \"geotracking\", \"fields\": ["
            + "  {\"Id\": \"sessionId\", \"Name\": \"sessionId\", \"FieldType\": \"text\"},"
            + "  {\"Id\": \"startTime\", \"Name\": \"startTime\", \"FieldType\": \"datetime\"},"
            + "  {\"Id\": \"stopTime\", \"Name\": \"stopTime\", \"FieldType\": \"datetime\"},"
            + "  {\"Id\": \"active\", \"Name\": \"active\", \"FieldType\": \"text\"},"
            + "  {\"Id\": \"deviceId\", \"Name\": \"deviceId\", \"FieldType\": \"text\"}],"
            + "  \"settings\": {\"geotracking\": {\"DynamoDataSourceId\": 21}}},"
            + " {\"id\": 21, \"name\": \"Trip points\", \"type\": \"geotrackingDynamoDb\", \"fields\": [],"
            + "  \"settings\": {\"geotrackingDynamoDb\": {\"DynamoTableName\": \"trip_points\"}}}],",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"trip\", \"tabName\": \"Trip\", \"title\": \"Trip\","
            + " \"actions\": [{\"actionType\": \"email\"}], \"controls\": ["
            + " {\"controlType\": \"TrackingButton\", \"controlId\": \"track\", " + frame(10, 40) + ", \"title\": \"Track\","
            + "  \"dataSourceId\": 20, \"startLabel\": \"Start\", \"stopLabel\": \"Stop\", \"collectionTime\": 1, \"synchTime\": 60}]}")
            .replace("\"dataSources\": [],", "");

    /**
     * Both servers are set only inside the test, and tearDown stops whichever ones were started.
     */
    private BackendServer backend;
    private DynamoDbServer dynamoDb;

    @After
    public void tearDown() {
        // AppStarter is stopped first, then the servers, so the app stops its work before the
        // servers go away.
        AppStarter.stop();
        if (backend != null) {
            backend.stop();
        }
        if (dynamoDb != null) {
            dynamoDb.stop();
        }
    }

    @Test
    public void trackingRecordsThePointsAndSendsThemToTheDataSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Ports come from the app's processorUrl and awsEndpoint resources, so the app's own
        // requests reach these servers.
        backend = BackendServer.start(Uri.parse(app.getString(R.string.processorUrl)).getPort(),
                new JsonParser().parse(CONFIG).getAsJsonObject());
        dynamoDb = DynamoDbServer.start(Uri.parse(app.getString(R.string.awsEndpoint)).getPort());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the service the button binds to, as the system creates it
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
        // Binding to TrackingService now yields this instance's binder, so the button talks to the
        // same service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.get().onBind(new Intent()));
        TabBottomAppActivity activity = AppStarter.start(CONFIG);
        // The starting fix; its time is the base for the later fixes.
        Location first = AppStarter.setLocation(52.5163, 13.3777);

        final STrackingButtonViewContract button = AppStarter.findVisible(AppStarter.currentFormView(activity), STrackingButtonViewContract.class);
        button.performClick();
        // The button asks for a start; awaitService catches that intent and runs it as start id 1.
        service.withIntent(awaitService(app, TrackingService.ACTION_START)).startCommand(0, 1);
        AppStarter.idleUntil("the button turns into Stop", () -> "Stop".equals(button.getText().toString()));
        // The first point, the starting position, is recorded after the start.
        AppStarter.idleUntil("the service records where the device is", () -> recorded(app) == 1);

        // the device moves; the service records where it goes
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        double[][] route = {{52.5170, 13.3890}, {52.5186, 13.4010}};
        for (int i = 0; i < route.length; i++) {
            // Moves the main looper's clock on one minute before each new fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(route[i][0]);
            location.setLongitude(route[i][1]);
            // Fixes come 60000 ms × (i + 1) after the first one: 1 and then 2 minutes later.
            location.setTime(first.getTime() + 60000 * (i + 1));
            // Gives each fix the current elapsed-realtime stamp.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
            // The starting point is already stored, so after fix i there are i + 2 points; e.g. i
            // = 0 → 2.
            final int points = i + 2;
            AppStarter.idleUntil("the service records point " + points, () -> recorded(app) == points);
        }
        button.performClick();
        // The stop intent runs as start id 2, after which the app asks for a sender service with
        // the close action.
        service.withIntent(awaitService(app, TrackingService.ACTION_STOP)).startCommand(0, 2);
        // handleIntent runs the close synchronously, which sends the collected points to the
        // table.
        Robolectric.buildIntentService(LocationSenderService.class, awaitService(app, "actionClose")).create().handleIntent();
        AppStarter.idleUntil("the button turns into Start", () -> "Start".equals(button.getText().toString()));

        // Reads source 20 through DataSourceManager, which should now hold exactly one session
        // row.
        SelectDataQuery sessions = new SelectDataQuery();
        sessions.setDataSourceId(20);
        List<DatasourceItem> trips = DataSourceManager.getInstance().selectSync(sessions).getItems();
        assertEquals(1, trips.size());
        String sessionId = trips.get(0).getValues().get("sessionId").getTextValue();
        List<String> points = new ArrayList<>();
        for (JsonObject item : dynamoDb.getItems("trip_points")) {
            // Every stored point carries the session's id as a DynamoDB string attribute.
            assertEquals(sessionId, item.getAsJsonObject("sessionId").get("S").getAsString());
            points.add(item.getAsJsonObject("latitude").get("N").getAsString() + ","
                    + item.getAsJsonObject("longitude").get("N").getAsString());
        }
        // Coordinates come back as DynamoDB number strings, so 52.5170 reads as "52.517"; the list
        // order must match the order of recording.
        assertEquals(Arrays.asList("52.5163,13.3777", "52.517,13.389", "52.5186,13.401"), points);
    }

    /** The points the device keeps until it sends them. */
    private static int recorded(Application app) {
        // A new helper each call, closed in finally, so polling does not keep the database open.
        GeotrackingLocationHelper helper = new GeotrackingLocationHelper(app);
        try {
            // Counts the points held for the table named in data source 21's settings; a
            // SQLException is rethrown unchecked so it can be used inside lambdas.
            return helper.getCollectedLocationsForTable("trip_points").size();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
    }

    /** The next service the app started with the action (services don't run by themselves here). */
    private static Intent awaitService(final Application app, final String action) {
        // A one-element array, so the lambda can pass the found intent back out.
        final Intent[] started = new Intent[1];
        AppStarter.idleUntil("a service starts with " + action, () -> {
            Intent intent = shadowOf(app).getNextStartedService();
            // Each poll takes the next started service; intents with another action are dropped
            // for good, and a match is kept once found.
            started[0] = intent != null && action.equals(intent.getAction()) ? intent : started[0];
            return started[0] != null;
        });
        // The poll stops only once a match is kept, so the intent returned is the first one with
        // the action.
        return started[0];
    }
}
