package com.solrafen.norranex.ui.view.advanced.list;

import android.support.design.internal.BottomNavigationMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8, through the app as it starts: the AdvancedListTab of the shipped config over local data
 * source 7 (Task, Hours, Date), with rows put in through the app's DataSourceManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedListJobsTest {

    private static final int DS_ID = 7;

    @After
    public void tearDown() {
        AppStarter.stop();
    }

    @Test
    public void theListShowsTheRows() throws Exception {
        TabBottomAppActivity activity = AppStarter.start(null);
        clearRows();
        addRow("Design", "3");
        addRow("Coding", "5");
        addRow("Testing", "2");

        SAdvancedListView list = openListTab(activity);
        List<String> texts = texts(list);
        for (String text : new String[]{"Design", "Coding", "Testing", "3", "5", "2"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
    }

    @Test
    public void aSearchConditionAndASortNarrowAndOrderTheRows() throws Exception {
        // the list keeps the rows with more than one hour, by hours descending
        JsonObject config = shippedConfig();
        JsonObject list = listControl(config);
        list.add("listSearchOptions", json("{\"isEnabled\": true, \"applyAlways\": true, \"whereClause\": ["
                + "{\"fieldId\": \"Hours\", \"operator\": \">\", \"value\": \"1\", \"comparator\": \"and\"}]}"));
        list.add("listSortOptions", json("{\"isEnabled\": true, \"applyAlways\": true,"
                + " \"sortBy\": [{\"name\": \"Hours\", \"sortType\": \"desc\"}]}"));
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows();
        addRow("Design", "3");
        addRow("Coding", "5");
        addRow("Code review", "1");
        addRow("Testing", "2");

        List<String> tasks = new ArrayList<>();
        for (String text : texts(openListTab(activity))) {
            if (Arrays.asList("Design", "Coding", "Code review", "Testing").contains(text)) {
                tasks.add(text);
            }
        }
        assertEquals(Arrays.asList("Coding", "Design", "Testing"), tasks);
    }

    @Test
    public void aBarChartShowsTheSumOfHoursByTask() throws Exception {
        // the About tab gets a bar chart: sum(Hours) grouped by Task
        JsonObject config = shippedConfig();
        JsonObject tab = config.getAsJsonArray("tabs").get(2).getAsJsonObject();
        JsonArray controls = new JsonArray();
        controls.add(json("{\"controlType\": \"ChartButton\", \"controlId\": \"hoursChart\", \"frameType\": \"framedView\","
                + " \"frame\": {\"top\": 10, \"left\": 10, \"width\": 300, \"height\": 300},"
                + " \"chartType\": \"BarChart\", \"legendPosition\": \"None\", \"isDrawValues\": 1,"
                + " \"xAxis\": {\"typeAxis\": \"text\"}, \"yAxis\": {\"typeAxis\": \"numeric\"},"
                + " \"chartSortOptions\": {\"isEnabled\": true, \"applyAlways\": true,"
                + "   \"sortBy\": [{\"name\": \"Task\", \"sortType\": \"asc\"}]},"
                + " \"chartAxisData\": [{\"dataSourceId\": 7, \"fieldIdX\": \"<Task>\", \"fieldIdY\": \"<Hours>\","
                + "   \"dataTitle\": \"Hours\","
                + "   \"groupBySettings\": {\"groupBy\": [\"<Task>\"], \"aggregations\": [\"sum(Hours)\"]}}]}"));
        tab.add("controls", controls);
        TabBottomAppActivity activity = AppStarter.start(config.toString());
        clearRows();
        addRow("Design", "3");
        addRow("Coding", "5");
        addRow("Design", "2");
        addRow("Coding", "1");
        addRow("Testing", "4");

        BottomNavigationMenuView tabs = AppStarter.findVisible(activity.getWindow().getDecorView(),
                BottomNavigationMenuView.class);
        tabs.getChildAt(2).performClick();
        AppStarter.idle();
        layout(activity);
        ColumnChartView chart = null;
        for (int i = 0; i < 100 && (chart == null || chart.getColumnChartData().getColumns().isEmpty()); i++) {
            Thread.sleep(20);
            AppStarter.idle();
            chart = AppStarter.findVisible(activity.getWindow().getDecorView(), ColumnChartView.class);
        }
        assertNotNull("the tab shows the bar chart", chart);
        ColumnChartData data = chart.getColumnChartData();
        List<String> labels = new ArrayList<>();
        for (AxisValue value : data.getAxisXBottom().getValues()) {
            labels.add(new String(value.getLabelAsChars()));
        }
        List<Float> sums = new ArrayList<>();
        for (Column column : data.getColumns()) {
            sums.add(column.getValues().get(0).getValue());
        }
        assertEquals(Arrays.asList("Coding", "Design", "Testing"), labels);
        assertEquals(Arrays.asList(6f, 5f, 4f), sums);
    }

    // ================= helpers ==============================

    private static JsonObject shippedConfig() throws Exception {
        return json(new String(Files.readAllBytes(new File("src/main/assets/config/control.json").toPath()),
                StandardCharsets.UTF_8));
    }

    private static JsonObject listControl(JsonObject config) {
        return config.getAsJsonArray("tabs").get(1).getAsJsonObject().getAsJsonObject("control");
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** The local database outlives a test: each test starts from an empty data source 7. */
    private static void clearRows() throws Exception {
        DataSourceManager manager = DataSourceManager.getInstance();
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(DS_ID);
        for (DatasourceItem item : manager.selectSync(all).getItems()) {
            assertTrue(manager.remove(DS_ID, item.getPrimaryKey()).isSuccess());
        }
    }

    private static void addRow(String task, String hours) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("Task", task);
        values.put("Hours", hours);
        assertTrue(DataSourceManager.getInstance().add(DS_ID, values).isSuccess());
    }

    private static SAdvancedListView openListTab(TabBottomAppActivity activity) {
        BottomNavigationMenuView tabs = AppStarter.findVisible(activity.getWindow().getDecorView(),
                BottomNavigationMenuView.class);
        tabs.getChildAt(1).performClick();
        AppStarter.idle();
        SAdvancedListView list = AppStarter.findVisible(activity.getWindow().getDecorView(), SAdvancedListView.class);
        assertNotNull("the list tab shows its list", list);
        layout(activity);
        return list;
    }

    private static void layout(TabBottomAppActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        AppStarter.idle();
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
