/*
 * Checks the share flow from a form to a sending app under Robolectric. The single test loads a
 * config with a shared input, an unshared input and a share button, then shows the form in a bare
 * activity. It types into both inputs and clicks the button, then waits for the share list to
 * start and checks that only the shared value travels in its intent. It then builds that list
 * activity from the same intent and inspects the chooser started from its menu. typeInto,
 * findEditText and describe walk the view tree, and waitForStartedActivity polls for the intent
 * the button starts.
 */
package com.solrafen.norranex.share;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.ui.activities.ShareInputListActivity;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A share button opens the list of the form's shared values (ShareInputListActivity), which
 * sends them with the button's address, subject and message to another app (ACTION_SEND).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Only task sets isSharingEnabled, so secret's text must stay out of the shared items; the
     * button's address, subject and message end up in the send intent.
     */
    private static final String CONFIG = FormTestSupport.config("",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\","
                    + " \"controls\": ["
                    + "  {\"controlType\": \"TextInput\", \"controlId\": \"task\", " + FormTestSupport.frame(10, 30) + ", \"scrollable\": \"0\","
                    + "   \"dataType\": \"text\", \"placeHolder\": \"Task\", \"isSharingEnabled\": 1},"
                    + "  {\"controlType\": \"TextInput\", \"controlId\": \"secret\", " + FormTestSupport.frame(50, 30) + ", \"scrollable\": \"0\","
                    + "   \"dataType\": \"text\", \"placeHolder\": \"Secret\"},"
                    + "  {\"controlType\": \"ShareButton\", \"controlId\": \"share\", " + FormTestSupport.frame(90, 30) + ", \"title\": \"Share\","
                    + "   \"emailAddress\": \"boss@example.com\", \"subject\": \"Hours\", \"message\": \"My hours\","
                    + "   \"shareOptions\": [\"email\"], \"sharePredefinedOnly\": 0}"
                    + "]}");

    @Test
    public void shareButtonOpensTheListAndItSendsTheValues() throws Exception {
        FormTestSupport.load(CONFIG);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FormView form = FormTestSupport.showForm(activity, "report");
        typeInto(form, "task", "Painting");
        typeInto(form, "secret", "not shared");

        android.view.View share = FormTestSupport.findControl(form, "share");
        assertNotNull("the share button is shown: " + describe(form), share);
        share.performClick();
        // The list may start only after the click has returned, so the intent is polled for rather
        // than read once.
        Intent listIntent = waitForStartedActivity(shadowOf(activity));

        assertNotNull("the share button opened a screen", listIntent);
        assertEquals(ShareInputListActivity.class.getName(), listIntent.getComponent().getClassName());
        assertEquals("share", listIntent.getStringExtra("shareButtonId"));
        @SuppressWarnings("unchecked")
        List<SValue> items = (List<SValue>) listIntent.getSerializableExtra("shareItems");
        List<String> texts = new ArrayList<>();
        for (SValue item : items) {
            texts.add(item.getTextValue());
        }
        assertEquals("only the values shared by the form", java.util.Collections.singletonList("Painting"), texts);

        // Building the list from the same intent gives it the button id and the items the form
        // sent.
        ShareInputListActivity list = Robolectric.buildActivity(ShareInputListActivity.class, listIntent).setup().get();
        // Menu item 1 of the list starts the send; clickMenuItem returns false if the menu has no
        // such item.
        assertTrue(shadowOf(list).clickMenuItem(1));

        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("boss@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hours", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text puts the button's message first, then a newline, then the shared value, which
        // here is the only one.
        assertEquals("My hours\nPainting", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Types into the first EditText inside the control and idles, so the form sees the change
     * before the share button gathers the values.
     */
    private static void typeInto(FormView form, String controlId, String text) {
        android.view.View view = FormTestSupport.findControl(form, controlId);
        assertNotNull(controlId, view);
        EditText edit = findEditText(view);
        assertNotNull("an edit box in " + controlId, edit);
        edit.setText(text);
        FormTestSupport.idle();
    }

    /**
     * Builds a one-line tree for assertion messages: the class simple name, then #tag when a tag
     * is set, then the children in brackets, each followed by a space. For example, a layout
     * holding one edit box tagged task gives FrameLayout[EditText#task ].
     */
    private static String describe(android.view.View view) {
        String out = view.getClass().getSimpleName() + (view.getTag() != null ? "#" + view.getTag() : "");
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            out += "[";
            for (int i = 0; i < group.getChildCount(); i++) {
                out += describe(group.getChildAt(i)) + " ";
            }
            out += "]";
        }
        return out;
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null if the
     * subtree has none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** ShareSubmit gathers the values in an AsyncTask: runs the main thread until it has started a screen. */
    private static Intent waitForStartedActivity(ShadowActivity activity) throws InterruptedException {
        // Polls for at most ten seconds of wall time. Each round runs the main looper, takes the
        // next started intent, and sleeps 20 ms if there was none. On timeout it returns null,
        // which the caller's assertNotNull reports.
        long end = System.currentTimeMillis() + 10000;
        Intent intent = null;
        while (intent == null && System.currentTimeMillis() < end) {
            FormTestSupport.idle();
            intent = activity.getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(20);
            }
        }
        return intent;
    }
}
