/*
 * Starts the app with one generated form tab per test and works the form through its views as a
 * user would: typing into EditTexts, clicking buttons and radios, and changing pages. Each test
 * then reads the results back from the form's value object and from the shown text. Configs are
 * built as JSON text by small builders and passed through FormTestSupport.config, with a button
 * theme spliced in. Helpers find a control's view by its id in the live view tree, and settle
 * advances the main looper so delayed input work finishes before any assertion. tearDown stops the
 * app after each test.
 */
package com.solrafen.norranex.ui.view.form;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.MultiplePageViewPager;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.STwoStateValue;
import com.solrafen.norranex.values.SValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.solrafen.norranex.FormTestSupport.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a form, done through the started app: typing and choosing set the form's values,
 * a calculated field follows its inputs, validation stops the submit, Clear resets, pages change.
 */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

    /**
     * Spliced into the theme object of every config by start.
     */
    private static final String BUTTON_THEME = "\"buttonTheme\": {\"backgroundColor\": {\"alpha\": 1, \"red\": 33, \"green\": 90, \"blue\": 160},"
            + " \"titleColor\": {\"Normal\": {\"alpha\": 1, \"red\": 255, \"green\": 255, \"blue\": 255}}, \"font\": \"Verdana\", \"roundedCorners\": 1},";

    /**
     * Builds the JSON of a TextInput control; name, parameterName and placeholder all equal the
     * id, and required is sent as the string 1 or 0.
     */
    private static String textInput(String id, int top, String dataType, boolean required) {
        return "{\"controlType\": \"TextInput\", \"controlId\": \"" + id + "\", " + frame(top, 30) + ", \"scrollable\": \"0\","
                + " \"name\": \"" + id + "\", \"parameterName\": \"" + id + "\", \"dataType\": \"" + dataType + "\","
                + " \"required\": \"" + (required ? 1 : 0) + "\", \"placeHolder\": \"" + id + "\"}";
    }

    /**
     * Wraps the controls in a single-page form tab with id report, an email action and
     * showMessages off.
     */
    private static String formTab(String controls) {
        return "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\","
                + " \"showMessages\": 0, \"actions\": [{\"actionType\": \"email\"}], \"controls\": [" + controls + "]}";
    }

    /**
     * task is required and mail is typed as an email address, which the two validation tests rely
     * on; office starts checked in the place radio group, whose own frame is empty.
     */
    private static final String REPORT = formTab(
            textInput("task", 10, "text", true) + ","
            + textInput("mail", 50, "email address", false) + ","
            + "{\"controlType\": \"BooleanInput\", \"controlId\": \"overtime\", " + frame(90, 30) + ","
            + " \"name\": \"overtime\", \"parameterName\": \"overtime\","
            + " \"yesLabel\": \"Yes\", \"noLabel\": \"No\", \"yesValue\": \"1\", \"noValue\": \"0\"},"
            + "{\"controlType\": \"RadioGroup\", \"controlId\": \"place\", " + frame(0, 0) + ", \"webParamName\": \"place\"},"
            + "{\"controlType\": \"RadioInput\", \"controlId\": \"office\", " + frame(230, 30) + ","
            + " \"groupId\": \"place\", \"value\": \"Office\", \"checked\": 1},"
            + "{\"controlType\": \"RadioInput\", \"controlId\": \"home\", " + frame(270, 30) + ","
            + " \"groupId\": \"place\", \"value\": \"Home\"},"
            + "{\"controlType\": \"SubmitButton\", \"controlId\": \"send\", " + frame(130, 40) + ", \"title\": \"Send\"},"
            + "{\"controlType\": \"ClearButton\", \"controlId\": \"clear\", " + frame(180, 40) + ", \"title\": \"Clear\"}");

    /**
     * sum is computed from a and b by its formula, with no button needed to trigger it.
     */
    private static final String CALC = formTab(
            textInput("a", 10, "number", false) + ","
            + textInput("b", 50, "number", false) + ","
            + "{\"controlType\": \"NumberCalculatedField\", \"controlId\": \"sum\", " + frame(90, 30) + ","
            + " \"name\": \"sum\", \"parameterName\": \"sum\", \"formula\": \"<a> + <b>\"}");

    /** The sum is left to the Calculate button. */
    private static final String CALC_BY_BUTTON = formTab(
            textInput("a", 10, "number", false) + ","
            + textInput("b", 50, "number", false) + ","
            + "{\"controlType\": \"NumberCalculatedField\", \"controlId\": \"sum\", " + frame(90, 30) + ","
            + " \"name\": \"sum\", \"parameterName\": \"sum\", \"formula\": \"<a> + <b>\"},"
            + "{\"controlType\": \"CalculateButton\", \"controlId\": \"calc\", " + frame(130, 40) + ", \"title\": \"Calculate\","
            + " \"calculateFields\": [\"sum\"]}");

    /**
     * A paginated form with two pages and one text input on each; the pager is expected to hold
     * both pages.
     */
    private static final String PAGED = "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\","
            + " \"title\": \"Report\", \"showMessages\": 0, \"actions\": [{\"actionType\": \"email\"}], \"pagination\": 1,"
            + " \"controlPages\": ["
            + "  {\"formTitle\": \"One\", \"controls\": [" + textInput("first", 10, "text", false) + "]},"
            + "  {\"formTitle\": \"Two\", \"controls\": [" + textInput("second", 10, "text", false) + "]}]}";

    /**
     * Local data source 21 with a text Task field and a numeric Hours field, passed as extra
     * fields to start for the select test.
     */
    private static final String HOURS_DS = "\"dataSources\": [{\"id\": 21, \"guid\": \"ds-21\", \"name\": \"Hours\", \"type\": \"spreadsheet\","
            + " \"fields\": [{\"Id\": \"Task\", \"Name\": \"Task\", \"FieldType\": \"text\"},"
            + "  {\"Id\": \"Hours\", \"Name\": \"Hours\", \"FieldType\": \"numeric\"}],"
            + " \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": 21}}}],";

    /** The hours booked on the typed task: a sum over the local data source, filtered by the task field. */
    private static final String SELECT = formTab(
            textInput("task", 10, "text", false) + ","
            + "{\"controlType\": \"DSCalculatedField\", \"controlId\": \"booked\", " + frame(50, 30) + ","
            + " \"name\": \"booked\", \"parameterName\": \"booked\", \"dataSourceId\": 21, \"formula\": \"sum(Hours)\","
            + " \"listSearchOptions\": {\"isEnabled\": true, \"applyAlways\": true, \"searchFilterMode\": 1,"
            + "   \"whereClause\": [{\"fieldId\": \"Task\", \"operator\": \"=\", \"value\": \"<task>\", \"comparator\": \"and\"}]}},"
            + "{\"controlType\": \"SelectButton\", \"controlId\": \"find\", " + frame(90, 40) + ", \"title\": \"Select\","
            + " \"selectControls\": [\"booked\"]}");

    @After
    public void tearDown() {
        AppStarter.stop();
    }

    private static FormView start(String tab) {
        return start("", tab);
    }

    private static FormView start(String extraFields, String tab) {
        // The theme JSON is inserted right after the opening of the theme object, so every config
        // gets the button theme.
        String config = FormTestSupport.config(extraFields, tab).replace("\"theme\": {", "\"theme\": {" + BUTTON_THEME);
        TabBottomAppActivity activity = AppStarter.start(config);
        // The form comes from the tab shown after start; the null check fails early if no form
        // appears.
        FormView form = AppStarter.currentFormView(activity);
        assertNotNull("the tab shows its form", form);
        return form;
    }

    @Test
    public void typingAndChoosingSetTheFormValues() {
        FormView form = start(REPORT);
        type(form, "task", "Fix the roof");
        // Clicking the boolean input turns it to yes; its text value then reads true, not the
        // configured yes value 1.
        views(form).get("overtime").performClick();
        views(form).get("home").performClick();
        // One settle after all three actions lets their delayed updates reach the form value.
        settle();

        assertEquals("Fix the roof", value(form, "task"));
        assertEquals("true", value(form, "overtime"));
        // the group's value is the chosen radio's; the other one is no longer checked
        assertEquals("Home", value(form, "place"));
        assertTrue(((STwoStateValue) form.getValue().getValueByControlId("home")).isChecked());
        assertFalse(((STwoStateValue) form.getValue().getValueByControlId("office")).isChecked());
    }

    @Test
    public void calculatedFieldFollowsItsInputs() {
        FormView form = start(CALC);
        type(form, "a", "2");
        type(form, "b", "3.5");
        // BigDecimal compareTo ignores scale, so 5.5 and 5.50 both pass; 2 + 3.5 = 5.5, and after
        // a is set to 10, 10 + 3.5 = 13.5.
        assertEquals(0, new java.math.BigDecimal("5.5").compareTo(new java.math.BigDecimal(value(form, "sum"))));
        type(form, "a", "10");
        assertEquals(0, new java.math.BigDecimal("13.5").compareTo(new java.math.BigDecimal(value(form, "sum"))));
    }

    @Test
    public void calculateButtonCalculatesItsFields() {
        FormView form = start(CALC_BY_BUTTON);
        type(form, "a", "2");
        type(form, "b", "3.5");
        // Before the click the sum may be null or empty, since only the Calculate button fills it.
        assertTrue("left to the button", value(form, "sum") == null || value(form, "sum").isEmpty());
        views(form).get("calc").performClick();
        settle();
        assertEquals(0, new java.math.BigDecimal("5.5").compareTo(new java.math.BigDecimal(value(form, "sum"))));
        // The shown text must match the stored value, not just the value object.
        assertEquals(value(form, "sum"), editText(views(form).get("sum")).getText().toString());
    }

    @Test
    public void emptyRequiredFieldStopsTheSubmit() {
        FormView form = start(REPORT);
        // task is required and left empty, so the submit opens a dialog instead of sending.
        views(form).get("send").performClick();
        settle();
        assertDialog("Please fill all required fields");
    }

    @Test
    public void badEmailStopsTheSubmit() {
        FormView form = start(REPORT);
        type(form, "task", "Fix the roof");
        // task is filled, so only the email check can fail.
        type(form, "mail", "not an address");
        views(form).get("send").performClick();
        settle();
        assertDialog("valid email");
    }

    @Test
    public void clearResetsTheForm() {
        FormView form = start(REPORT);
        type(form, "task", "Fix the roof");
        assertEquals("Fix the roof", value(form, "task"));
        views(form).get("clear").performClick();
        settle();
        // The clear may or may not ask for confirmation; when a dialog shows, its positive button
        // confirms the reset.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStarter.idle();
        }
        // The reset is checked both in the form value and in the field's text.
        assertTrue(value(form, "task") == null || value(form, "task").isEmpty());
        assertEquals("", editText(views(form).get("task")).getText().toString());
    }

    @Test
    public void multiPageFormMovesBetweenPages() {
        FormView form = start(PAGED);
        MultiplePageViewPager pager = AppStarter.findVisible(form, MultiplePageViewPager.class);
        assertNotNull("a pager for the pages", pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(views(form).get("first"));

        // The page switches without animation, then idling lets the second page's views exist
        // before they are looked up.
        pager.setCurrentItem(1, false);
        AppStarter.idle();
        assertEquals(1, pager.getCurrentItem());
        type(form, "second", "On page two");
        assertEquals("On page two", value(form, "second"));
    }

    @Test
    public void selectButtonFillsTheFieldFromItsChoice() throws Exception {
        FormView form = start(HOURS_DS, SELECT);
        DataSourceManager manager = DataSourceManager.getInstance();
        // Deletes every existing row of source 21 first, so the sum covers only the three rows
        // added below.
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(21);
        for (DatasourceItem item : manager.selectSync(all).getItems()) {
            manager.remove(21, item.getPrimaryKey());
        }
        // The two Coding rows give 5 + 2 = 7; the Design row does not match the filter on task.
        for (String[] row : new String[][]{{"Design", "3"}, {"Coding", "5"}, {"Coding", "2"}}) {
            Map<String, String> values = new HashMap<>();
            values.put("Task", row[0]);
            values.put("Hours", row[1]);
            assertTrue(manager.add(21, values).isSuccess());
        }

        type(form, "task", "Coding");
        assertTrue("filled only by the button", value(form, "booked") == null || value(form, "booked").isEmpty());
        views(form).get("find").performClick();
        // Polls up to 100 times, with real 20 ms sleeps between settles, about 2 s at most; the
        // loop ends as soon as booked has a value.
        for (int i = 0; i < 100 && (value(form, "booked") == null || value(form, "booked").isEmpty()); i++) {
            Thread.sleep(20);
            settle();
        }
        assertEquals(0, new java.math.BigDecimal("7").compareTo(new java.math.BigDecimal(value(form, "booked"))));
        assertEquals(value(form, "booked"), editText(views(form).get("booked")).getText().toString());
    }

    // ================= helpers ==============================

    private static void assertDialog(String part) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a validation message", dialog);
        assertTrue(dialog.isShowing());
        // String.valueOf turns a null message into the text null, so the check fails with a
        // message instead of a NullPointerException.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // Matching ignores case and needs only part of the message.
        assertTrue(message, message.toLowerCase().contains(part.toLowerCase()));
    }

    private static String value(FormView form, String controlId) {
        SValue value = form.getValue().getValueByControlId(controlId);
        // Returns null when the form holds no value for the control; the tests treat that like an
        // empty value.
        return value == null ? null : value.getTextValue();
    }

    private static void type(FormView form, String controlId, String text) {
        View view = views(form).get(controlId);
        assertNotNull("no view for " + controlId, view);
        EditText edit = editText(view);
        assertNotNull("no text field in " + controlId, edit);
        // Focus comes before setText, as in user typing; settle then lets the delayed change reach
        // the form.
        edit.requestFocus();
        edit.setText(text);
        settle();
    }

    /** Lets the delayed work of the inputs (the text input tells its change after 700 ms) run. */
    private static void settle() {
        AppStarter.idle();
        // One second on the clock is longer than the 700 ms delay; the idles before and after run
        // work posted at once and work posted by the delayed callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStarter.idle();
    }

    private static EditText editText(View view) {
        // Depth-first search that returns the first EditText, so for a control whose view holds
        // several, the first one found wins.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Map<String, View> views(View root) {
        // Built afresh on every call, so it reflects the current view tree after page changes or
        // new views.
        Map<String, View> views = new HashMap<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, Map<String, View> views) {
        // Only the first view found for an id in depth-first order is kept, so an outer control
        // wins over a nested view with the same id.
        if (view instanceof SView && ((SView<?>) view).getControlId() != null && !views.containsKey(((SView<?>) view).getControlId())) {
            views.put(((SView<?>) view).getControlId(), view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }
}
