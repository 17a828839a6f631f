/*
 * Tests advanced lists, galleries, favourites, charts and a report list by starting the app from
 * the shipped control.json, edited per test as a Gson tree. Rows are written and read straight
 * through DataSourceManager, and the screen is then driven by clicks and typing. The helpers
 * settle, layout and awaitList run queued work and lay the window out at 480x800 until the views
 * show what a check needs. Views are found with texts, findText and rows, which walk only visible
 * views depth first in child order. Tests that use a backend start it from the same edited config
 * before the app, and tearDown stops both.
 */
package com.solrafen.norranex.ui.view.advanced.list;

import android.os.Looper;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SCustomButtonView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedGalleryGrid;
import com.solrafen.norranex.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.norranex.ui.view.form.FormView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.Chart;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Advanced lists, through the app as it starts: the AdvancedListTab of the shipped config over local data
 * source 7 (Task, Hours, Date), with rows put in through the app's DataSourceManager; the same tab as a
 * gallery, its detail view, add and update forms, a favourites list, charts of the rows on the About tab
 * and a form-report list fed by the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedListJobsTest {

    /**
     * Id of the Task, Hours and Date source that the shipped list tab and the charts read.
     */
    private static final int DS_ID = 7;
    /**
     * Favourites source that startWithFavourites adds to the config.
     */
    private static final int FAVORITES_DS_ID = 8;
    /**
     * Reports source that the report test adds; it keeps one row per report made from a submitted
     * form.
     */
    private static final int REPORTS_DS_ID = -1;
    /**
     * Saved-address source that the address test declares.
     */
    private static final int ADDRESSES_DS_ID = -4;

    /**
     * List permissions that give the anonymous role add, update and delete, so the list can offer
     * its add, edit and delete buttons.
     */
    private static final String EVERYONE_MAY_CHANGE = "{\"allowChangeToOwner\": 0, \"add\": [\"anonymous\"],"
            + " \"update\": [\"anonymous\"], \"delete\": [\"anonymous\"]}";

    /**
     * Stays null unless a test starts a backend; JUnit makes a new instance for each test, so one
     * test's server is never seen by another.
     */
    private BackendServer server;

    @After
    public void tearDown() {
        AppStarter.stop();
        // Only the tests that started a backend have one to stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theListShowsTheRows() throws Exception {
        TabBottomAppActivity activity = AppStarter.start(null);
        // The data source keeps rows from earlier tests, so it is emptied before the three rows
        // are added.
        clearRows(DS_ID);
        addRow("Design", "3");
        addRow("Coding", "5");
        addRow("Testing", "2");

        SBaseListView list = openTab(activity, 1);
        List<String> texts = texts(list);
        // Only checks that each text is present somewhere in the list; order and row layout are
        // left to the other tests.
        for (String text : new String[]{"Design", "Coding", "Testing", "3", "5", "2"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
    }

    @Test
    public void aRemoteListOfTwoPagesShowsEachRowOnce() throws Exception {
        // 30 rows of the backend stand-in: a page of 25, and the next one when the list shows its last row
        JsonObject config = remote(shippedConfig());
        server = FormTestSupport.startBackend(config.toString());
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        List<String> tasks = new ArrayList<>();
        // %02d pads the number, so i = 7 gives Task 07; each row's Hours is its number.
        for (int i = 1; i <= 30; i++) {
            tasks.add(String.format("Task %02d", i));
            addRow(tasks.get(i - 1), String.valueOf(i));
        }

        RecyclerView recycler = AppStarter.findVisible(openTab(activity, 1), RecyclerView.class);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Each pass scrolls to the last loaded row and lays out so the list asks for the next
        // page, until at least 30 rows are loaded.
        AppStarter.idleUntil("the list loads its second page", () -> {
            recycler.scrollToPosition(adapter.getItemCount() - 1);
            layout(activity);
            return adapter.getItemCount() >= 30;
        });
        settle(activity);
        // the rows the list shows as it is scrolled through
        List<String> shown = new ArrayList<>();
        // The recycler only holds views for the rows on screen, so each position is bound into a
        // fresh holder; the first text of each row must equal the 30 tasks in order, so a row
        // shown twice or skipped at the page edge fails.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            shown.add(texts(row.itemView).get(0));
        }
        assertEquals(tasks, shown);
    }

    @Test
    public void theGalleryShowsTheRows() throws Exception {
        JsonObject config = shippedConfig();
        JsonObject tab = config.getAsJsonArray("tabs").get(1).getAsJsonObject();
        // The list tab becomes a gallery with two columns; galleryMode and columnsCount are set on
        // the list control the tab carries.
        tab.addProperty("tabType", "AdvancedGalleryTab");
        listControl(config).addProperty("galleryMode", 0);
        listControl(config).addProperty("columnsCount", 2);
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(DS_ID);
        addRow("Design", "3");
        addRow("Coding", "5");
        addRow("Testing", "2");

        SBaseListView gallery = openTab(activity, 1);
        assertTrue("a grid gallery: " + gallery, gallery instanceof SAdvancedGalleryGrid);
        assertEquals(Arrays.asList("Design", "3", "Coding", "5", "Testing", "2"), cellTexts(gallery));
        // two columns: the second cell stands beside the first
        assertEquals(rows(gallery).get(0).getTop(), rows(gallery).get(1).getTop());
        assertTrue(rows(gallery).get(1).getLeft() > rows(gallery).get(0).getLeft());
    }

    @Test
    public void aSearchConditionAndASortNarrowAndOrderTheRows() throws Exception {
        // the list keeps the rows with more than one hour, by hours descending
        JsonObject config = shippedConfig();
        JsonObject list = listControl(config);
        // Applied on every load: rows with Hours above 1, sorted by Hours descending.
        list.add("listSearchOptions", json("{\"isEnabled\": true, \"applyAlways\": true, \"whereClause\": ["
                + "{\"fieldId\": \"Hours\", \"operator\": \">\", \"value\": \"1\", \"comparator\": \"and\"}]}"));
        list.add("listSortOptions", json("{\"isEnabled\": true, \"applyAlways\": true,"
                + " \"sortBy\": [{\"name\": \"Hours\", \"sortType\": \"desc\"}]}"));
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(DS_ID);
        addRow("Design", "3");
        addRow("Coding", "5");
        addRow("Code review", "1");
        // Hours 3, 5, 1, 2: the condition drops Code review (1), and descending order gives Coding
        // 5, Design 3, Testing 2.
        addRow("Testing", "2");

        List<String> tasks = new ArrayList<>();
        // The list also shows the hours and other texts, so only the task names are kept, in the
        // order shown.
        for (String text : texts(openTab(activity, 1))) {
            if (Arrays.asList("Design", "Coding", "Code review", "Testing").contains(text)) {
                tasks.add(text);
            }
        }
        assertEquals(Arrays.asList("Coding", "Design", "Testing"), tasks);
    }

    @Test
    public void aRowOpensInItsDetailViewAndIsEditedAndSaved() throws Exception {
        JsonObject config = shippedConfig();
        listControl(config).add("permissions", json(EVERYONE_MAY_CHANGE));
        // A detail view whose single label shows the row's Task.
        listControl(config).add("listDetailView", json("{\"controlId\": \"hoursDetail\", \"pageControls\": ["
                + label("detailTask", "<Task>") + "]}"));
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(DS_ID);
        addRow("Design", "3");
        SBaseListView list = openTab(activity, 1);

        rows(list).get(0).performClick();
        settle(activity);
        FormView detail = AppStarter.currentFormView(activity);
        // The form shown after the click must be the detail view declared above.
        assertEquals("hoursDetail", detail.getControlId());
        assertTrue(texts(detail).contains("Design"));

        activity.onBackPressed();
        settle(activity);
        // Going back rebuilds the screen, so the list is found again instead of using the earlier
        // reference.
        list = AppStarter.findVisible(activity.getWindow().getDecorView(), SBaseListView.class);
        // Edit is pressed before the row's edit_button is reached.
        clickText(list, "Edit");
        rows(list).get(0).findViewById(R.id.edit_button).performClick();
        settle(activity);
        FormView edit = AppStarter.currentFormView(activity);
        // Tag of the update form's Task input.
        type(edit, "hoursList_update-Task-input", "Design review");
        clickText(activity.getWindow().getDecorView(), "Save");
        final SBaseListView shownList = awaitList(activity, "Design review");

        assertEquals(Arrays.asList("Design review", "3"), cellTexts(shownList));
        // The change must reach the database too, not only the shown row.
        assertEquals(Arrays.asList("Design review"), stored(DS_ID, "Task"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // (the label wraps its text as on a device)
    public void anAutoHeightCellLabelGrowsWhenItsRowGetsALongerText() throws Exception {
        JsonObject config = shippedConfig();
        // The first cell control becomes an AdvancedLabel with autoHeight on, whose height can
        // follow the length of its text.
        JsonObject cellTask = listControl(config).getAsJsonObject("listCellView").getAsJsonArray("cellControls").get(0).getAsJsonObject();
        cellTask.addProperty("controlType", "AdvancedLabel");
        cellTask.addProperty("autoHeight", 1);
        cellTask.add("textLabelTheme", json("{\"fontSize\": 14, \"color\": \"#ff000000\"}"));
        cellTask.add("backgroundLabelTheme", json("{\"color\": \"#00ffffff\"}"));
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(DS_ID);
        addRow("Design", "3");
        SBaseListView list = openTab(activity, 1);
        // Height of the label while it holds a one-line text, to compare with below.
        int oneLine = findText(list, "Design").getHeight();

        String review = "Design review of every screen of the app with the whole team";
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(DS_ID);
        Map<String, String> values = new HashMap<>();
        values.put("Task", review);
        // Changes the row through DataSourceManager instead of the screen; after clearRows and one
        // addRow the source holds one row, so item 0 is that row.
        DataSourceManager.getInstance().update(DS_ID, DataSourceManager.getInstance().selectSync(all).getItems().get(0).getPrimaryKey(), values);
        list = awaitList(activity, review);
        assertTrue(findText(list, review).getHeight() > oneLine);
    }

    @Test
    public void aRowIsAddedAndDeleted() throws Exception {
        JsonObject config = shippedConfig();
        listControl(config).add("permissions", json(EVERYONE_MAY_CHANGE));
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(DS_ID);
        addRow("Design", "3");
        addRow("Coding", "5");
        SBaseListView list = openTab(activity, 1);

        // Add opens the add form; its Task and Hours inputs carry the hoursList_add tags used
        // below.
        clickText(list, "Add");
        settle(activity);
        FormView add = AppStarter.currentFormView(activity);
        type(add, "hoursList_add-Task-input", "Review");
        type(add, "hoursList_add-Hours-input", "4");
        clickText(activity.getWindow().getDecorView(), "Save");
        list = awaitList(activity, "Review");
        // The new row comes last, after the two rows added before.
        assertEquals(Arrays.asList("Design", "3", "Coding", "5", "Review", "4"), cellTexts(list));

        clickText(list, "Edit");
        // Row 1 is Coding, so Design and Review remain on screen and in the database.
        rows(list).get(1).findViewById(R.id.delete_button).performClick();
        settle(activity);
        assertEquals(Arrays.asList("Design", "3", "Review", "4"), cellTexts(list));
        assertEquals(Arrays.asList("Design", "Review"), stored(DS_ID, "Task"));
    }

    @Test
    public void aRowAddedToFavouritesShowsOnTheFavouritesTab() throws Exception {
        // each row has an AddToFavoritesButton that copies its task into the favorites data source 8,
        // which the fourth tab lists
        TabBottomAppActivity activity = startWithFavourites(shippedConfig(), "",
                "\"controlId\": \"favourite\", \"title\": \"Favourite\", \"frame\": {\"top\": 4, \"left\": 320, \"width\": 40, \"height\": 36}",
                label("favouriteName", "<favoritesRowName>"));
        SBaseListView list = openTab(activity, 1);

        // Row 1 is Coding; the button is found under the view tagged with the
        // AddToFavoritesButton's controlId.
        View favourite = rows(list).get(1).findViewWithTag("favourite");
        AppStarter.findVisible(favourite, SCustomButtonView.class).performClick();
        // Storing the favourite happens later, so the test waits until source 8 has a row.
        AppStarter.idleUntil("the favourite is stored", () -> !stored(FAVORITES_DS_ID, "Task").isEmpty());

        // Tab 3 is the favourites tab added by startWithFavourites; its label shows the copied
        // Task.
        assertEquals(Arrays.asList("Coding"), cellTexts(openTab(activity, 3)));
    }

    @Test
    public void aRowStarredByReferenceTurnsToUnstarShowsOnTheFavouritesListAndIsUnstarred() throws Exception {
        // "Star" keeps a reference to the row in favourites data source 8; the fourth tab lists the favourites
        // with the task of the row they refer to, and opens the row's detail view
        JsonObject config = shippedConfig();
        listControl(config).add("listDetailView", json("{\"controlId\": \"hoursDetail\", \"pageControls\": ["
                + label("detailTask", "<Task>") + "]}"));
        // The extra fields give source 8 room for the mode, the parent source and the referenced
        // primary key that Reference mode fills.
        TabBottomAppActivity activity = startWithFavourites(config,
                " {\"Id\": \"favoritesMode\", \"Name\": \"Mode\", \"FieldType\": \"text\"},"
                        + " {\"Id\": \"parentDataSourceId\", \"Name\": \"Data source\", \"FieldType\": \"text\"},"
                        + " {\"Id\": \"referencePrimaryKey\", \"Name\": \"Key\", \"FieldType\": \"text\"},",
                "\"controlId\": \"star\", \"title\": \"Star\", \"removeTitle\": \"Unstar\","
                        + " \"frame\": {\"top\": 4, \"left\": 250, \"width\": 60, \"height\": 36}, \"favoritesMode\": \"Reference\"",
                label("favouriteTask", "<Task>"));

        SCustomButtonView star = star(openTab(activity, 1), 1);
        star.performClick();
        AppStarter.idleUntil("the button turns to Unstar", () -> "Unstar".contentEquals(star.getText()));
        // A reference favourite keeps one primary key.
        assertEquals(1, stored(FAVORITES_DS_ID, "referencePrimaryKey").size());

        SBaseListView favourites = openTab(activity, 3);
        assertEquals(Arrays.asList("Coding"), cellTexts(favourites));
        rows(favourites).get(0).performClick();
        settle(activity);
        FormView detail = AppStarter.currentFormView(activity);
        // The detail view opened from the favourite shows exactly the task of the row it refers
        // to.
        assertEquals(Arrays.asList("Coding"), texts(detail));

        // the list shows the row starred again; a second press removes the favourite
        SCustomButtonView starred = star(openTab(activity, 1), 1);
        AppStarter.idleUntil("the starred row shows Unstar", () -> "Unstar".contentEquals(starred.getText()));
        starred.performClick();
        AppStarter.idleUntil("the favourite is removed", () -> stored(FAVORITES_DS_ID, "referencePrimaryKey").isEmpty());
        // Removal and the button's title change both come later, so each has its own wait.
        AppStarter.idleUntil("the button turns back to Star", () -> "Star".contentEquals(starred.getText()));
    }

    @Test
    public void aSavedAddressIsPickedFromTheFullScreenListOfItsInput() throws Exception {
        // the user's saved addresses are the rows of data source -4, which the address input opens as a list
        String addresses = "\"dataSources\": [{\"id\": -4, \"guid\": \"addresses\", \"name\": \"Addresses\","
                + " \"type\": \"spreadsheet\", \"fields\": [{\"Id\": \"Line1\", \"FieldType\": \"text\"},"
                + " {\"Id\": \"Line2\", \"FieldType\": \"text\"}, {\"Id\": \"City\", \"FieldType\": \"text\"},"
                + " {\"Id\": \"State\", \"FieldType\": \"text\"}, {\"Id\": \"Country\", \"FieldType\": \"text\"},"
                + " {\"Id\": \"Zip\", \"FieldType\": \"text\"}],"
                + " \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": -4}}}],";
        String form = "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"visit\", \"tabName\": \"Visit\", \"title\": \"Visit\","
                + " \"controls\": [{\"controlType\": \"AddressInput\", \"controlId\": \"site\", " + FormTestSupport.frame(10, 30) + ","
                + " \"line1CtrlId\": \"line1\", \"cityCtrlId\": \"city\", \"addressView\": {\"title\": \"Address\", \"controls\": ["
                + "  {\"controlType\": \"TextInput\", \"controlId\": \"line1\", " + FormTestSupport.frame(10, 30) + ", \"scrollable\": \"0\"},"
                + "  {\"controlType\": \"TextInput\", \"controlId\": \"city\", " + FormTestSupport.frame(50, 30) + ", \"scrollable\": \"0\"}]}}]}";
        TabBottomAppActivity activity = AppStarter.start(FormTestSupport.config(addresses, form));
        clearRows(ADDRESSES_DS_ID);
        Map<String, String> address = new HashMap<>();
        // All six fields start empty, then Line1 and City get values.
        for (String field : new String[]{"Line1", "Line2", "City", "State", "Country", "Zip"}) {
            address.put(field, "");
        }
        address.put("Line1", "1 Main Street");
        address.put("City", "Springfield");
        // The row carries the logged-in user's id under norranex_userid.
        address.put("norranex_userid", String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()));
        assertTrue(DataSourceManager.getInstance().add(ADDRESSES_DS_ID, address).isSuccess());

        ((View) AppStarter.currentFormView(activity).findViewWithTag("site")).performClick();
        SBaseListView list = awaitList(activity, "1 Main Street");
        FormView screen = AppStarter.currentFormView(activity);
        // The list the address input opens takes the whole size of the current form view.
        assertEquals(screen.getWidth(), list.getWidth());
        assertEquals(screen.getHeight(), list.getHeight());
        rows(list).get(0).performClick();
        settle(activity);
        View site = AppStarter.currentFormView(activity).findViewWithTag("site");
        // Picking the row fills the input with Line1 and City joined by a comma and a space.
        assertEquals("1 Main Street, Springfield", AppStarter.findVisible(site, EditText.class).getText().toString());
    }

    @Test
    public void aListOpenedFromItsButtonFillsTheScreenWithItsRows() throws Exception {
        // the About tab gets a 300x40 button that opens a list of the hours
        JsonObject config = shippedConfig();
        JsonObject button = json("{\"controlType\": \"AdvancedListButton\", \"controlId\": \"hoursButton\","
                + " \"title\": \"Hours\", " + FormTestSupport.frame(10, 40) + "}");
        // Re-parsing the printed control gives a separate copy, so the button's list can get its
        // own listId while tab 1 keeps its control unchanged.
        JsonObject list = json(listControl(config).toString());
        list.addProperty("listId", "buttonList");
        button.add("control", list);
        JsonArray controls = new JsonArray();
        controls.add(button);
        // Tab 2 gets only the button as its controls.
        config.getAsJsonArray("tabs").get(2).getAsJsonObject().add("controls", controls);
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(DS_ID);
        addRow("Design", "3");
        addRow("Coding", "5");
        tabs(activity).getChildAt(2).performClick();
        settle(activity);

        AppStarter.findVisible(AppStarter.currentFormView(activity), SCustomButtonView.class).performClick();
        settle(activity);
        SBaseListView shown = AppStarter.findVisible(activity.getWindow().getDecorView(), SBaseListView.class);
        FormView screen = AppStarter.currentFormView(activity);
        assertEquals(screen.getWidth(), shown.getWidth());
        assertEquals(screen.getHeight(), shown.getHeight());
        // A row height above zero means the rows were laid out inside the full-screen list.
        assertTrue(rows(shown).get(0).getHeight() > 0);
        assertEquals(Arrays.asList("Design", "3", "Coding", "5"), cellTexts(shown));
    }

    @Test
    public void aBarChartShowsTheSumOfHoursByTask() throws Exception {
        // The rows give Design 3 + 2 = 5, Coding 5 + 1 = 6 and Testing 4; sorted by Task they
        // become Coding 6, Design 5, Testing 4.
        TabBottomAppActivity activity = startWithCharts(chart("hoursChart", "BarChart", 10, "None"));
        ColumnChartView chart = awaitChart(activity, ColumnChartView.class);
        ColumnChartData data = chart.getColumnChartData();
        List<Float> sums = new ArrayList<>();
        for (Column column : data.getColumns()) {
            // Each column holds one value, the sum for its task.
            sums.add(column.getValues().get(0).getValue());
        }
        assertEquals(Arrays.asList("Coding", "Design", "Testing"), labels(data.getAxisXBottom().getValues()));
        assertEquals(Arrays.asList(6f, 5f, 4f), sums);
    }

    @Test
    public void aBarChartOverARemoteDataSourceShowsTheSumOfHoursByTask() throws Exception {
        JsonObject config = remote(shippedConfig());
        // The backend is started from the same config before the app, so source 7 is kept remotely
        // and the rows added by startWithCharts go there.
        server = FormTestSupport.startBackend(config.toString());
        TabBottomAppActivity activity = startWithCharts(config, chart("hoursChart", "BarChart", 10, "None"));
        ColumnChartData data = awaitChart(activity, ColumnChartView.class).getColumnChartData();
        List<Float> sums = new ArrayList<>();
        for (Column column : data.getColumns()) {
            sums.add(column.getValues().get(0).getValue());
        }
        assertEquals(Arrays.asList("Coding", "Design", "Testing"), labels(data.getAxisXBottom().getValues()));
        assertEquals(Arrays.asList(6f, 5f, 4f), sums);
    }

    @Test
    public void lineAndPieChartsShowTheSumOfHoursByTask() throws Exception {
        // The pie goes below the line chart at top 320, with its legend on the right.
        TabBottomAppActivity activity = startWithCharts(chart("lineChart", "LineChart", 10, "None") + ","
                + chart("pieChart", "PieChart", 320, "Right"));
        LineChartView line = awaitChart(activity, LineChartView.class);
        List<Float> points = new ArrayList<>();
        for (PointValue point : line.getLineChartData().getLines().get(0).getValues()) {
            points.add(point.getY());
        }
        assertEquals(Arrays.asList("Coding", "Design", "Testing"), labels(line.getLineChartData().getAxisXBottom().getValues()));
        assertEquals(Arrays.asList(6f, 5f, 4f), points);

        PieChartView pie = awaitChart(activity, PieChartView.class);
        List<Float> slices = new ArrayList<>();
        for (SliceValue slice : pie.getPieChartData().getValues()) {
            slices.add(slice.getValue());
        }
        assertEquals(Arrays.asList(6f, 5f, 4f), slices);
        // the legend beside the pie
        assertEquals(Arrays.asList("Coding", "Design", "Testing"), texts((View) pie.getParent()));
    }

    @Test
    public void theFormReportListShowsTheReportsTheBackendMadeOfSubmittedForms() throws Exception {
        // the Report form keeps the report of each submission (report sharing "save"); a fourth tab lists them
        JsonObject config = shippedConfig();
        // Source -1 keeps the reports; its reportName field is what the fourth tab shows.
        config.getAsJsonArray("dataSources").add(json("{\"id\": -1, \"guid\": \"reports\", \"name\": \"Reports\","
                + " \"type\": \"spreadsheet\", \"fields\": [{\"Id\": \"reportName\", \"Name\": \"Report\", \"FieldType\": \"text\"},"
                + " {\"Id\": \"formId\", \"Name\": \"Form\", \"FieldType\": \"text\"},"
                + " {\"Id\": \"reportContentType\", \"Name\": \"Type\", \"FieldType\": \"text\"}],"
                + " \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": -1}}}"));
        JsonObject form = config.getAsJsonArray("tabs").get(0).getAsJsonObject();
        form.addProperty("enableFormReportSharing", "1");
        // Tab 0 is the report form; sharing mode save keeps each report instead of sending it on.
        form.addProperty("formReportSharingMode", "save");
        config.getAsJsonArray("tabs").add(json("{\"tabType\": \"FormReportListTab\", \"tabId\": \"reports\","
                + " \"tabName\": \"Reports\", \"title\": \"Reports\", \"control\": {\"listId\": \"reportsList\","
                + " \"formId\": \"report\", \"groupByDate\": \"0\", \"listCellView\": {\"cellHeight\": 44, \"cellControls\": ["
                + label("reportName", "<reportName>") + "]}}}"));
        server = FormTestSupport.startBackend(config.toString());
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(REPORTS_DS_ID);

        FormView report = AppStarter.currentFormView(activity);
        type(report, "task", "Design");
        ((View) report.findViewWithTag("send")).performClick();
        // The report is made after the submission reaches the backend, so the test waits for a row
        // in source -1.
        AppStarter.idleUntil("the report is kept", () -> !stored(REPORTS_DS_ID, "reportName").isEmpty());

        // One send makes one submission, and its report shows under the name the backend gave it.
        assertEquals(1, server.forms().submissions().size());
        assertEquals(Arrays.asList("report-1.json"), cellTexts(openTab(activity, 3)));
    }

    // ================= helpers ==============================

    private static JsonObject shippedConfig() throws Exception {
        // Read afresh on each call, so the edits of one test never reach another; the path is
        // relative, so the tests must run from the module directory.
        return json(new String(Files.readAllBytes(new File("src/main/assets/config/control.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** The config with data source 7 kept by the backend (scope global) instead of on the device. */
    private static JsonObject remote(JsonObject config) {
        // Edits the first data source in place, taken to be source 7, and returns the same object.
        config.getAsJsonArray("dataSources").get(0).getAsJsonObject().getAsJsonObject("settings")
                .getAsJsonObject("common").addProperty("scope", "global");
        return config;
    }

    /**
     * Starts the app of the config with favourites data source 8 (the row name, the given fields and Task), an
     * AddToFavoritesButton in each row of the list that keeps the row's task there (its id, title, frame and
     * mode given), and a fourth tab listing the favourites with the label; the list has the rows Design and Coding.
     */
    private static TabBottomAppActivity startWithFavourites(JsonObject config, String fields, String button, String favouriteLabel)
            throws Exception {
        // The config is edited before the app starts; rows are cleared and added only after start.
        config.getAsJsonArray("dataSources").add(json("{\"id\": 8, \"guid\": \"favourites\", \"name\": \"Favourites\","
                + " \"type\": \"favorites\", \"fields\": [{\"Id\": \"favoritesRowName\", \"Name\": \"Name\", \"FieldType\": \"text\"},"
                + fields + " {\"Id\": \"Task\", \"Name\": \"Task\", \"FieldType\": \"text\"}],"
                + " \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": 8}}}"));
        listControl(config).getAsJsonObject("listCellView").getAsJsonArray("cellControls").add(json(
                "{\"controlType\": \"AddToFavoritesButton\", " + button + ", \"favoritesDataSourceId\": 8,"
                        + " \"nameDefaultValue\": \"<Task>\","
                        + " \"favoritesMapping\": [{\"favoritesFieldId\": \"Task\", \"parentFieldId\": \"Task\"}]}"));
        config.getAsJsonArray("tabs").add(json("{\"tabType\": \"AdvancedListTab\", \"tabId\": \"favourites\","
                + " \"tabName\": \"Favourites\", \"title\": \"Favourites\", \"control\": {\"listId\": \"favouritesList\","
                + " \"dataSourceId\": 8, \"listCellView\": {\"cellHeight\": 44, \"cellControls\": ["
                + favouriteLabel + "]}}}"));
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(FAVORITES_DS_ID);
        clearRows(DS_ID);
        addRow("Design", "3");
        addRow("Coding", "5");
        return activity;
    }

    private static JsonObject listControl(JsonObject config) {
        // Tab 1 of the config holds the list control that most tests edit.
        return config.getAsJsonArray("tabs").get(1).getAsJsonObject().getAsJsonObject("control");
    }

    private static JsonObject json(String text) {
        // A text that is not a JSON object throws on getAsJsonObject.
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static String label(String id, String text) {
        // The id and text go in unescaped, so they must hold no quote or backslash; a text like
        // <Task> shows the value of that field.
        return "{\"controlType\": \"Label\", \"controlId\": \"" + id + "\", \"frame\": {\"top\": 4, \"left\": 10, \"width\": 200,"
                + " \"height\": 36}, \"text\": \"" + text + "\", \"color\": {\"alpha\": 1, \"red\": 0, \"green\": 0, \"blue\": 0},"
                + " \"fontSize\": 14}";
    }

    /** A chart of sum(Hours) grouped by Task, sorted by Task. */
    private static String chart(String id, String type, int top, String legendPosition) {
        // top sets where the chart sits on the tab, so two charts can stand one above the other.
        return "{\"controlType\": \"ChartButton\", \"controlId\": \"" + id + "\", \"frameType\": \"framedView\","
                + " \"frame\": {\"top\": " + top + ", \"left\": 10, \"width\": 300, \"height\": 300},"
                + " \"chartType\": \"" + type + "\", \"legendPosition\": \"" + legendPosition + "\","
                + " \"isDrawValues\": 1,"
                + " \"xAxis\": {\"typeAxis\": \"text\"}, \"yAxis\": {\"typeAxis\": \"numeric\"},"
                + " \"chartSortOptions\": {\"isEnabled\": true, \"applyAlways\": true,"
                + "   \"sortBy\": [{\"name\": \"Task\", \"sortType\": \"asc\"}]},"
                + " \"chartAxisData\": [{\"dataSourceId\": 7, \"fieldIdX\": \"<Task>\", \"fieldIdY\": \"<Hours>\","
                + "   \"dataTitle\": \"Hours\","
                + "   \"groupBySettings\": {\"groupBy\": [\"<Task>\"], \"aggregations\": [\"sum(Hours)\"]}}]}";
    }

    private static TabBottomAppActivity startWithCharts(String charts) throws Exception {
        return startWithCharts(shippedConfig(), charts);
    }

    /** The About tab gets the charts; rows whose sums by task are Coding 6, Design 5, Testing 4. */
    private static TabBottomAppActivity startWithCharts(JsonObject config, String charts) throws Exception {
        JsonObject tab = config.getAsJsonArray("tabs").get(2).getAsJsonObject();
        // The charts replace the controls of tab 2, the About tab.
        tab.add("controls", new JsonParser().parse("[" + charts + "]").getAsJsonArray());
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows(DS_ID);
        addRow("Design", "3");
        addRow("Coding", "5");
        addRow("Design", "2");
        addRow("Coding", "1");
        addRow("Testing", "4");
        // The About tab is shown, queued work is run and the window laid out so the charts load
        // and measure.
        tabs(activity).getChildAt(2).performClick();
        AppStarter.idle();
        layout(activity);
        return activity;
    }

    private static <T extends View> T awaitChart(TabBottomAppActivity activity, final Class<T> type) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        AppStarter.idleUntil("the " + type.getSimpleName() + " shows the sums", () -> {
            // A null chart is not a PieChartView, so it reaches the second branch, which checks
            // for null before the cast.
            View chart = AppStarter.findVisible(decor, type);
            // the dummy data of a new chart has no axis, and a pie shows its legend once it has data
            return chart instanceof PieChartView ? !texts((View) chart.getParent()).isEmpty()
                    : chart != null && ((Chart) chart).getChartData().getAxisXBottom() != null;
        });
        // Looked up again once the condition holds, so the chart returned is the one showing the
        // sums.
        return AppStarter.findVisible(decor, type);
    }

    private static List<String> labels(List<AxisValue> values) {
        List<String> labels = new ArrayList<>();
        for (AxisValue value : values) {
            labels.add(new String(value.getLabelAsChars()));
        }
        return labels;
    }

    /** The local database outlives a test: each test starts from an empty data source. */
    private static void clearRows(int dataSourceId) throws Exception {
        DataSourceManager manager = DataSourceManager.getInstance();
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(dataSourceId);
        // Removes every row by its primary key and fails the test on any removal that reports no
        // success.
        for (DatasourceItem item : manager.selectSync(all).getItems()) {
            assertTrue(manager.remove(dataSourceId, item.getPrimaryKey()).isSuccess());
        }
    }

    private static void addRow(String task, String hours) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Task", task);
        values.put("Hours", hours);
        // Fails the test at once if the row is not stored, so a later count does not fail without
        // cause shown.
        assertTrue(DataSourceManager.getInstance().add(DS_ID, values).isSuccess());
    }

    /** The values of the field in the rows the data source holds. */
    private static List<String> stored(int dataSourceId, String fieldId) {
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(dataSourceId);
        List<String> values = new ArrayList<>();
        try {
            // A row without the field adds null; the IOException is wrapped unchecked so this can
            // run inside idleUntil conditions.
            for (DatasourceItem item : DataSourceManager.getInstance().selectSync(all).getItems()) {
                values.add(item.getRawValues().get(fieldId));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }

    private static BottomNavigationMenuView tabs(TabBottomAppActivity activity) {
        return AppStarter.findVisible(activity.getWindow().getDecorView(), BottomNavigationMenuView.class);
    }

    private static SBaseListView openTab(TabBottomAppActivity activity, int tab) throws Exception {
        tabs(activity).getChildAt(tab).performClick();
        settle(activity);
        // The first visible list in the window, found after the tab has settled.
        SBaseListView list = AppStarter.findVisible(activity.getWindow().getDecorView(), SBaseListView.class);
        assertNotNull("the tab shows its list", list);
        return list;
    }

    /** Waits until the list the activity shows again holds the text. */
    private static SBaseListView awaitList(final TabBottomAppActivity activity, final String text) throws Exception {
        AppStarter.idleUntil("the list shows " + text, () -> {
            // Lays out on each pass, as the list binds rows only once it is measured.
            layout(activity);
            SBaseListView list = AppStarter.findVisible(activity.getWindow().getDecorView(), SBaseListView.class);
            return list != null && texts(list).contains(text);
        });
        // Found again after the wait, since the list may have been rebuilt while waiting.
        return AppStarter.findVisible(activity.getWindow().getDecorView(), SBaseListView.class);
    }

    /** Runs what the app started (loads on other threads, delayed input changes) and lays the screen out. */
    private static void settle(TabBottomAppActivity activity) throws Exception {
        // Ten 20 ms sleeps with idles in between give work on other threads about 200 ms to post
        // its results to the main thread.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            AppStarter.idle();
        }
        // Advances the main looper's clock a second, so posts delayed up to that long run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(activity);
    }

    private static void layout(TabBottomAppActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // An exact 480x800 window, so widths, heights and row positions are the same in every run.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        AppStarter.idle();
    }

    private static void type(FormView form, String controlId, String text) {
        View control = form.findViewWithTag(controlId);
        assertNotNull("the form shows " + controlId, control);
        EditText edit = AppStarter.findVisible(control, EditText.class);
        edit.requestFocus();
        edit.setText(text);
        // the text input tells its change after 700 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStarter.idle();
    }

    private static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("a view showing " + text, view);
        view.performClick();
        AppStarter.idle();
    }

    private static View findText(View view, String text) {
        // An invisible view hides its whole subtree, so neither it nor its children can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact match of the whole text counts; the first match in depth-first, child
        // order is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button of the AddToFavoritesButton "star" in the row. */
    private static SCustomButtonView star(SBaseListView list, int row) {
        // row counts among the rows on screen, as in rows.
        return AppStarter.findVisible(rows(list).get(row).findViewWithTag("star"), SCustomButtonView.class);
    }

    /** The shown rows (or gallery cells) of the list, in order. */
    private static List<View> rows(SBaseListView list) {
        // Only rows the recycler has views for are returned, that is the laid-out ones, in child
        // order.
        RecyclerView recycler = AppStarter.findVisible(list, RecyclerView.class);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /** The texts of the rows (or gallery cells), in order. */
    private static List<String> cellTexts(SBaseListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            // Each row's visible texts in turn, so a row with Task and Hours adds both, Task first
            // when it comes first in the view tree.
            texts.addAll(texts(row));
        }
        return texts;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as an EditText or a button, adds its text too, so lists
        // compared exactly must hold only labels.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
