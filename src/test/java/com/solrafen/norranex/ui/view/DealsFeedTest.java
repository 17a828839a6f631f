/*
 * Tests the Deals tab. A local BackendServer on the port of the processorUrl resource is given
 * three deals under two app ids, and then the config is loaded and the activity built. The test
 * waits for the SNotificationView adapter and checks that it holds only the two deals of one app
 * id, in the order they were added. It then taps the second deal and waits for the
 * SNotificationItemView showing its text.
 */
package com.solrafen.norranex.ui.view;

import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The deals feed: a "Deals" tab (SNotificationView) lists the deals of the app that the
 * backend stand-in holds (getDeals), and a tap on one shows it (SNotificationItemView).
 */
@RunWith(RobolectricTestRunner.class)
public class DealsFeedTest {

    private BackendServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theDealsTabListsTheServersDealsOfTheApp() throws Exception {
        String config = FormTestSupport.config("",
                "{\"tabType\": \"Deals\", \"tabId\": \"deals\", \"tabName\": \"Deals\", \"title\": \"Deals\"}");
        // The port comes from the same processorUrl resource that the app's requests go to, so the
        // app's calls reach this server.
        server = BackendServer.start(Uri.parse(NorranexApplication.getInstance().getString(R.string.processorUrl)).getPort(),
                new JsonParser().parse(config).getAsJsonObject());
        // Two deals share one app id and one belongs to another; the count of 2 below expects the
        // other app's deal to be left out.
        server.deals().add("com.example.hours", "Lunch deal", "Soup and bread for 5", "");
        server.deals().add("com.example.other", "Not ours", "A deal of another app", "");
        server.deals().add("com.example.hours", "Happy hour", "Two for one until 7 pm", "");
        FormTestSupport.load(config);

        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        SNotificationView deals = AppStarter.findVisible(activity.getWindow().getDecorView(), SNotificationView.class);
        assertNotNull("the tab shows the deals", deals);
        // Polls at most 500 times with a 10 ms sleep, about five seconds in all, giving the
        // background request time to return. The loop stops as soon as the adapter is set.
        for (int i = 0; i < 500 && deals.getAdapter() == null; i++) {
            Thread.sleep(10);
            AppStarter.idle();
        }
        ListAdapter rows = deals.getAdapter();
        assertEquals(2, rows.getCount());
        // getView with a null convertView inflates a fresh row, so its texts can be read without
        // laying out the list.
        View first = rows.getView(0, null, deals);
        assertEquals("Lunch deal", text(first, R.id.row_notification_name));
        assertEquals("Soup and bread for 5", text(first, R.id.row_notification_text));
        assertEquals("Happy hour", text(rows.getView(1, null, deals), R.id.row_notification_name));

        // Position 1 is Happy hour, whose text is checked on the item view.
        deals.performItemClick(rows.getView(1, null, deals), 1, 1);
        SNotificationItemView item = null;
        // Up to 100 idle passes, without sleeping, for the item view to appear.
        for (int i = 0; i < 100 && item == null; i++) {
            AppStarter.idle();
            item = AppStarter.findVisible(activity.getWindow().getDecorView(), SNotificationItemView.class);
        }
        assertNotNull("the deal is shown", item);
        assertEquals("Two for one until 7 pm", text(item, R.id.txt_notification_text));
    }

    /**
     * Expects a TextView under that id; a missing id makes getText throw a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
