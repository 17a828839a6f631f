/*
 * Loads a form config with one control of each input type and builds the form view straight from
 * it in a plain activity. It lays the form out at 640 by 960 and checks that every control id maps
 * to a visible, sized view of the expected class. It also traces frame scaling and placeholder
 * hints on two controls. Views are found by walking the tree for SView control ids, and hints by
 * walking it for the first TextView that has one.
 */
package com.solrafen.norranex.ui.view.form;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.ui.view.MultilineEntry.MultilineEntryView;
import com.solrafen.norranex.ui.view.SAddressInputView;
import com.solrafen.norranex.ui.view.SBooleanInputView;
import com.solrafen.norranex.ui.view.SCountInputView;
import com.solrafen.norranex.ui.view.SDateInputView;
import com.solrafen.norranex.ui.view.SMultiChoiceView;
import com.solrafen.norranex.ui.view.SRadioInputView;
import com.solrafen.norranex.ui.view.SSectionBreakerView;
import com.solrafen.norranex.ui.view.STableInputView;
import com.solrafen.norranex.ui.view.STextInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.SFormValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A form tab with the input controls of a report form: each control is shown on the form's page by
 * its own view, at its frame.
 */
@RunWith(RobolectricTestRunner.class)
public class FormViewInputsTest {

    /**
     * Local frame builder: every control sits 10 from the left and is 300 wide, so only top and
     * height vary.
     */
    private static String frame(int top, int height) {
        return "\"frame\": {\"top\": " + top + ", \"left\": 10, \"width\": 300, \"height\": " + height + "}";
    }

