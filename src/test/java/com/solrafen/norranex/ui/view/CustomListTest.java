/*
 * Checks that a CustomList tab shows the items a local BackendServer returns for it. The config,
 * which the server also gets, defines a cell of two labels whose texts name item keys in angle
 * brackets, and it holds two items. The test starts the server and the app, forces layout until
 * the list has rows, and then compares the visible texts in order.
 */
package com.solrafen.norranex.ui.view;

import android.view.View;
import android.widget.ListView;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Simple server lists: a CustomList tab shows the items the backend keeps for it (getListData).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomListTest {

    /**
     * Label prefix shared by every control below; it ends with a comma so that the caller can
     * append the text and frame.
     */
    private static final String LABEL = "\"controlType\": \"Label\", \"fontSize\": 14,"
            + " \"color\": {\"alpha\": 1, \"red\": 0, \"green\": 0, \"blue\": 0}, ";

    private BackendServer backend;

    @After
    public void tearDown() {
        AppStarter.stop();
        // backend stays null if the test fails before startBackend returns.
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void aCustomListTabShowsTheItemsOfTheBackend() throws Exception {
        // the backend answers getListData from the items its config holds for the list
        String config = FormTestSupport.config("",
                "{\"tabType\": \"CustomList\", \"tabId\": \"menu\", \"tabName\": \"Menu\", \"title\": \"Menu\", \"control\": {"
                + " \"listCellView\": {\"cellControls\": [{" + LABEL + "\"text\": \"<Header1>\", " + FormTestSupport.frame(4, 30) + "},"
                + "   {" + LABEL + "\"text\": \"<Price>\", \"frame\": {\"top\": 4, \"left\": 250, \"width\": 60, \"height\": 30}}]},"
                + " \"listDetailView\": {\"pageControls\": [{" + LABEL + "\"text\": \"<Details1>\", " + FormTestSupport.frame(10, 60) + "}]},"
                + " \"listItems\": [{\"Header1\": \"Espresso\", \"Price\": \"2.50\", \"Taxed\": \"yes\"},"
                + "   {\"Header1\": \"Cappuccino\", \"Price\": \"3.20\", \"Taxed\": \"yes\"}]}}");
        backend = FormTestSupport.startBackend(config);
        TabBottomAppActivity activity = AppStarter.start(config);

        final View decor = activity.getWindow().getDecorView();
        AppStarter.idleUntil("the list's items", () -> {
            // Measure and layout run on every poll because the list creates its row views only
            // once it is laid out. A width of 480 leaves room for the price label, which starts at
            // left 250 and is 60 wide.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            ListView list = AppStarter.findVisible(decor, ListView.class);
            return list != null && list.getChildCount() > 0;
        });
        // Each item yields its Header1 and Price in cell order. The Taxed key has no label, so it
        // appears nowhere.
        assertEquals(Arrays.asList("Espresso", "2.50", "Cappuccino", "3.20"),
                AppStarter.texts(AppStarter.findVisible(decor, ListView.class)));
    }
}
