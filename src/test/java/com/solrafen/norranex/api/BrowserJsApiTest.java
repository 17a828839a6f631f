/*
 * Drives the app's browser tab under Robolectric and calls its JavaScript bridge from the JVM
 * side. Each test builds TabBottomAppActivity, finds the visible SWebView, takes the object
 * registered as NorranexDroid and calls its methods directly, passing callback names. Every call
 * ends by loading a javascript: URL that invokes the named callback with one JSON-quoted argument,
 * and callbackArgument parses that argument back out of the web view's last loaded URL. setUp
 * writes a temporary HTML page and loads a config with a Browser tab on that page and one local
 * data source (id 7, fields Date and Hours). The shadow field is set only by openPage, and
 * lastCallback reads it, so openPage must run before lastCallback.
 */
package com.solrafen.norranex.api;

import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SWebView;
import com.solrafen.norranex.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A browser tab (SWebView) over a page of this machine: the page's JavaScript calls the JsApi object
 * that SWebView adds ("NorranexDroid") and gets the result in its callback (a javascript: URL the
 * web view loads).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJsApiTest {

    /**
     * Temporary HTML page whose script asks for device info when it loads; its path forms both the
     * tab's URL and the URL that the tests expect the web view to have loaded.
     */
    private File page;
    /**
     * Shadow of the tab's web view, set by openPage; lastCallback reads the last loaded URL from
     * it, so it stays null until openPage has run.
     */
    private ShadowWebView shadow;

    @Before
    public void setUp() throws Exception {
        // createTempFile gives a new unique path on every run; deleteOnExit removes the file only
        // when the JVM exits, not after each test.
        page = File.createTempFile("page", ".html");
        page.deleteOnExit();
        Files.write(page.toPath(), ("<html><body><script>"
                + "function onInfo(info) { document.body.innerText = info; }"
                + "NorranexDroid.getDeviceInfo('onInfo', 'onFail');"
                + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
        String url = "file://" + page.getAbsolutePath();

        // Data source 7 is the one that the tests address by its name, Hours; its numeric Hours
        // field is what datasourcesGetDatasource must report.
        String config = FormTestSupport.config("\"dataSources\": [{\"id\": 7, \"name\": \"Hours\", \"type\": \"spreadsheet\","
                + "  \"fields\": [{\"Id\": \"Date\", \"Name\": \"Date\", \"FieldType\": \"date\"},"
                + "             {\"Id\": \"Hours\", \"Name\": \"Hours\", \"FieldType\": \"numeric\"}],"
                + "  \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": 7}}}],",
                "{\"tabType\": \"Browser\", \"tabId\": \"web\", \"tabName\": \"Web\", \"title\": \"Web\", \"url\": \"" + url + "\"}");

        // The config is loaded before any activity is built, so each test's TabBottomAppActivity
        // starts with this Browser tab.
        FormTestSupport.load(config);
    }

    @Test
    public void pageCallsTheJsApiAndGetsResultsInItsCallbacks() throws Exception {
        // setup() takes the activity through create, start and resume; idle() then runs queued
        // main-thread work, such as the tab's first page load, before the view tree is searched.
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        AppStarter.idle();
        SWebView web = AppStarter.findVisible(activity.getWindow().getDecorView(), SWebView.class);
        assertNotNull("the browser tab shows its web view", web);
        // This test keeps its own local shadow rather than the field, so lastCallback, which reads
        // the field, is not used here.
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file://" + page.getAbsolutePath(), shadow.getLastLoadedUrl());

        // the object the page's JavaScript sees as NorranexDroid
        Object bridge = shadow.getJavascriptInterface("NorranexDroid");
        // The bridge's string form is the assertion message, so a null or a wrong type shows up in
        // the failure.
        assertTrue(String.valueOf(bridge), bridge instanceof JsApi);
        JsApi api = (JsApi) bridge;

        // device info
        assertExposed("getDeviceInfo");
        // The result comes as a later load of javascript:onInfo(...), so idle() must run before
        // the last loaded URL is read.
        api.getDeviceInfo("onInfo", "onFail");
        AppStarter.idle();
        JSONObject info = new JSONObject(callbackArgument(shadow.getLastLoadedUrl(), "onInfo"));
        assertEquals(Utils.getDeviceId(), info.getString("uuid"));
        assertEquals(Build.MODEL, info.getString("model"));
        String ip = info.getString("ip");
        // The ip must be non-empty and belong to a network interface of the test machine;
        // getByName on a literal address only parses it and does not look up a name.
        assertTrue("an address of this machine: " + ip, !ip.isEmpty() && NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null);
        // Both disk values must be strictly positive; a reading of zero fails the test.
        assertTrue(info.toString(), info.getLong("totalDiskSpace") > 0 && info.getLong("freeDiskSpace") > 0);

        // a datasource of the app, by its name
        assertExposed("datasourcesGetDatasource");
        api.datasourcesGetDatasource("onDs", "onFail", "Hours");
        AppStarter.idle();
        String dataSource = callbackArgument(shadow.getLastLoadedUrl(), "onDs");
        // The data source's JSON is checked only by substring: its quoted name and the numeric
        // type of its Hours field.
        assertTrue(dataSource, dataSource.contains("\"Hours\""));
        assertTrue(dataSource, dataSource.contains("numeric"));

        // an unknown datasource ends in the failure callback
        api.datasourcesGetData("onDs", "onFail", "Nothing");
        AppStarter.idle();
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("javascript:onFail("));

        // a link of the page to another site opens in the browser, where the page has no NorranexDroid
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/hours"));
        // getNextStartedActivity returns the intent that the activity started, so the link's
        // address can be checked on it.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/hours", browser.getDataString());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "file://" + page.getAbsolutePath() + "#week"));
    }

    @Test
    public void pageAddsGetsUpdatesAndDeletesRowsOfALocalDataSource() throws Exception {
        JsApi api = openPage();
        // the local database outlives a test: the page starts from an empty data source
        api.datasourcesDeleteData("onDone", "onFail", "Hours", "");
        // Adds three rows with Hours 3, 5 and 1, checking each add before the next; a successful
        // write passes the text true to the callback.
        for (String[] row : new String[][]{{"2024-05-02", "3"}, {"2024-05-03", "5"}, {"2024-05-06", "1"}}) {
            api.datasourcesAddData("onDone", "onFail", "Hours", "{\"Date\": \"" + row[0] + "\", \"Hours\": \"" + row[1] + "\"}");
            assertEquals("true", lastCallback("onDone"));
        }
        // The update sets Hours to 8 where Hours = 5, so the rows become 3, 8 and 1; the delete
        // then removes Hours < 2, which leaves 3 and 8.
        api.datasourcesUpdateData("onDone", "onFail", "Hours", "{\"Hours\": \"8\"}", where("Hours", "=", "5"));
        assertEquals("true", lastCallback("onDone"));
        api.datasourcesDeleteData("onDone", "onFail", "Hours", where("Hours", "<", "2"));
        assertEquals("true", lastCallback("onDone"));

        // The where string is empty and the rows are ordered by Hours, descending; 8 comes before
        // 3 either way, so row 1 is the first row added.
        api.datasourcesSelectData("onRows", "onFail", "Hours", "", "{\"orderBy\": [{\"name\": \"Hours\", \"sortType\": \"desc\"}]}");
        // Each field of a returned row is an object holding its value and its type.
        JSONArray rows = new JSONObject(lastCallback("onRows")).getJSONArray("data");
        assertEquals(2, rows.length());
        assertEquals("8", rows.getJSONObject(0).getJSONObject("Hours").getString("value"));
        assertEquals("numeric", rows.getJSONObject(0).getJSONObject("Hours").getString("type"));
        assertEquals("2024-05-02", rows.getJSONObject(1).getJSONObject("Date").getString("value"));
        // getData, which takes no query, returns the same two rows.
        api.datasourcesGetData("onRows", "onFail", "Hours");
        assertEquals(2, new JSONObject(lastCallback("onRows")).getJSONArray("data").length());

        // the rows are the data source's, as its lists select them
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(7);
        List<String> hours = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(all).getItems()) {
            hours.add(item.getRawValues().get("Hours"));
        }
        // sort(null) uses the strings' natural order, giving 3 and 8, so the check does not depend
        // on the order selectSync returns.
        hours.sort(null);
        assertEquals(Arrays.asList("3", "8"), hours);
    }

    @Test
    public void pageWebRequestGetsTheBodyOrTheError() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Answers 200 with "week " followed by the raw query string, so a GET with params
            // {week: 19} must come back as "week week=19", which proves the params went into the
            // query.
            byte[] body = ("week " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            JsApi api = openPage();
            api.toolsWebRequest("onBody", "onFail", "http://127.0.0.1:" + server.getAddress().getPort() + "/hours",
                    "UTF-8", "get", "{\"week\": \"19\"}");
            // The request does not finish within a single idle, so the test waits until the web
            // view's last URL is the onBody callback.
            AppStarter.idleUntil("the page gets the answer", () -> shadow.getLastLoadedUrl().startsWith("javascript:onBody("));
            assertEquals("week week=19", lastCallback("onBody"));

            // nothing listens there
            api.toolsWebRequest("onBody", "onFail", "http://127.0.0.1:1/hours", "UTF-8", "GET", "{}");
            AppStarter.idleUntil("the page gets the error", () -> shadow.getLastLoadedUrl().startsWith("javascript:onFail("));
            assertTrue(lastCallback("onFail"), lastCallback("onFail").contains("127.0.0.1"));
        } finally {
            // Runs in finally, so the server and its port are released even when an assertion
            // fails; 0 means no delay for open exchanges.
            server.stop(0);
        }
    }

    /** Opens the browser tab and returns the object its page sees as NorranexDroid. */
    private JsApi openPage() {
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        AppStarter.idle();
        // Stores the shadow in the field, where lastCallback reads it.
        shadow = shadowOf(AppStarter.findVisible(activity.getWindow().getDecorView(), SWebView.class));
        return (JsApi) shadow.getJavascriptInterface("NorranexDroid");
    }

    private String lastCallback(String callback) throws Exception {
        // Runs queued work first, so the callback posted by the call just made is the last loaded
        // URL.
        AppStarter.idle();
        return callbackArgument(shadow.getLastLoadedUrl(), callback);
    }

    private static String where(String fieldId, String operator, String value) {
        // Builds a where clause with one condition, e.g. where("Hours", "<", "2") gives {"where":
        // [{"fieldId": "Hours", "operator": "<", "comparator": "AND", "value": "2"}]}; the values
        // are inserted as they are, with no escaping.
        return "{\"where\": [{\"fieldId\": \"" + fieldId + "\", \"operator\": \"" + operator + "\", \"comparator\": \"AND\", \"value\": \"" + value + "\"}]}";
    }

    /** A real WebView shows the page only the methods marked with @JavascriptInterface. */
    private static void assertExposed(String method) {
        // getMethods lists only public methods, inherited ones included; the first with a matching
        // name is checked and ends the search.
        for (java.lang.reflect.Method m : JsApi.class.getMethods()) {
            if (m.getName().equals(method)) {
                assertNotNull(method + " is exposed to the page", m.getAnnotation(JavascriptInterface.class));
                return;
            }
        }
        // Reached only when no public method has the name, which fails the test too.
        throw new AssertionError("no method " + method);
    }

    /** The one argument of "javascript:callback(<JSON string>);", unquoted. */
    private static String callbackArgument(String url, String callback) throws Exception {
        String prefix = "javascript:" + callback + "(";
        // Any other callback name or shape fails here, with the URL as the message.
        assertTrue(url, url.startsWith(prefix) && url.endsWith(");"));
        // Strips the prefix and the trailing ");", e.g. javascript:onDone("true"); leaves "true";
        // wrapping that as ["true"] lets JSONArray undo the JSON string escapes and return true.
        String quoted = url.substring(prefix.length(), url.length() - 2);
        return new JSONArray("[" + quoted + "]").getString(0);
    }
}
