/*
 * Tests the login dialog that the Account form's LoginButton opens, against a BackendServer
 * started from the same config. The first test follows the dialog's sign-up button to the
 * SignupFormTab form, fills it in and submits it: once from the app screen, and again from
 * Settings after a logout. The second test registers an account directly, logs in through the
 * dialog, and counts the AppLoaderService starts. setUp clears the default EventBus and starts the
 * backend before the app; tearDown stops both.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.service.AppLoaderService;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.ui.activities.settings.SettingsFragment;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.LoginUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login dialog from the app's start, against the backend stand-in: its "sign up now" link shows the
 * app's sign-up form (on the app screen and in Settings), and a login through it is announced once; it
 * shows its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /**
     * registrationTypes lists the "general" type. The signup tab holds three text inputs, each
     * tied by signUpField to the sign-up value of the same name.
     */
    private static final String CONFIG = FormTestSupport.config("\"registrationTypes\": [\"general\"],",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"account\", \"tabName\": \"Account\", \"title\": \"Account\","
                    + " \"showMessages\": 0, \"actions\": [], \"controls\": ["
                    + "  {\"controlType\": \"LoginButton\", \"controlId\": \"login\", " + FormTestSupport.frame(10, 40) + ", \"title\": \"Log in\"}]},"
                    + "{\"tabType\": \"SignupFormTab\", \"tabId\": \"signup\", \"tabName\": \"Join\", \"title\": \"Join\", \"isDefaultForm\": 1,"
                    + " \"showMessages\": 0, \"actions\": [], \"controls\": ["
                    + input("name", 10) + "," + input("email", 50) + "," + input("password", 90) + "]}");

    /**
     * Started fresh in setUp and stopped in tearDown for each test.
     */
    private BackendServer backend;
    private TabBottomAppActivity activity;

    /**
     * Builds one TextInput in which controlId, name, placeholder and signUpField all equal field,
     * placed at the given top through FormTestSupport.frame.
     */
    private static String input(String field, int top) {
        return "{\"controlType\": \"TextInput\", \"controlId\": \"" + field + "\", " + FormTestSupport.frame(top, 30) + ", \"scrollable\": \"0\","
                + " \"name\": \"" + field + "\", \"dataType\": \"text\", \"placeHolder\": \"" + field + "\", \"signUpField\": \"" + field + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        // as in a new app process: no event bus subscribers of screens that earlier tests left open
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Started before the app, so the server is already answering when AppStarter.start
        // launches.
        backend = FormTestSupport.startBackend(CONFIG);
        activity = AppStarter.start(CONFIG);
    }

    @After
    public void tearDown() {
        AppStarter.stop();
        backend.stop();
    }

    @Test
    public void signUpNowShowsTheSignUpFormOnTheAppScreenAndInSettings() {
        // The first sign-up starts from the dialog on the app screen.
        signUpThroughTheDialog(activity, openLoginDialog(), "ann@example.com");

        // After logout, the Settings user-info entry opens a LoginFragment again, found below
        // under the tag "user_info_fragment".
        LoginUtils.logout();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment preferences = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsFragment");
        preferences.findPreference("pref_user_info").performClick(preferences.getPreferenceScreen());
        // Lets the fragment transaction commit before the fragment is looked up by its tag.
        AppStarter.idle();
        signUpThroughTheDialog(settings, (LoginFragment) settings.getFragmentManager().findFragmentByTag("user_info_fragment"), "bob@example.com");
    }

    @Test
    public void aLoginThroughTheDialogReloadsTheAppOnce() throws Exception {
        NorranexApplication app = (NorranexApplication) RuntimeEnvironment.getApplication();
        // Creates the account through the requestor directly, so the dialog only has to log in.
        // The null arguments leave the optional sign-up fields unset; the app id comes from the
        // loaded config.
        NewNorranexRequestor.getSharedInstance().signupUser("ann@example.com", "secret-word", "Ann",
                null, null, null, null, null, null, null, NorranexApplication.getConfig().getAppId(), null);
        LoginFragment dialog = openLoginDialog();
        // its labels and buttons show words
        List<String> texts = FormTestSupport.texts(dialog.getView());
        // Requires the sign-up label among the dialog's texts and no text left as a bare "--".
        assertTrue(texts.toString(), texts.contains("Sign up now") && !texts.contains("--"));
        ((EditText) dialog.getView().findViewById(R.id.txt_login_email)).setText("ann@example.com");
        ((EditText) dialog.getView().findViewById(R.id.txt_login_password)).setText("secret-word");
        dialog.getView().findViewById(R.id.btn_login).performClick();
        // The login finishes off the main thread. Waiting on the application's user info avoids
        // counting services too early.
        AppStarter.idleUntil("Ann is logged in", () -> "Ann".equals(app.getUserInfo().getName()));

        // Drains every service start Robolectric recorded and counts only AppLoaderService. A
        // second reload would make the count 2 and fail the test.
        int reloads = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            reloads += AppLoaderService.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, reloads);
    }

    private LoginFragment openLoginDialog() {
        // Tapping the LoginButton shows LoginFragment as a dialog fragment tagged "dialog", once
        // the main looper has run.
        FormTestSupport.findControl(AppStarter.currentFormView(activity), "login").performClick();
        AppStarter.idle();
        return (LoginFragment) activity.getFragmentManager().findFragmentByTag("dialog");
    }

    /** Taps "sign up now" in the dialog, fills in the sign-up form it shows and submits it. */
    private static void signUpThroughTheDialog(Activity screen, LoginFragment dialog, String email) {
        dialog.getView().findViewById(R.id.btn_signup).performClick();
        AppStarter.idle();
        // The sign-up form is put in android.R.id.content of whichever activity hosts the dialog,
        // so the same lookup serves the app screen and Settings.
        Fragment shown = screen.getFragmentManager().findFragmentById(android.R.id.content);
        FormView form = AppStarter.findVisible(shown.getView(), FormView.class);
        // The controlId shows that the SignupFormTab form was opened, not the Account form.
        assertEquals("signup", form.getControlId());
        FormTestSupport.type(form, "name", "Ann");
        FormTestSupport.type(form, "email", email);
        FormTestSupport.type(form, "password", "secret-word");
        // Submitting goes to the backend asynchronously; the wait below covers both the login and
        // the form closing.
        form.formSubmit();
        // the announced sign-up closes the form
        AppStarter.idleUntil(email + " signs up", () -> email.equals(NorranexApplication.getInstance().getUserInfo().getEmail()) && !shown.isAdded());
    }
}
