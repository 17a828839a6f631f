/*
 * Serves a fixed two-item RSS 2.0 feed from a local HTTP server and loads a config with one
 * RssReader tab pointing at it. A plain Robolectric Activity hosts the forms, so the app's own
 * activity is never started. The test renders the tab, polls until the reader has an adapter, and
 * checks both item titles. It then clicks the first item, renders the value the FormManager
 * reports as current, and checks the item's title and description. The server is stopped after
 * each test.
 */
package com.solrafen.norranex.rssfeeds;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.SRSSItemView;
import com.solrafen.norranex.ui.view.SRSSView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RSS: an "RssReader" tab over a feed file of this machine (served on 127.0.0.1, as the
 * reader downloads over HTTP) lists the feed's items; a tap on one opens it in the RSS item view.
 */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {

    /**
     * Two items, each with a title, date and description but no link; the test expects them in
     * document order.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\"><channel><title>Team news</title><link>http://127.0.0.1/</link>"
            + "<description>News of the team</description>"
            + "<item><title>Office closed on Friday</title><pubDate>Mon, 07 Dec 2026 09:00:00 GMT</pubDate>"
            + "<description>The office is closed on Friday for the move.</description></item>"
            + "<item><title>New timesheet rules</title><pubDate>Tue, 08 Dec 2026 09:00:00 GMT</pubDate>"
            + "<description>Report hours every day.</description></item>"
            + "</channel></rss>";

    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        File feedFile = File.createTempFile("team-news", ".xml");
        feedFile.deleteOnExit();
        // The feed is written to a temp file and read back, and the server is given those bytes
        // with the content type application/rss+xml.
        Files.write(feedFile.toPath(), FEED.getBytes(StandardCharsets.UTF_8));
        final byte[] feed = Files.readAllBytes(feedFile.toPath());
        server = FormTestSupport.serve("application/rss+xml", feed);
        // The port is taken from the server's bound address, and news.xml is the path the tab's
        // url requests.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.xml";

        String config = FormTestSupport.config("",
                "{\"tabType\": \"RssReader\", \"tabId\": \"news\", \"tabName\": \"News\", \"title\": \"News\","
                + "  \"url\": \"" + url + "\"}");

        // Only the config is loaded here; the forms are created and shown by hand in the bare
        // activity.
        FormTestSupport.load(config);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void listsTheFeedAndOpensAnItem() throws Exception {
        // The config has a single tab, so index 0 is the RSS reader.
        Control tab = NorranexApplication.getConfig().getTabs().get(0);
        FormView form = show(tab, new SFormValue(tab.getControlId()));

        SRSSView rss = find(form, SRSSView.class);
        assertNotNull("the tab shows the RSS reader", rss);
        // The feed loads off the test thread, so the loop sleeps 50 ms and idles the main looper
        // until an adapter is set, for at most 10 s; if none appears, the assertion below fails.
        long end = System.currentTimeMillis() + 10000;
        while (rss.getAdapter() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter items = rss.getAdapter();
        assertNotNull("the feed was loaded", items);
        assertEquals(2, items.getCount());
        // A null convertView makes the adapter build a fresh row view, whose texts are then read.
        View first = items.getView(0, null, rss);
        assertTrue(texts(first).contains("Office closed on Friday"));
        assertTrue(texts(items.getView(1, null, rss)).contains("New timesheet rules"));

        // a tap on an item without a link opens it in the app's RSS item view
        FormManager formManager = NorranexApplication.getFormManager();
        // The tab is added and made current first, so the navigation the click starts is recorded
        // where getCurrentValue reads it.
        formManager.addTab(tab.getControlId());
        formManager.forceSetCurrentTab(tab.getControlId());
        rss.performItemClick(first, 0, items.getItemId(0));
        SFormValue opened = formManager.getCurrentValue();
        // The opened value belongs to the RSS view's own control, which is then looked up in the
        // config and rendered.
        assertEquals(rss.getControlId(), opened.getControlId());

        FormView itemForm = show(NorranexApplication.getConfig().getControlById(opened.getControlId()), opened);
        SRSSItemView itemView = find(itemForm, SRSSItemView.class);
        assertNotNull("the item is shown", itemView);
        List<String> shown = texts(itemView);
        assertTrue(shown.toString(), shown.contains("Office closed on Friday"));
        assertTrue(shown.toString(), shown.contains("The office is closed on Friday for the move."));
    }

    private FormView show(Control control, SFormValue value) {
        // The form is attached at 640×960 and the looper idled. It is then measured and laid out
        // at exactly that size and idled again, so work posted during layout has run before the
        // test reads the views.
        FormView form = FormView.createView(activity, control);
        form.setValue(value);
        activity.setContentView(form, new ViewGroup.LayoutParams(640, 960));
        shadowOf(Looper.getMainLooper()).idle();
        form.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        form.layout(0, 0, 640, 960);
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first, and the root itself counts; the first match in pre-order is returned, or
        // null when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        // Every TextView's text is collected in pre-order whether shown or not, unlike the
        // visible-only search of the payment tests.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
