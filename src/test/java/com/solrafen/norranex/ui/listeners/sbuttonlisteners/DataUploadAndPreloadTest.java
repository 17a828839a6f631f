/*
 * Tests two buttons on one form that share remote data source 5. The upload button takes a
 * spreadsheet, picked through a chooser from another app or from a local file listing, and its
 * rows end up in the source. The preload button copies rows that were added on the server onto the
 * device, so they can still be selected with the network off. setUp loads the config, starts the
 * backend and builds the app activity. The spreadsheet helper writes a minimal .xlsx, and the
 * titles helpers read the source back through DataSourceManager.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.form.FormView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A spreadsheet chosen in another app is uploaded into the remote data source of the upload
 * control (listOperation multipleadd), and the preload button stores the rows of a remote data source
 * on the device for use offline.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUploadAndPreloadTest {

    /**
     * config is given an empty first argument and holds an empty "dataSources" list, which replace
     * swaps for data source 5 with a key, title and hours field. If that exact text is missing,
     * String.replace changes nothing and both buttons point at an undefined source.
     */
    private static final String CONFIG = FormTestSupport.config("",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"data\", \"tabName\": \"Data\", \"title\": \"Data\", \"controls\": ["
                    + "  {\"controlType\": \"DataUploadButton\", \"controlId\": \"import\", " + FormTestSupport.frame(10, 30) + ", \"title\": \"Import\","
                    + "   \"dataSourceId\": 5, \"documentType\": \"XLS\", \"addType\": \"append\", \"fieldsMapping\": []},"
                    + "  {\"controlType\": \"DataPreloadButton\", \"controlId\": \"preload\", " + FormTestSupport.frame(50, 30) + ", \"title\": \"Preload\","
                    + "   \"dataSources\": [{\"id\": 5}]}"
                    + "]}")
            .replace("\"dataSources\": []", "\"dataSources\": [{\"id\": 5, \"guid\": \"tasks\", \"name\": \"Tasks\", \"type\": \"spreadsheet\","
                    + " \"fields\": [{\"Id\": \"norranex_primary_key\", \"Name\": \"Key\", \"FieldType\": \"text\"},"
                    + "  {\"Id\": \"title\", \"Name\": \"Title\", \"FieldType\": \"text\"}, {\"Id\": \"hours\", \"Name\": \"Hours\", \"FieldType\": \"numeric\"}],"
                    + " \"settings\": {\"common\": {\"scope\": \"global\"}}}]");

    private BackendServer server;
    private TabBottomAppActivity activity;
    private FormView form;

    @Before
    public void setUp() throws Exception {
        // The config is loaded before the activity is built, so TabBottomAppActivity sets up its
        // forms from it.
        FormTestSupport.load(CONFIG);
        server = FormTestSupport.startBackend(CONFIG);
        activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        form = AppStarter.currentFormView(activity);
    }

    @After
    public void tearDown() {
        // The activity was built directly with Robolectric rather than through AppStarter, so only
        // the server needs stopping here.
        server.stop();
    }

    @Test
    public void anUploadedSpreadsheetAddsItsRows() throws Exception {
        // The first row holds the column names Title and Hours. titles() expects only the two rows
        // below it to be added.
        File sheet = spreadsheet(new String[]{"Title", "Hours"}, new String[]{"Paint", "4"}, new String[]{"Plaster", "2"});

        FormTestSupport.findControl(form, "import").performClick();
        AppStarter.idle();
        // "Select from another app"
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // The control starts a chooser for a result, and the GET_CONTENT intent it wraps sits in
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the control asks another app for the file", chooser);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the chooser with the sheet's file URI, as if the user had picked it.
        // forceSendActivityResults then hands this queued result to the activity.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sheet)));
        activity.forceSendActivityResults();

        // Waits for any toast, then checks its text, so a failed upload fails on its message
        // rather than on a timeout.
        AppStarter.idleUntil("the upload ends", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your file was uploaded successfully", ShadowToast.getTextOfLatestToast());
        // titles() runs online here, so the rows must have reached the server, in sheet order.
        assertEquals(Arrays.asList("Paint", "Plaster"), titles());
    }

    @Test
    public void aSpreadsheetFromLocalStorageIsUploaded() throws Exception {
        File sheet = spreadsheet(new String[]{"Title", "Hours"}, new String[]{"Sand", "3"});
        // With the permission already granted, the local-storage option goes straight to the file
        // listing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        FormTestSupport.findControl(form, "import").performClick();
        AppStarter.idle();
        // "Select from local storage" lists the device's files
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        AppStarter.idle();
        // Picks the file in the listing that the dialog choice opened.
        FormTestSupport.pickFile(sheet);

        AppStarter.idleUntil("the upload ends", () -> ShadowToast.getTextOfLatestToast() != null);
        // One data row under the heading row gives exactly one title.
        assertEquals(Arrays.asList("Sand"), titles());
    }

    @Test
    public void preloadedRowsAreThereOffline() throws Exception {
        // rows that another device added on the server
        for (String title : new String[]{"Survey", "Estimate"}) {
            Map<String, String> values = new HashMap<>();
            values.put("title", title);
            values.put("hours", "1");
            // The rows are added through the requestor straight to the server, so the device has
            // no copy of them yet.
            assertTrue(NewNorranexRequestor.getSharedInstance().dataSourceAdd(AddDataQuery.create(5, values)).isSuccess());
        }
        // Before the preload, the offline select does not find the server's rows.
        assertFalse(offlineTitles().contains("Survey"));

        FormTestSupport.findControl(form, "preload").performClick();
        // Waits for the preload's success toast by its exact text.
        AppStarter.idleUntil("the preload ends", () -> "Data loading has been successfully finished.".equals(ShadowToast.getTextOfLatestToast()));

        // Stops the server as well, so the titles below can only come from the device.
        server.stop();
        assertTrue(offlineTitles().containsAll(Arrays.asList("Survey", "Estimate")));
    }

    /** The titles of data source 5 that the app has without a connection. */
    private static List<String> offlineTitles() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so that finally can restore it, even when the select throws.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            return titles();
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }

    /** The titles of data source 5 as the app selects them (from the server, or offline from the device). */
    private static List<String> titles() throws Exception {
        // Only the data source id is set, so the query has no filters.
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(5);
        List<String> titles = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            // Values are keyed by field Id, so "title" here is the Id from the config, not the
            // display Name "Title".
            titles.add(item.getValues().get("title").getTextValue());
        }
        return titles;
    }

    /** A one-sheet .xlsx file with the rows as inline strings. */
    private static File spreadsheet(String[]... rows) throws Exception {
        StringBuilder xml = new StringBuilder("<worksheet><sheetData>");
        for (int r = 0; r < rows.length; r++) {
            // Rows and cell references count from 1. The column letter is 'A' plus the column
            // index, so r=1, c=1 gives "B2"; this works for up to 26 columns.
            xml.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < rows[r].length; c++) {
                // Inline-string cells carry their text in the cell, so the archive needs no
                // shared-strings part.
                xml.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" t=\"inlineStr\"><is><t>")
                        .append(rows[r][c]).append("</t></is></c>");
            }
            xml.append("</row>");
        }
        xml.append("</sheetData></worksheet>");
        // The name is fixed, so each call overwrites the same file in external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "hours.xlsx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The archive holds only the worksheet, at its usual path inside an .xlsx package.
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
