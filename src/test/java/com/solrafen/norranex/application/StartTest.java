/*
 * Starts the app through AppStarter the way a launch does and checks what ends up on screen, under
 * Robolectric. Each test passes a config string to AppStarter.start, or null for the shipped
 * config, and then looks for views in the window's decor tree with AppStarter.findVisible. After
 * each click or drawer change, the test calls AppStarter.idle before it asserts anything. tearDown
 * calls AppStarter.stop after every test, so each start is paired with a stop. The private helpers
 * walk only the visible part of the view tree and gather either SView control ids or TextView
 * texts.
 */
package com.solrafen.norranex.application;

import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.io.Resources;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.ui.view.form.FormView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The app starts as a user starts it (AppStarter): the shipped config with bottom tabs, a side-drawer
 * config, and a broken config that ends in AppLoadError.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, including a test that failed or threw, so a stop
        // follows even a start that ended in LoadFailed.
        AppStarter.stop();
    }

    // ================= the shipped app (bottom tabs) ==============================

    @Test
    public void shippedAppReachesItsFirstScreen() {
        // Null here, unlike the JSON text that the side-drawer test passes, picks the shipped
        // config.
        TabBottomAppActivity activity = AppStarter.start(null);

        FormView form = AppStarter.currentFormView(activity);
        assertNotNull("the first tab shows its form", form);
        assertEquals("report", form.getControlId());
        // controlIds skips hidden subtrees, so each id checked below belongs to a control that is
        // actually shown on the first tab's form.
        List<String> controls = controlIds(form);
        for (String id : new String[]{"intro", "task", "hours", "overtime", "day", "send"}) {
            assertTrue(id + " in " + controls, controls.contains(id));
        }
        assertTrue(texts(form).contains("Report your hours"));
        // The bottom navigation menu view has one child per tab, so three children means the
        // shipped config has three tabs.
        assertEquals(3, bottomTabs(activity).getChildCount());
    }

    @Test
    public void aClickOnAnotherTabShowsItsControls() {
        TabBottomAppActivity activity = AppStarter.start(null);

        // Tab indexes are zero-based: index 2 is the third tab, which holds the about text, and
        // index 1 is the list tab.
        bottomTabs(activity).getChildAt(2).performClick();
        AppStarter.idle();
        assertTrue(texts(activity.getWindow().getDecorView())
                .contains("Time reporting: report hours and see them in a list."));

        bottomTabs(activity).getChildAt(1).performClick();
        AppStarter.idle();
        assertNotNull("the list tab shows its list",
                AppStarter.findVisible(activity.getWindow().getDecorView(), SAdvancedListView.class));
    }

    // ================= side drawer ==============================

    @Test
    public void sideDrawerConfigShowsTheDrawerWithTheTabs() throws IOException {
        // getResource with a class resolves the file name relative to that class's package, so
        // side-drawer-config.json sits next to this test in the test resources and is read as
        // UTF-8.
        TabBottomAppActivity activity = AppStarter.start(Resources.toString(
                Resources.getResource(StartTest.class, "side-drawer-config.json"), StandardCharsets.UTF_8));
        View decor = activity.getWindow().getDecorView();
        assertNotNull(AppStarter.currentFormView(activity));

        DrawerLayout drawer = AppStarter.findVisible(decor, DrawerLayout.class);
        assertNotNull("the side drawer", drawer);
        // The false argument turns off the animation, so a single idle is enough for isDrawerOpen
        // to report true.
        drawer.openDrawer(GravityCompat.START, false);
        AppStarter.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView navigation = AppStarter.findVisible(decor, NavigationView.class);
        Menu menu = navigation.getMenu();
        // The drawer's menu items are found by their ids, 1000 and 1001, and each title matches a
        // tab name from the side-drawer config.
        assertEquals("Report", menu.findItem(1000).getTitle().toString());
        assertEquals("About", menu.findItem(1001).getTitle().toString());

        // choosing a tab in the drawer shows it
        menu.performIdentifierAction(1001, 0);
        AppStarter.idle();
        assertTrue(texts(decor).contains("Time reporting: report hours and see them in a list."));
    }

    // ================= load error ==============================

    @Test
    public void brokenConfigEndsInAppLoadError() {
        try {
            // This config has an appDbId and an empty tabs array but none of the other fields, so
            // start throws LoadFailed instead of returning an activity.
            AppStarter.start("{\"appDbId\": 42, \"tabs\": []}");
            fail("a config without its required fields does not load");
        } catch (AppStarter.LoadFailed e) {
            BusMessages.AppLoadError error = e.error;
            assertNotNull(error.exception);
            // The request inside the error still carries the appDbId of 42 from the config, so the
            // failure can be traced back to the app that failed to load.
            assertEquals(42, error.request.getAppId());
        }
    }

    // ================= helpers ==============================

    private static ViewGroup bottomTabs(TabBottomAppActivity activity) {
        // When no visible bottom navigation exists, the test fails right here with a clear
        // message, instead of failing later on a null.
        BottomNavigationMenuView tabs = AppStarter.findVisible(activity.getWindow().getDecorView(), BottomNavigationMenuView.class);
        assertNotNull("bottom tabs", tabs);
        return tabs;
    }

    private static List<String> controlIds(View root) {
        List<String> ids = new ArrayList<>();
        collect(root, ids, true);
        return ids;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, false);
        return texts;
    }

    /**
     * Walks the tree depth first in pre-order, so a parent's id or text comes before its
     * children's. A view that is not VISIBLE stops the walk for its whole subtree, so text on a
     * hidden tab is never counted. The flag chooses the mode: true collects SView control ids, and
     * false collects TextView texts.
     */
    private static void collect(View view, List<String> out, boolean controlIds) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (controlIds && view instanceof SView) {
            out.add(((SView<?>) view).getControlId());
        }
        if (!controlIds && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out, controlIds);
            }
        }
    }
}
