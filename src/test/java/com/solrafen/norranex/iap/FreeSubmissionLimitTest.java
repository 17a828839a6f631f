/*
 * Loads a config that allows one free submission ever for a report form with an e-mail action, and
 * takes the device offline. The test collects NeedSubscription events from EventBus while
 * submitting the form twice. After each submit it checks the events and the queue of unfinished
 * submit tasks in FormSubmitTaskHelper. The subscriber is registered in setUp and must be
 * unregistered in tearDown, or it would keep receiving events after the test.
 */
package com.solrafen.norranex.iap;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.ui.view.form.FormView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A form that sends its report by e-mail may be submitted MaxFreeSubmissions times for free;
 * past that a submit asks for a subscription (none is bought here).
 */
@RunWith(RobolectricTestRunner.class)
public class FreeSubmissionLimitTest {

    /**
     * The subscriptions entry goes before the tab. With MaxFreeSubmissions 1 the first submit is
     * free and the second is over the limit.
     */
    private static final String CONFIG = FormTestSupport.config(
            "\"subscriptions\": {\"MaxFreeSubmissions\": 1, \"FreeSubmissionsRate\": \"Ever\","
                    + " \"products\": [{\"rate\": \"monthly\", \"productId\": \"hours.monthly\"}]},",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\","
                    + " \"showMessages\": 1, \"actions\": [{\"actionType\": \"email\"}], \"controls\": ["
                    + "  {\"controlType\": \"TextInput\", \"controlId\": \"task\", " + FormTestSupport.frame(10, 30) + ", \"scrollable\": \"0\","
                    + "   \"dataType\": \"text\", \"placeHolder\": \"Task\"}"
                    + "]}");

    /**
     * JUnit 4 builds a new instance for each test method, so this list always starts empty.
     */
    private final List<BusMessages.NeedSubscription> needSubscription = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        FormTestSupport.load(CONFIG);
        // offline: a submit that goes on is kept in the outgoing queue and the user is told so
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the first submit cannot be sent, and it stays queued instead of
        // finishing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // EventBus finds onEvent through its @Subscribe annotation.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(BusMessages.NeedSubscription message) {
        needSubscription.add(message);
    }

    @Test
    public void freeSubmitGoesOnAndTheNextAsksForASubscription() throws Exception {
        // Confirms the subscriptions entry was parsed into a purchase config before the limit is
        // tested.
        assertNotNull(com.solrafen.norranex.NorranexApplication.getConfig().getPurchaseConfig());

        FormView form = FormTestSupport.showForm(activity, "report");
        form.formSubmit();
        // Runs pending work so the submit and its dialog are done before the assertions.
        FormTestSupport.idle();

        assertTrue("below the limit no subscription is asked for", needSubscription.isEmpty());
        // Offline, the free submit's task stays unfinished, so exactly one record proves it went
        // on.
        assertEquals("the submit went on: the report waits in the outgoing queue", 1, unfinished().size());
        assertNotNull("the offline message", ShadowAlertDialog.getLatestAlertDialog());

        // the same form on a new screen: the one free submission is used up
        FormView next = FormTestSupport.showForm(activity, "report");
        next.formSubmit();
        FormTestSupport.idle();

        assertEquals(1, needSubscription.size());
        // The event names the form's tab id, "report".
        assertEquals("report", needSubscription.get(0).controlId);
        // Still one record: the refused submit queued nothing.
        assertEquals("nothing more was queued", 1, unfinished().size());
    }

    /**
     * Opens a helper for each call and closes it in finally, even if getUnfinished throws.
     */
    private List<FormSubmitTaskRecord> unfinished() throws Exception {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(RuntimeEnvironment.getApplication());
        try {
            return helper.getUnfinished();
        } finally {
            helper.close();
        }
    }
}
