/*
 * Starts a one-tab app through AppStarter whose form holds a single DrawingInput, taps the input
 * and checks that it asks for DrawActivity, passing its own width as src_width. The test then
 * builds DrawActivity from that same intent, saves without drawing, and hands the result back to
 * the app's activity. Finally it checks that the form value and the input's own value both hold
 * the saved file as a file URI. tearDown stops the app after each test.
 */
package com.solrafen.norranex.draw;

import android.app.Activity;
import android.net.Uri;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SImageInputView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SImageValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.solrafen.norranex.FormTestSupport.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawing input of a form: it opens DrawActivity, and the picture saved there comes back
 * through ActivityResultBus as the input's value.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingInputTest {

    @After
    public void tearDown() {
        // Stops the app started by the test so the next test begins without it.
        AppStarter.stop();
    }

    @Test
    public void theSavedDrawingBecomesTheFieldsValue() {
        TabBottomAppActivity activity = AppStarter.start(FormTestSupport.config("",
                "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"sketch\", \"tabName\": \"Sketch\", \"title\": \"Sketch\","
                + " \"actions\": [{\"actionType\": \"email\"}], \"controls\": ["
                + " {\"controlType\": \"DrawingInput\", \"controlId\": \"plan\", " + frame(10, 150) + ","
                + "  \"name\": \"plan\", \"parameterName\": \"plan\"}]}"));
        FormView form = AppStarter.currentFormView(activity);
        SImageInputView input = AppStarter.findVisible(form, SImageInputView.class);
        // The click only queues the request; idle lets it reach the activity, and
        // getNextStartedActivityForResult then takes it.
        input.performClick();
        AppStarter.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the input opens the drawing screen", started);
        assertEquals(DrawActivity.class.getName(), started.intent.getComponent().getClassName());
        // The width must be above zero so that the check cannot pass with both values at 0 before
        // layout.
        assertTrue("drawn at the input's size", input.getWidth() > 0
                && input.getWidth() == started.intent.getIntExtra("src_width", 0));

        // Built from the exact intent the input sent, so the drawing screen gets the input's
        // extras.
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, started.intent).setup().get();
        AppStarter.idle();
        // Chooses the menu item whose id is 1 with nothing drawn; the RESULT_OK check that follows
        // requires that item to save the picture.
        shadowOf(draw).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        String saved = shadowOf(draw).getResultIntent().getStringExtra("image_uri");
        // Returns the draw screen's result for the original request; forceSendActivityResults
        // delivers it and idle runs what it posts.
        shadowOf(activity).receiveResult(started.intent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        activity.forceSendActivityResults();
        AppStarter.idle();

        SImageValue value = (SImageValue) form.getValue().getValueByControlId("plan");
        assertFalse(value.isEmpty());
        // The stored path is the file URI form of the plain path found in image_uri.
        assertEquals(Uri.fromFile(new File(saved)).toString(), value.getPath());
        // Even an empty drawing writes a non-empty file.
        assertTrue(new File(saved).length() > 0);
        // The view and the form must agree on the value, not only the form.
        assertEquals(value.getPath(), input.getValue().getPath());
    }
}
