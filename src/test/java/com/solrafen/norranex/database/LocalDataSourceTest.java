/*
 * Tests the device-kept store of a data source through DataSourceManager: adding rows, selecting
 * with a bracketed where clause, sort order and paging, updating and removing by primary key or by
 * a where clause, and a range search. Before each test, loadConfig parses a config holding one
 * LOCAL data source, installs it on the application and then deletes every row, because the
 * manager's database outlives a single test. Rows go in as maps from field id to string value. The
 * primary keys that add returns are what update and remove later take.
 */
package com.solrafen.norranex.database;

import android.graphics.Rect;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.DefaultAppModule;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalDataSourceTest {

    /**
     * The JSON below is built from this constant for both the data source id and its dataId, and
     * every add, select and remove in the tests passes it, so changing it here keeps all of them
     * in step.
     */
    private static final int DS_ID = 101;
    /**
     * One colour object reused for every colour the theme section asks for; the tests only need
     * the theme to parse.
     */
    private static final String WHITE = "{\"alpha\": 1, \"red\": 255, \"green\": 255, \"blue\": 255}";

    // an app configuration with one data source kept on the device (scope LOCAL)
    private static final String APP_CONFIG = "{"
            + "\"canvasSettings\": {\"width\": 320, \"height\": 480},"
            + "\"adWhirlApplicationKey\": \"\", \"appDbId\": 55, \"appId\": \"test-app\", \"appleAppId\": \"\","
            + "\"appUrl\": \"\", \"appVersion\": \"1\", \"companyName\": \"Test\", \"iTunesVersion\": \"1\","
            + "\"language\": \"en\", \"requestProcessorUrl\": \"\", \"showAds\": \"0\", \"norranexVersion\": \"1\","
            + "\"stringsVersion\": \"1\", \"appName\": \"Time reporting\","
            + "\"dataSources\": [{\"id\": " + DS_ID + ", \"guid\": \"ds-101\", \"name\": \"Time entries\", \"type\": \"spreadsheet\","
            + "  \"fields\": ["
            + "    {\"Id\": \"norranex_primary_key\", \"Name\": \"Key\", \"FieldType\": \"numeric\", \"PrimaryKey\": true},"
            + "    {\"Id\": \"task\", \"Name\": \"Task\", \"FieldType\": \"text\", \"Searchable\": true, \"Sortable\": true},"
            + "    {\"Id\": \"hours\", \"Name\": \"Hours\", \"FieldType\": \"numeric\", \"Searchable\": true, \"Sortable\": true}],"
            + "  \"settings\": {\"common\": {\"cacheMode\": \"pulledData\", \"dataId\": " + DS_ID + ", \"scope\": \"LOCAL\", \"timeZone\": 0}},"
            + "  \"relationships\": []}],"
            + "\"theme\": {\"viewTheme\": {\"backgroundColor\": " + WHITE + "},"
            + "  \"searchBarTheme\": {\"tintColor\": " + WHITE + "}, \"navBarTheme\": {\"tintColor\": " + WHITE + "},"
            + "  \"tableTheme\": {\"sectionTextColor\": " + WHITE + ", \"cellTheme\": {\"backgroundColor\": " + WHITE + ","
            + "    \"altBackgroundColor\": " + WHITE + ", \"textColor\": " + WHITE + ", \"detailTextColor\": " + WHITE + "}}},"
            + "\"tabs\": []"
            + "}";

    /**
     * The parsed data source, set again in each loadConfig; its getFieldById gives the field
     * objects that WhereItems need.
     */
    private DataSource dataSource;

    @Before
    public void loadConfig() throws Exception {
        // joined as the app loader does: parse the config, give it to the app module, set the module
        NorranexApplication app = (NorranexApplication) RuntimeEnvironment.getApplication();
        // The first request argument matches the config's appDbId of 55.
        DefaultAppModule appModule = new DefaultAppModule(app, null, new AppLoadRequest(55, 2));
        appModule.setConfig(Config.parse(new Rect(0, 0, 480, 800), APP_CONFIG));
        app.setAppModule(appModule);
        // NorranexApplication.getConfig is static and reads from the module installed on the line
        // above, so setAppModule must come first.
        dataSource = NorranexApplication.getConfig().getDataSourceById(DS_ID);
        // the data source manager keeps its database from test to test: start from an empty data source
        SelectDataQuery all = new SelectDataQuery();
        // A select with only a data source id and no where items or paging returns every row,
        // which the loop relies on to empty the store.
        all.setDataSourceId(DS_ID);
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(all).getItems()) {
            DataSourceManager.getInstance().remove(DS_ID, item.getPrimaryKey());
        }
    }

    /**
     * Builds one row keyed by field id; hours stays a string although its field is numeric, and no
     * primary key is given because add assigns one.
     */
    private static Map<String, String> entry(String task, String hours) {
        Map<String, String> values = new HashMap<>();
        values.put("task", task);
        values.put("hours", hours);
        return values;
    }

    /**
     * Collects task values in result order, so comparing the list with assertEquals checks both
     * which rows came back and their order.
     */
    private static List<String> tasks(DataSourceSelectResult result) {
        List<String> tasks = new ArrayList<>();
        for (DatasourceItem item : result.getItems()) {
            tasks.add(item.getRawValues().get("task"));
        }
        return tasks;
    }

    /**
     * Returns a new option on each call; the tests pass it in a singleton list as the query's only
     * sort option.
     */
    private static SortOption byHoursDescending() {
        SortOption byHours = new SortOption();
        byHours.setFieldId("hours");
        byHours.setSortType("DESC");
        byHours.setChecked(true);
        return byHours;
    }

    /**
     * Runs one sequence over four rows, Design 3, Coding 5, Testing 2 and Code review 1, where
     * each step's assertions depend on the rows the earlier steps left behind.
     */
    @Test
    public void addSelectUpdateRemove() throws Exception {
        DataSourceManager manager = DataSourceManager.getInstance();

        // Filled from the add result of the Design row and used later for both update and remove.
        String designKey = null;
        for (Map<String, String> values : Arrays.asList(entry("Design", "3"), entry("Coding", "5"),
                entry("Testing", "2"), entry("Code review", "1"))) {
            DataSourceAddResult added = manager.add(DS_ID, values);
            assertTrue(added.isSuccess());
            if ("Design".equals(values.get("task"))) {
                designKey = added.getNorranexPrimaryKey();
            }
        }

        // (task contains "cod" OR hours = 2) AND hours > 1, by hours descending, two a page
        List<WhereItem> where = new ArrayList<>();
        where.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        where.add(new WhereItem(dataSource.getFieldById("task"), AdvancedSearchCondition.CONTAINS, "cod", "OR"));
        where.add(new WhereItem(dataSource.getFieldById("hours"), AdvancedSearchCondition.EQUALS, "2", "OR"));
        where.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        where.add(new WhereItem(dataSource.getFieldById("hours"), AdvancedSearchCondition.GREATER, "1", "AND"));

        // Worked through: "cod" matches Coding and Code review, and hours = 2 matches Testing;
        // hours > 1 then drops Code review at 1, leaving Coding at 5 and Testing at 2. The test
        // counts Coding as a match for "cod", so CONTAINS must ignore case.
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(DS_ID);
        query.setWhereItems(where);
        query.setSortOptions(Collections.singletonList(byHoursDescending()));
        // With a page size of 1, start is a row offset: start 0 gives Coding and start 1 gives
        // Testing in the hours-descending order.
        query.setPageSize(1);
        query.setStart(0);
        DataSourceSelectResult firstPage = manager.selectSync(query);
        // The total counts every matching row, 2 here, not just the single row on this page.
        assertEquals(2, firstPage.getTotal());
        assertEquals(Collections.singletonList("Coding"), tasks(firstPage));
        query.setStart(1);
        assertEquals(Collections.singletonList("Testing"), tasks(manager.selectSync(query)));

        // update by key: Design gets 4 hours
        Map<String, String> newHours = new HashMap<>();
        newHours.put("hours", "4");
        // Only hours is given, so the update must leave task as it was; the list below still finds
        // Design by name.
        DataSourceUpdateResult updated = manager.update(UpdateDataQuery.create(DS_ID, designKey, newHours));
        assertTrue(updated.isSuccess());
        // The update targets one key, so exactly that key is reported as affected.
        assertEquals(Collections.singletonList(designKey), updated.getAffectedPrimaryKeys());

        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(DS_ID);
        all.setSortOptions(Collections.singletonList(byHoursDescending()));
        DataSourceSelectResult allRows = manager.selectSync(all);
        // After the update the hours are 5, 4, 2 and 1, so Design moves to second place.
        assertEquals(Arrays.asList("Coding", "Design", "Testing", "Code review"), tasks(allRows));
        // Index 1 is Design in the order checked just above.
        assertEquals("4", allRows.getItems().get(1).getRawValues().get("hours"));

        // remove by key and by a where clause
        DataSourceRemoveResult removed = manager.remove(DS_ID, designKey);
        // Removing Design by key leaves Coding, Testing and Code review.
        assertTrue(removed.isSuccess());
        RemoveDataQuery removeShort = new RemoveDataQuery();
        removeShort.setDataSourceId(DS_ID);
        // Hours < 2 matches only Code review, at 1 hour.
        removeShort.setWhereItems(Collections.singletonList(
                new WhereItem(dataSource.getFieldById("hours"), AdvancedSearchCondition.LESS, "2", "AND")));
        assertTrue(manager.remove(removeShort, null).isSuccess());

        // Only Coding at 5 and Testing at 2 remain, still ordered by hours descending.
        assertEquals(Arrays.asList("Coding", "Testing"), tasks(manager.selectSync(all)));
    }

    /**
     * Starts from the same four rows as the test above and selects with a single RANGE item on
     * hours.
     */
    @Test
    public void aRangeSearchKeepsTheRowsBetweenItsBounds() throws Exception {
        DataSourceManager manager = DataSourceManager.getInstance();
        for (Map<String, String> values : Arrays.asList(entry("Design", "3"), entry("Coding", "5"),
                entry("Testing", "2"), entry("Code review", "1"))) {
            assertTrue(manager.add(DS_ID, values).isSuccess());
        }
        // the search screen keeps a range's lower bound as its single value and the upper one as "to"
        WhereItem hoursFrom2To3 = new WhereItem(dataSource.getFieldById("hours"), AdvancedSearchCondition.RANGE, "2", "AND");
        // Design at 3 and Testing at 2 come back, so both bounds count as inside the range; Coding
        // at 5 and Code review at 1 fall outside it.
        hoursFrom2To3.setQueryVarValue("to", "3");

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(DS_ID);
        query.setWhereItems(Collections.singletonList(hoursFrom2To3));
        query.setSortOptions(Collections.singletonList(byHoursDescending()));
        assertEquals(Arrays.asList("Design", "Testing"), tasks(manager.selectSync(query)));
    }
}
