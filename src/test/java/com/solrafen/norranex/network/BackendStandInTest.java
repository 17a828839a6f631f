/*
 * Runs the app's shared requestor and Submitter against a BackendServer started in-process on the
 * port of the processorUrl resource, so requests take the app's normal client path. setUp parses
 * backend-app-config.json twice: once for the server, and once as the app's Config installed
 * through a DefaultAppModule. The tests check state on the server side through users() and
 * forms(), and tearDown stops the app and the server.
 */
package com.solrafen.norranex.network;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.google.common.io.Resources;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.DefaultAppModule;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.backend.Forms;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.RemoveDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.network.commands.UserLoginCommand;
import com.solrafen.norranex.service.OfflineSubmitService;
import com.solrafen.norranex.submit.Submitter;
import com.solrafen.norranex.ui.LoginResponseHandler;
import com.solrafen.norranex.ui.BasicLoginResponseHandler;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's own requestor and submit path against the backend stand-in (stubs/backend), started
 * in-process at the processor URL of the app's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

    /**
     * Every data source query here targets this id.
     */
    private static final int TASKS = 5;

    private NorranexApplication app;
    private JsonObject configJson;
    private int port;
    private BackendServer server;
    /**
     * The same shared instance is handed to the app module in setUp, so the tests and the app use
     * one requestor.
     */
    private final NewNorranexRequestor requestor = NewNorranexRequestor.getSharedInstance();

    @Before
    public void setUp() throws Exception {
        app = (NorranexApplication) RuntimeEnvironment.getApplication();
        String rawConfig = Resources.toString(Resources.getResource(getClass(), "backend-app-config.json"), StandardCharsets.UTF_8);
        configJson = new JsonParser().parse(rawConfig).getAsJsonObject();
        // Taking the port from processorUrl lets the app's requests reach this server without
        // changing any URL.
        port = Uri.parse(app.getString(R.string.processorUrl)).getPort();
        server = BackendServer.start(port, configJson);

        // App id 42 on branch 2, as the load request to install with.
        DefaultAppModule module = new DefaultAppModule(app, requestor, new AppLoadRequest(42, 2));
        // The config is parsed against a 1080×1920 screen rectangle.
        module.setConfig(Config.parse(new Rect(0, 0, 1080, 1920), rawConfig));
        app.setAppModule(module);
    }

    @After
    public void tearDown() {
        AppStarter.stop();
        server.stop();
    }

    @Test
    public void signUpLogOutAndLogInAgain() throws Exception {
        String appId = NorranexApplication.getConfig().getAppId();
        // Only email, password, name and appId are given; the other arguments are null.
        SyncCallResult signUp = requestor.signupUser("ann@example.com", "secret-word", "Ann", null, null, null,
                null, null, null, null, appId, null);
        assertFalse(signUp.errorMessage, signUp.hasError());
        // Stores the signed-up user locally; the name is then read back from the app's user info.
        LoginUtils.loginUser(UserLoginInfo.parseFromString(signUp.validResponse), "secret-word");
        assertEquals("Ann", app.getUserInfo().getName());

        LoginUtils.logout();
        // Log-out reaches the server asynchronously, so this waits until the server lists no
        // device for the user.
        AppStarter.idleUntil("the log-out reaches the server", () -> server.users().devicesOf("ann@example.com").isEmpty());
        assertTrue(app.getUserInfo().isAnonymous());

        // Captured locals must be effectively final, so the anonymous listener writes into a
        // one-element array.
        final UserLoginInfo[] loggedIn = new UserLoginInfo[1];
        new BasicLoginResponseHandler(new BasicLoginResponseHandler.LoginResponseListener() {
            @Override
            public void onLogin(UserLoginInfo userInfo) {
                loggedIn[0] = userInfo;
            }

            @Override
            public void onError() {
            }
        }).handleSyncLogin(requestor.doUserLogin(login("ann@example.com", "secret-word"), null));
        assertEquals("Ann", loggedIn[0].getName());
        // After logging in again the server holds exactly this device for the user.
        assertEquals(Collections.singleton(Utils.getDeviceId()), server.users().devicesOf("ann@example.com"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] refused = new boolean[1];
        // The asynchronous path: the wrong password makes the handler call onError and show a
        // toast.
        requestor.doUserLogin(login("ann@example.com", "wrong-word"), new LoginResponseHandler(activity, "ann@example.com", "wrong-word",
                new BasicLoginResponseHandler.LoginResponseListener() {
                    @Override
                    public void onLogin(UserLoginInfo userInfo) {
                    }

                    @Override
                    public void onError() {
                        refused[0] = true;
                    }
                }).getAsyncHandler());
        // The answer arrives asynchronously, so this waits for onError before reading the toast.
        AppStarter.idleUntil("the log-in is refused", () -> refused[0]);
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteDataSourceListsAddsAndDeletesRows() throws Exception {
        // Each add returns the primary key the server gave the new row.
        DataSourceAddResult first = requestor.dataSourceAdd(task("Design", "3"));
        DataSourceAddResult second = requestor.dataSourceAdd(task("Review", "2"));
        assertTrue(first.isSuccess() && second.isSuccess());

        DataSourceSelectResult all = requestor.dataSourceSelect(select(), null);
        assertEquals(2, all.getTotal());
        // Reading index 0 relies on the server listing rows in the order they were added.
        assertEquals("Design", all.getItems().get(0).getValues().get("title").getTextValue());

        // Removes the first row by the key returned from its add; the remaining row must then
        // carry the second add's key.
        assertTrue(requestor.dataSourceRemove(RemoveDataQuery.create(TASKS, first.getNorranexPrimaryKey()), null).isSuccess());
        DataSourceSelectResult left = requestor.dataSourceSelect(select(), null);
        assertEquals(1, left.getTotal());
        DatasourceItem item = left.getItems().get(0);
        assertEquals("Review", item.getValues().get("title").getTextValue());
        assertEquals(second.getNorranexPrimaryKey(), item.getPrimaryKey());
    }

    @Test
    public void submittedFormIsHeldByTheServer() throws Exception {
        submit(filledForm("Design", "3"));
        // submit waits until it has finished, so the server already holds the submission.
        assertEquals(1, server.forms().submissions().size());
        Forms.Submission submission = server.forms().submissions().get(0);
        assertEquals("report", submission.formId);
        assertTrue(submission.data.toString(), submission.data.toString().contains("Design"));
    }

    @Test
    public void formSubmittedWithoutServerIsQueuedAndSentAtTheNextStart() throws Exception {
        // With the server down the submit cannot be sent and is kept in the local queue.
        server.stop();
        submit(filledForm("Offline", "1"));
        final FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(app);
        assertEquals(1, helper.getUnfinished().size());
        // The queued task carries one action from the form's configured actions.
        assertEquals(1, helper.getUnfinished().get(0).getActions().getList().size());

        // Same port and config, so the queued submit reaches the new server.
        server = BackendServer.start(port, configJson);
        AppStarter.start(configJson.toString());
        // Starting the app must queue OfflineSubmitService; handleIntent then runs its work on the
        // test thread.
        Intent offlineSubmit = AppStarter.nextStartedService(OfflineSubmitService.class);
        assertNotNull("the started app sends the queue", offlineSubmit);
        Robolectric.buildIntentService(OfflineSubmitService.class, offlineSubmit).create().handleIntent();
        assertTrue(helper.getUnfinished().isEmpty());
        // Closed only after the last read of the queue.
        helper.close();
        assertEquals(1, server.forms().submissions().size());
        assertTrue(server.forms().submissions().get(0).data.toString().contains("Offline"));
    }

    private static UserLoginCommand login(String email, String password) {
        // The command carries this device's id, which the server records against the user.
        return new UserLoginCommand.Builder(NorranexApplication.getConfig().getAppId())
                .setDeviceId(Utils.getDeviceId())
                .setEmail(email)
                .setPassword(password)
                .build();
    }

    private static AddDataQuery task(String title, String hours) {
        Map<String, String> values = new HashMap<>();
        values.put("title", title);
        values.put("hours", hours);
        AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(TASKS);
        query.setValues(values);
        return query;
    }

    private static SelectDataQuery select() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(TASKS);
        return query;
    }

    private static SFormValue filledForm(String task, String spent) {
        SFormValue formValue = new SFormValue("report");
        // Values are keyed by control id and added in order to the form value for "report".
        for (String[] input : new String[][]{{"task", task}, {"spent", spent}}) {
            SValue value = new SValue(input[0]);
            value.setTextValue(input[1]);
            formValue.getValues().add(value);
        }
        return formValue;
    }

    /** Submits the form as its submit button does and waits until the submit has finished. */
    private void submit(SFormValue formValue) throws Exception {
        // The cast relies on the control with id "report" being a UniversalForm.
        UniversalForm form = (UniversalForm) NorranexApplication.getConfig().getControlById("report");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Submitter submitter = new Submitter(activity, form, formValue, 0, form.getActions());
        final boolean[] finished = new boolean[1];
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
            }

            @Override
            public void onSubmissionFinished() {
                finished[0] = true;
            }

            @Override
            public void doAfterSubmit() {
            }
        });
        // Submitting is asynchronous; only onSubmissionFinished is used, to end the wait below.
        submitter.submit();
        AppStarter.idleUntil("the submit finishes", () -> finished[0]);
    }
}
