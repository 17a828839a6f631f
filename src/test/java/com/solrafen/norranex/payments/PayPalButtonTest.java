/*
 * Launches the app with a PayPal sandbox setting and one PayPal control priced 80.00, clicks its
 * checkout button and checks that an activity was started for a result. The test then runs that
 * PayPalActivity itself from the captured intent and hands its result code and intent back to the
 * app's activity. It finally checks the toast the app shows for a cancelled order.
 */
package com.solrafen.norranex.payments;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPalActivity;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A PayPal button of a form starts PayPal's checkout (the stand-in, which always cancels) and tells
 * its user how the checkout ended.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPalButtonTest {

    @After
    public void tearDown() {
        // Stopping the app after each test lets the next test start it from scratch.
        AppStarter.stop();
    }

    @Test
    public void aCancelledCheckoutIsTold() {
        TabBottomAppActivity activity = AppStarter.start(FormTestSupport.config("\"PayPal\": {\"sandbox\": \"1\"},",
                "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"shop\", \"tabName\": \"Shop\", \"title\": \"Shop\","
                        + " \"controls\": [{\"controlType\": \"PayPal\", \"controlId\": \"buy\", " + FormTestSupport.frame(10, 80) + ","
                        + "  \"title\": \"Buy\", \"description\": \"\", \"enableShipping\": \"0\", \"enableTax\": \"0\","
                        + "  \"itemDescription\": \"A day of work\", \"itemId\": \"day\", \"itemName\": \"Day\","
                        + "  \"itemPrice\": \"80.00\", \"paypalButtonSize\": \"0\", \"editAmount\": \"0\"}]}"));
        AppStarter.findVisible(AppStarter.currentFormView(activity), CheckoutButton.class).performClick();
        // Idling lets the work posted by the click start the checkout before the shadow is asked
        // for the started activity.
        AppStarter.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the button starts PayPal's checkout", started);

        // Robolectric does not run started activities on its own, so the checkout activity is
        // built from the captured intent and set up, which gives it a result code and result
        // intent.
        PayPalActivity checkout = Robolectric.buildActivity(PayPalActivity.class, started.intent).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        // After the result is handed in, the activity is made to pass it on and the looper idled;
        // only then does the toast exist.
        activity.forceSendActivityResults();
        AppStarter.idle();

        assertEquals("Your order was cancelled.", ShadowToast.getTextOfLatestToast());
    }
}