    /**
     * Controls are listed in frame order down the page; the radio group has an empty frame, and
     * the address, table and multiline entries carry their own nested controls.
     */
    private static final String CONFIG = FormTestSupport.config("",
            " {\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\","
            + "  \"controls\": ["
            + "   {\"controlType\": \"TextInput\", \"controlId\": \"task\", " + frame(10, 30) + ", \"scrollable\": \"0\","
            + "    \"dataType\": \"text\", \"required\": \"1\", \"placeHolder\": \"Task\"},"
            + "   {\"controlType\": \"CountInput\", \"controlId\": \"hours\", " + frame(50, 30) + "},"
            + "   {\"controlType\": \"BooleanInput\", \"controlId\": \"overtime\", " + frame(90, 30) + ","
            + "    \"yesLabel\": \"Yes\", \"noLabel\": \"No\", \"yesValue\": \"1\", \"noValue\": \"0\"},"
            + "   {\"controlType\": \"RadioGroup\", \"controlId\": \"place\", " + frame(0, 0) + ", \"webParamName\": \"place\"},"
            + "   {\"controlType\": \"RadioInput\", \"controlId\": \"office\", " + frame(130, 30) + ","
            + "    \"groupId\": \"place\", \"value\": \"Office\", \"checked\": 1},"
            + "   {\"controlType\": \"RadioInput\", \"controlId\": \"home\", " + frame(170, 30) + ","
            + "    \"groupId\": \"place\", \"value\": \"Home\"},"
            + "   {\"controlType\": \"MultipleChoiceList\", \"controlId\": \"tools\", " + frame(210, 30) + ","
            + "    \"allowAddOptions\": \"0\", \"options\": [\"Hammer\", \"Saw\"]},"
            + "   {\"controlType\": \"DatetimeInput\", \"controlId\": \"day\", " + frame(250, 30) + ","
            + "    \"format\": \"date\", \"placeHolder\": \"Day\"},"
            + "   {\"controlType\": \"AddressInput\", \"controlId\": \"site\", " + frame(290, 30) + ","
            + "    \"placeHolder\": \"Site address\", \"line1CtrlId\": \"line1\", \"addressView\": {\"title\": \"Address\","
            + "    \"controls\": [{\"controlType\": \"TextInput\", \"controlId\": \"line1\", " + frame(10, 30) + ", \"scrollable\": \"0\"}]}},"
            + "   {\"controlType\": \"SectionBreak\", \"controlId\": \"line\", " + frame(330, 2) + "},"
            + "   {\"controlType\": \"TableInput\", \"controlId\": \"breaks\", " + frame(340, 40) + ", \"name\": \"Breaks\", \"parameterName\": \"breaks\","
            + "    \"tableInputView\": {\"title\": \"Break\", \"controls\": ["
            + "     {\"controlType\": \"TextInput\", \"controlId\": \"minutes\", " + frame(10, 30) + ", \"scrollable\": \"0\"}]}},"
            + "   {\"controlType\": \"MultilineEntry\", \"controlId\": \"notes\", " + frame(390, 40) + ","
            + "    \"placeholderMessage\": \"No notes\", \"tableInputView\": {\"title\": \"Note\", \"controls\": ["
            + "     {\"controlType\": \"TextInput\", \"controlId\": \"note\", " + frame(10, 30) + ", \"scrollable\": \"0\"}]}}"
            + "  ]}");

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The config is loaded before the activity is built, and the test reads it back through
        // NorranexApplication.getConfig.
        FormTestSupport.load(CONFIG);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsEveryInputOfTheForm() {
        // The form is made directly from the report control of the loaded config, not through the
        // app's tabs.
        FormView form = FormView.createView(activity, NorranexApplication.getConfig().getControlById("report"));
        // The form gets a fresh value for report before it is shown.
        form.setValue(new SFormValue("report"));
        activity.setContentView(form, new ViewGroup.LayoutParams(640, 960));
        // Idling the main looper runs work posted while the content view is attached, before the
        // explicit measure and layout.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact measure and layout fix the form at 640 by 960, the size the scaling checks
        // below assume.
        form.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        form.layout(0, 0, 640, 960);

        Map<String, View> views = new HashMap<>();
        collect(form, views);

        assertView(views, "task", STextInputView.class);
        assertView(views, "hours", SCountInputView.class);
        assertView(views, "overtime", SBooleanInputView.class);
        assertView(views, "office", SRadioInputView.class);
        assertView(views, "home", SRadioInputView.class);
        assertView(views, "tools", SMultiChoiceView.class);
        assertView(views, "day", SDateInputView.class);
        assertView(views, "site", SAddressInputView.class);
        assertView(views, "line", SSectionBreakerView.class);
        assertView(views, "breaks", STableInputView.class);
        assertView(views, "notes", MultilineEntryView.class);

        // frames are scaled from the 320 wide canvas to the 640 px screen
        View task = views.get("task");
        // At 640 / 320 = 2, the task frame width 300 becomes 600 and its height 30 becomes 60.
        assertEquals(600, task.getWidth());
        assertEquals(60, task.getHeight());
        // The placeholder shows as the hint of a text view inside the control.
        assertEquals("Task", findHint((ViewGroup) task));
        // The day frame's top of 250 doubles to 500.
        assertEquals(500, views.get("day").getTop());
        assertEquals("Day", findHint((ViewGroup) views.get("day")));
    }

    private static String findHint(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Returns the hint of the first TextView that has one, in depth-first order, or null
            // if none is found.
            if (child instanceof android.widget.TextView && ((android.widget.TextView) child).getHint() != null) {
                return ((android.widget.TextView) child).getHint().toString();
            }
            if (child instanceof ViewGroup) {
                String hint = findHint((ViewGroup) child);
                if (hint != null) {
                    return hint;
                }
            }
        }
        return null;
    }

    private static void assertView(Map<String, View> views, String controlId, Class<?> viewClass) {
        View view = views.get(controlId);
        assertNotNull("no view for " + controlId, view);
        // The failure text names the actual view class, so a wrong mapping shows what was built
        // instead.
        assertTrue(controlId + " is shown by " + view.getClass().getSimpleName(), viewClass.isInstance(view));
        assertEquals(controlId, View.VISIBLE, view.getVisibility());
        // A zero width or height means the control got no frame in layout.
        assertTrue(controlId + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
    }

    private static void collect(View view, Map<String, View> views) {
        // Keeps the first view per control id in depth-first order, so nested views sharing an id
        // do not replace the outer one.
        if (view instanceof SView && ((SView) view).getControlId() != null && !views.containsKey(((SView) view).getControlId())) {
            views.put(((SView) view).getControlId(), view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }
}
