/*
 * Drives the community tab end to end against a local BackendServer. It loads a one-tab config,
 * starts the server from the same config, signs up and logs in a user through the shared
 * requestor, and only then builds the activity. The single test asks a question through the tab's
 * dialog and waits for the list to show it. It then opens the question, answers it through the
 * same kind of dialog, and checks that the question and the response each carry the typed text and
 * the signed-up user's name. answerDialog serves both steps, because both dialogs are found under
 * the fragment tag "question".
 */
package com.solrafen.norranex.ui.view;

import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.transferobjects.CommunityQuestion;
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.LoginUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The community tab lists the questions of the app (backend stand-in); a logged-in user asks
 * one, opens it and answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * Built once for the class, and both FormTestSupport.load and startBackend receive this same
     * string, so the app and the server agree on the tab.
     */
    private static final String CONFIG = FormTestSupport.config("",
            "{\"tabType\": \"Community\", \"tabId\": \"community\", \"tabName\": \"Community\", \"title\": \"Community\","
                    + " \"explainCommunityMessage\": \"Ask your team\", \"explainCommunityTitle\": \"Welcome\"}");

    private BackendServer server;

    @After
    public void tearDown() {
        // Stops the server started in the test so it does not outlive it.
        server.stop();
    }

    @Test
    public void aQuestionIsAskedListedAndAnswered() throws Exception {
        FormTestSupport.load(CONFIG);
        server = FormTestSupport.startBackend(CONFIG);
        // The sign-up call is synchronous, and its validResponse holds the user info that
        // loginUser parses. The sign-up therefore has to succeed first, which the assertion checks
        // while showing the server's error message.
        SyncCallResult signUp = NewNorranexRequestor.getSharedInstance().signupUser("ann@example.com", "secret-word", "Ann",
                null, null, null, null, null, null, null, NorranexApplication.getConfig().getAppId(), null);
        assertFalse(signUp.errorMessage, signUp.hasError());
        LoginUtils.loginUser(UserLoginInfo.parseFromString(signUp.validResponse), "secret-word");

        // The activity is built only after the login, so the community tab starts with Ann's
        // session; her name is what the question and the response are checked against.
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        SCommunityView community = AppStarter.findVisible(activity.getWindow().getDecorView(), SCommunityView.class);
        assertNotNull("the tab shows the community", community);
        final ListView questions = (ListView) community.findViewById(R.id.list);

        // The same button id opens the ask dialog here and the answer dialog in the question view
        // below.
        community.findViewById(R.id.button_question).performClick();
        answerDialog(activity, "Who has the van keys?");
        // The list is filled only after the server answers, so the test idles until the adapter
        // exists and holds exactly the one question.
        AppStarter.idleUntil("the asked question is listed", () -> questions.getAdapter() != null && questions.getAdapter().getCount() == 1);
        CommunityQuestion question = (CommunityQuestion) questions.getAdapter().getItem(0);
        assertEquals("Who has the van keys?", question.getText());
        assertEquals("Ann", question.getUser().getName());

        // A null view is enough for the click, and position 0 is the only question.
        questions.performItemClick(null, 0, 0);
        AppStarter.idle();
        SQuestionView questionView = AppStarter.findVisible(activity.getWindow().getDecorView(), SQuestionView.class);
        assertNotNull("the question opens", questionView);
        questionView.findViewById(R.id.button_question).performClick();
        answerDialog(activity, "Bob has them");
        final ListView responses = (ListView) questionView.findViewById(R.id.list);
        AppStarter.idleUntil("the response is listed", () -> responses.getAdapter() != null && responses.getAdapter().getCount() == 1);
        CommunityResponse response = (CommunityResponse) responses.getAdapter().getItem(0);
        assertEquals("Bob has them", response.getText());
        assertEquals("Ann", response.getUser().getName());
    }

    /** Types the text into the open question or response dialog and confirms it. */
    private static void answerDialog(TabBottomAppActivity activity, String text) {
        // Idling first lets the dialog fragment opened by the click get committed; otherwise
        // findFragmentByTag would find nothing.
        AppStarter.idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("question");
        assertNotNull("a dialog asks for the text", dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.question)).setText(text);
        dialog.getDialog().findViewById(R.id.btnYes).performClick();
    }
}
