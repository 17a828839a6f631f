/*
 * Drives the push listener service directly with message bundles. It checks what Robolectric's
 * notification shadow records, the intents inside each notification's PendingIntents, and what
 * starts when those intents are used. setUp loads a one-tab config, clears sticky EventBus events
 * and creates a fresh service for each test. tearDown stops any app AppStarter started and clears
 * sticky events again, so no event reaches a later test. The registration and announced-version
 * tests also run an in-process BackendServer, which is stopped in finally.
 */
package com.solrafen.norranex.gcm;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.service.AppLoaderService;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.activities.NotificationViewActivity;
import com.solrafen.norranex.ui.activities.StartActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as GCM hands them to NorranexGcmListenerService: a regular push shows a notification
 * that opens NotificationViewActivity with its text; an update push of the running app offers to
 * load the app again (AppRestarter → StartActivity → AppLoaderService with an update request).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A single Custom tab without controls is enough to load the app here; the first argument to
     * config carries extra settings and is empty.
     */
    private static final String CONFIG = FormTestSupport.config("",
            "{\"tabType\": \"Custom\", \"tabId\": \"more\", \"tabName\": \"More\", \"title\": \"More\", \"controls\": []}");

    /**
     * Recreated in setUp, so notifications posted by one test's service don't count in another.
     */
    private NorranexGcmListenerService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The cast holds because this class sets no application in @Config, so the manifest's
        // NorranexApplication is used.
        NorranexApplication app = (NorranexApplication) RuntimeEnvironment.getApplication();
        FormTestSupport.load(CONFIG);
        // A sticky event left by an earlier test would otherwise be handed at once to a sticky
        // subscriber registered here, such as RefreshListener.
        EventBus.getDefault().removeAllStickyEvents();
        // create() runs the service's onCreate; the tests then call onMessageReceived themselves
        // instead of going through GCM.
        service = Robolectric.buildService(NorranexGcmListenerService.class).create().get();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        AppStarter.stop();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void regularPushShowsANotificationThatOpensItsText() {
        Bundle data = new Bundle();
        data.putString("id", "77");
        data.putString("payload", "New shift plan is out");
        // The sender argument is the same in every test; the content comes from the bundle's id
        // and payload keys.
        service.onMessageReceived("1234567890", data);

        // Exactly one notification: a regular push posts one, not a summary and an entry.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New shift plan is out", shadowOf(notification).getContentText().toString());

        // getSavedIntent reads the Intent wrapped in the PendingIntent without firing it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationViewActivity.class.getName(), open.getComponent().getClassName());
        // Starting the activity from that very intent proves the text travels in the intent extras
        // and lands in txt_notification_text.
        NotificationViewActivity view = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
        assertEquals("New shift plan is out",
                ((TextView) view.findViewById(R.id.txt_notification_text)).getText().toString());
    }

    @Test
    public void eachOfTwoPushesOpensItsOwnText() {
        // The app is running while both pushes arrive, unlike the first test.
        AppStarter.start(null);
        List<String> opened = new ArrayList<>();
        // The two pushes differ in id and text, so a notification whose intent carried the other
        // push's extras would put the wrong text into opened.
        for (String[] push : new String[][]{{"77", "New shift plan is out"}, {"78", "Office closed on Friday"}}) {
            Bundle data = new Bundle();
            data.putString("id", push[0]);
            data.putString("payload", push[1]);
            service.onMessageReceived("1234567890", data);
            // the text that a tap on the push's notification opens
            for (Notification shown : notifications.getAllNotifications()) {
                // Only the notification whose shown text is this push's text is read, so each pass
                // adds at most one entry per matching notification.
                if (push[1].equals(shadowOf(shown).getContentText().toString())) {
                    opened.add(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("text"));
                }
            }
        }
        // The list compares order and count, so a lost, duplicated or swapped text each fails
        // here.
        assertEquals(Arrays.asList("New shift plan is out", "Office closed on Friday"), opened);
    }

    @Test
    public void startedAppRegistersForPushesWithTheBackend() throws Exception {
        // The backend's config only carries appDbId 42.
        BackendServer backend = FormTestSupport.startBackend("{\"appDbId\": 42}");
        try {
            AppStarter.start(null);
            // nextStartedService returns the RegistrationIntentService intent that starting the
            // app queued; handleIntent then runs that work on the test thread.
            Robolectric.buildIntentService(RegistrationIntentService.class,
                    AppStarter.nextStartedService(RegistrationIntentService.class)).create().handleIntent();
            SharedPreferences registration = PreferenceManager.getSharedPreferences("appconfig");
            // Registration finishes asynchronously, so this waits until registration_id is stored
            // in the appconfig preferences before comparing.
            AppStarter.idleUntil("the backend takes the registration", () -> registration.contains("registration_id"));
            // The token stored on the device must equal the one the backend keeps for this device
            // id.
            assertEquals(registration.getString("registration_id", null), backend.getPushToken(Utils.getDeviceId()));
        } finally {
            backend.stop();
        }
    }

    /**
     * sticky = true also delivers an event posted before registration; only the last event
     * received is kept.
     */
    public static class RefreshListener {
        BusMessages.RefreshAppRequestEvent event;

        @Subscribe(sticky = true)
        public void onEvent(BusMessages.RefreshAppRequestEvent message) {
            event = message;
        }
    }

    /** The update push of app 42's production branch, announcing the version. */
    private static Bundle updatePush(String version) {
        // Every update push in these tests shares these keys; only appVersion varies, and callers
        // may add keys such as appName.
        Bundle data = new Bundle();
        data.putString("type", "service");
        data.putString("serviceType", "update");
        data.putString("appId", "42");
        data.putString("appType", "prod");
        data.putString("appVersion", version);
        return data;
    }

    @Test
    public void updatePushOfThisAppLoadsItAgain() {
        Bundle data = updatePush("4");
        data.putString("appName", "Hours");
        // a running app hears of it (other tests' activities may still listen, and take the sticky event)
        RefreshListener running = new RefreshListener();
        // Registered before the push, so the event posted inside onMessageReceived reaches it.
        // Unregistering in finally keeps the listener from outliving the test even if the call
        // throws.
        EventBus.getDefault().register(running);
        try {
            service.onMessageReceived("1234567890", data);
        } finally {
            EventBus.getDefault().unregister(running);
        }

        BusMessages.RefreshAppRequestEvent event = running.event;
        assertNotNull("the running app is told", event);
        assertEquals(42, event.appId);
        // The push's "prod" appType arrives as branch 2 in the event.
        assertEquals(2, event.branch);

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The update notification carries exactly one action, the one that loads the app again.
        assertTrue(notification.actions != null && notification.actions.length == 1);
        Intent restart = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        // extractResult reads the AppLoadRequest packed into the action's intent; update state 1
        // is what this push sets.
        AppLoadRequest request = AppLoadRequest.extractResult(restart);
        assertEquals(42, request.getAppId());
        assertEquals(1, request.getUpdateState());

        // the user taps OK: the start screen loads the app with the update request
        StartActivity start = Robolectric.buildActivity(StartActivity.class, restart).setup().get();
        // getNextStartedService returns the service intent the activity started while being set
        // up.
        Intent load = shadowOf(start).getNextStartedService();
        assertNotNull("StartActivity starts AppLoaderService", load);
        assertEquals(AppLoaderService.class.getName(), load.getComponent().getClassName());
        AppLoadRequest loadRequest = AppLoadRequest.extractResult(load);
        assertEquals(42, loadRequest.getAppId());
        assertEquals(1, loadRequest.getUpdateState());
        // The branch counts as already chosen, so loading does not ask for it again.
        assertTrue(loadRequest.isBranchSelected());
    }

    @Test
    public void updatePushBringsTheAnnouncedVersionToAUserWhoHasNotLoggedIn() throws Exception {
        // The backend serves a News tab whose label reads "New in version 3". The push announces
        // version 3, so after the restart the loaded app must show that label.
        BackendServer backend = FormTestSupport.startBackend(FormTestSupport.config("",
                "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"news\", \"tabName\": \"News\", \"title\": \"News\", \"controls\": ["
                        + "{\"controlType\": \"Label\", \"controlId\": \"news\", " + FormTestSupport.frame(10, 24)
                        + ", \"text\": \"New in version 3\", \"color\": " + FormTestSupport.COLOR + ", \"fontSize\": 16}]}"));
        try {
            AppStarter.start(null);
            service.onMessageReceived("1234567890", updatePush("3"));

            // OK in the notification starts the app again with the update request
            Intent restart = shadowOf(notifications.getAllNotifications().get(0).actions[0].actionIntent).getSavedIntent();
            // start with an intent launches the app through it and returns the tab activity; texts
            // gathers the texts shown under the decor view.
            TabBottomAppActivity activity = AppStarter.start(null, restart);
            assertTrue(AppStarter.texts(activity.getWindow().getDecorView()).contains("New in version 3"));
        } finally {
            backend.stop();
        }
    }
}
