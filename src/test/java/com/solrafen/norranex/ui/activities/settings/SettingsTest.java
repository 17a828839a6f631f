/*
 * Drives the settings screen under Robolectric against small form configs built with
 * FormTestSupport. The first test queues a report while no network is active, then works through
 * the settings preferences in turn: the user summary, the distance unit dialog, the location
 * picker activity and the removal of queued submissions. It checks each step through the
 * preferences, LocationProvider and the submit-task database. The other tests check that a unit
 * change reaches a calculated distance field once its form is shown again, and that an OAuth
 * logout brings back the tab shown before the settings opened.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.support.design.internal.BottomNavigationMenuView;
import android.widget.ListView;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.SCalculatedFieldView;
import com.solrafen.norranex.utils.LoginUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.SQLException;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings shows the logged-in user, changes the distance unit and the location the app uses
 * (a saved address), and removes the submissions still waiting to be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * One report form with an email action and a single text input, so that one submit leaves
     * exactly one queued submission to count.
     */
    private static final String CONFIG = FormTestSupport.config("",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\","
                    + " \"showMessages\": 0, \"actions\": [{\"actionType\": \"email\"}], \"controls\": ["
                    + "  {\"controlType\": \"TextInput\", \"controlId\": \"task\", " + FormTestSupport.frame(10, 30) + ", \"scrollable\": \"0\","
                    + "   \"dataType\": \"text\", \"placeHolder\": \"Task\"}"
                    + "]}");

    /** From the Brandenburg Gate to Alexanderplatz: 2.20 km, 1.37 mi. */
    private static final String TRIP = FormTestSupport.config("",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"trip\", \"tabName\": \"Trip\", \"title\": \"Trip\","
                    + " \"showMessages\": 0, \"actions\": [], \"controls\": ["
                    + "  {\"controlType\": \"NumberCalculatedField\", \"controlId\": \"distance\", " + FormTestSupport.frame(10, 30) + ","
                    + "   \"name\": \"distance\", \"formula\": \"DISTANCE(52.5163, 13.3777, 52.5208, 13.4094)\"}]},"
                    + "{\"tabType\": \"Custom\", \"tabId\": \"home\", \"tabName\": \"Home\", \"title\": \"Home\", \"controls\": []}");

    @After
    public void tearDown() {
        // @After runs even when the test fails, so AppStarter.stop is reached in every case.
        AppStarter.stop();
    }

    @Test
    public void settingsShowTheUserChangeUnitAndLocationAndRemoveUnsentSubmissions() throws Exception {
        FormTestSupport.load(CONFIG);
        // Logs a user in before the settings open, so the user preference has a name to show; the
        // check below only looks at how the summary ends.
        LoginUtils.loginUser(UserLoginInfo.parseFromString("{\"user\": {\"id\": 3, \"email\": \"ann@example.com\", \"name\": \"Ann\", \"location\": {\"latitude\": \"0\", \"longitude\": \"0\"}}}"), "secret");
        Address office = new Address(Locale.US);
        office.setAddressLine(0, "1 Main St, Springfield");
        office.setLatitude(39.8);
        office.setLongitude(-89.6);
        AppPrefs prefs = PreferenceManager.getAppPrefs();
        // Saves the address in the app preferences so the location list can offer it as a choice.
        prefs.addAddress(office);
        // a report submitted offline waits to be sent
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the submission below cannot be sent and stays in the submit-task
        // table.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The form is shown inside a bare Activity; the idle that follows runs the queued work, so
        // the count sees the stored task.
        FormTestSupport.showForm(Robolectric.buildActivity(Activity.class).setup().get(), "report").formSubmit();
        FormTestSupport.idle();
        assertEquals(1, unfinishedCount());

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The fragment is looked up by the tag SettingsActivity adds it under; a wrong tag would
        // make fragment null and every later step fail.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsFragment");
        assertTrue(String.valueOf(fragment.findPreference("pref_user_info").getSummary()).endsWith("Ann"));

        Preference unit = fragment.findPreference("pref_distance_unit");
        assertEquals("Kilometers", unit.getSummary());
        // performClick opens the unit choice dialog, which ShadowAlertDialog hands back as the
        // latest one shown.
        unit.performClick(fragment.getPreferenceScreen());
        AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
        // Item position 1 is the second entry of the dialog's list; choosing it sets the
        // strategy's unit and the summary to Miles.
        units.getListView().performItemClick(null, 1, 1);
        assertEquals("Miles", LocationProvider.getStrategy().getDistanceUnits());
        assertEquals("Miles", unit.getSummary());

        fragment.findPreference("pref_location").performClick(fragment.getPreferenceScreen());
        // The location preference starts another activity, not a dialog; Robolectric does not
        // launch it, so its intent is taken from the shadow and built by hand.
        Intent locationIntent = shadowOf(settings).getNextStartedActivity();
        // The settings are paused while the picker is in front and resumed once it finishes; the
        // location checks come only after the resume.
        controller.pause();
        LocationSettingsActivity locations = Robolectric.buildActivity(LocationSettingsActivity.class, locationIntent).setup().get();
        // the saved address, below "Current location"
        AppStarter.findVisible(locations.getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        assertTrue(locations.isFinishing());
        controller.resume();
        // Choosing a saved address turns off the current location and puts that address in the
        // preference summary.
        assertFalse(prefs.getUseCurrentLocation());
        assertEquals("1 Main St, Springfield", fragment.findPreference("pref_location").getSummary());

        final Preference remove = fragment.findPreference("pref_remove_unfinished");
        assertTrue(remove.isEnabled());
        remove.performClick(fragment.getPreferenceScreen());
        // counted once the removal has ended: the database helper is shared across threads
        AppStarter.idleUntil("the unsent report is removed", () -> !remove.isEnabled() && unfinishedCount() == 0);
    }

    @Test
    public void aDistanceFieldShowsMilesRightAfterTheUnitChange() {
        TabBottomAppActivity app = AppStarter.start(TRIP);
        // The 0.005 tolerance allows for rounding of the shown value: anything from 2.195 to 2.205
        // passes.
        assertEquals(2.20, distance(app), 0.005);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsFragment");
        fragment.findPreference("pref_distance_unit").performClick(fragment.getPreferenceScreen());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        settings.onBackPressed();

        // the trip form shows again
        BottomNavigationMenuView tabs = AppStarter.findVisible(app.getWindow().getDecorView(), BottomNavigationMenuView.class);
        // Tab 1 is Home and tab 0 the trip form, so the trip form is shown anew and computes with
        // the changed unit; 2.20 km is about 1.37 mi.
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(0).performClick();
        assertEquals(1.37, distance(app), 0.005);
    }

    @Test
    public void anOAuthLogoutClosesTheSettingsBackOnTheTabShownBefore() {
        // A data source whose web service uses oAuthMode user, and a single empty Home tab.
        AppStarter.start(FormTestSupport.config("\"dataSources\": [{\"id\": 9, \"name\": \"Jobs\", \"type\": \"webService\","
                + " \"fields\": [], \"settings\": {\"common\": {\"scope\": \"global\", \"dataId\": 9},"
                + " \"webService\": {\"oAuthMode\": \"user\"}}}],", "{\"tabType\": \"Custom\", \"tabId\": \"home\","
                + " \"tabName\": \"Home\", \"title\": \"Home\", \"controls\": []}"));
        FormManager forms = NorranexApplication.getFormManager();
        String shown = forms.getCurrentTab();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opening the settings makes settings-tab the form manager's current tab.
        assertEquals("settings-tab", forms.getCurrentTab());
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsFragment");
        fragment.findPreference("pref_oauth_logout").performClick(fragment.getPreferenceScreen());
        // The logout ends the settings later, so the test idles until isFinishing turns true.
        AppStarter.idleUntil("the settings close", settings::isFinishing);
        assertEquals(shown, forms.getCurrentTab());
        assertFalse(forms.containsTab("settings-tab"));
    }

    /**
     * Reads the first visible calculated field of the current form and parses its text; a text
     * that is not a plain decimal throws NumberFormatException.
     */
    private static double distance(Activity app) {
        return Double.parseDouble(AppStarter.findVisible(AppStarter.currentFormView(app), SCalculatedFieldView.class).getText().toString());
    }

    private static int unfinishedCount() {
        // The helper is closed in finally on success and on failure alike; the SQLException is
        // wrapped unchecked so the count can be called inside an idleUntil condition.
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(RuntimeEnvironment.getApplication());
        try {
            return helper.getUnfinished().size();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
    }
}
