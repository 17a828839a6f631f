package com.solrafen.norranex.api;

import android.webkit.JavascriptInterface;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SWebView;
import com.solrafen.norranex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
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

    private File page;

    @Before
    public void setUp() throws Exception {
        page = File.createTempFile("page", ".html");
        page.deleteOnExit();
        Files.write(page.toPath(), ("<html><body><script>"
                + "function onInfo(info) { document.body.innerText = info; }"
                + "NorranexDroid.getDeviceInfo('onInfo', 'onFail');"
                + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
        String url = "file://" + page.getAbsolutePath();

        String config = FormTestSupport.config("\"dataSources\": [{\"id\": 7, \"name\": \"Hours\", \"type\": \"spreadsheet\","
                + "  \"fields\": [{\"Id\": \"Date\", \"Name\": \"Date\", \"FieldType\": \"date\"},"
                + "             {\"Id\": \"Hours\", \"Name\": \"Hours\", \"FieldType\": \"numeric\"}],"
                + "  \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": 7}}}],",
                "{\"tabType\": \"Browser\", \"tabId\": \"web\", \"tabName\": \"Web\", \"title\": \"Web\", \"url\": \"" + url + "\"}");

        FormTestSupport.load(config);
    }

    @Test
    public void pageCallsTheJsApiAndGetsResultsInItsCallbacks() throws Exception {
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        AppStarter.idle();
        SWebView web = AppStarter.findVisible(activity.getWindow().getDecorView(), SWebView.class);
        assertNotNull("the browser tab shows its web view", web);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file://" + page.getAbsolutePath(), shadow.getLastLoadedUrl());

        // the object the page's JavaScript sees as NorranexDroid
        Object bridge = shadow.getJavascriptInterface("NorranexDroid");
        assertTrue(String.valueOf(bridge), bridge instanceof JsApi);
        JsApi api = (JsApi) bridge;

        // device info
        assertExposed("getDeviceInfo");
        api.getDeviceInfo("onInfo", "onFail");
        AppStarter.idle();
        JSONObject info = new JSONObject(callbackArgument(shadow.getLastLoadedUrl(), "onInfo"));
        assertEquals(Utils.getDeviceId(), info.getString("uuid"));
        assertEquals("<model>", info.getString("model"));

        // a datasource of the app, by its name
        assertExposed("datasourcesGetDatasource");
        api.datasourcesGetDatasource("onDs", "onFail", "Hours");
        AppStarter.idle();
        String dataSource = callbackArgument(shadow.getLastLoadedUrl(), "onDs");
        assertTrue(dataSource, dataSource.contains("\"Hours\""));
        assertTrue(dataSource, dataSource.contains("numeric"));

        // an unknown datasource ends in the failure callback
        api.datasourcesGetData("onDs", "onFail", "Nothing");
        AppStarter.idle();
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith("javascript:onFail("));
    }

    /** A real WebView shows the page only the methods marked with @JavascriptInterface. */
    private static void assertExposed(String method) {
        for (java.lang.reflect.Method m : JsApi.class.getMethods()) {
            if (m.getName().equals(method)) {
                assertNotNull(method + " is exposed to the page", m.getAnnotation(JavascriptInterface.class));
                return;
            }
        }
        throw new AssertionError("no method " + method);
    }

    /** The one argument of "javascript:callback(<JSON string>);", unquoted. */
    private static String callbackArgument(String url, String callback) throws Exception {
        String prefix = "javascript:" + callback + "(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(");"));
        String quoted = url.substring(prefix.length(), url.length() - 2);
        return new JSONArray("[" + quoted + "]").getString(0);
    }
}
