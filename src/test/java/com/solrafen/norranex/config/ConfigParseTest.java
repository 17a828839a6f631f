package com.solrafen.norranex.config;

import android.app.Application;
import android.graphics.Rect;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.CustomButton;
import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.ResetButton;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.SectionBreaker;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.config.controls.SubmitButton;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.database.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Config.parse on a small app: a form tab, a custom tab, a browser tab and a search tab, one datasource
 * and a theme. Each control must come out as its own class, with frames scaled to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ConfigParseTest {

    private static final String COLOR = "{\"red\": 10, \"green\": 20, \"blue\": 30, \"alpha\": 1}";

    private static String frame(int top, int left, int width, int height) {
        return "\"frame\": {\"top\": " + top + ", \"left\": " + left + ", \"width\": " + width + ", \"height\": " + height + "}";
    }

    private static final String CONFIG = "{"
            + "\"adWhirlApplicationKey\": \"\", \"appDbId\": 42, \"appId\": \"com.example.hours\","
            + "\"appleAppId\": \"\", \"appUrl\": \"\", \"appVersion\": \"3\", \"companyName\": \"Example\","
            + "\"iTunesVersion\": \"1.0\", \"language\": \"en\", \"requestProcessorUrl\": \"http://localhost/processor\","
            + "\"showAds\": \"0\", \"norranexVersion\": \"40\", \"stringsVersion\": \"1\", \"appName\": \"Hours\","
            + "\"canvasSettings\": {\"width\": 320, \"height\": 480},"
            + "\"navigationSettings\": {\"navigationType\": 1, \"showUserInfo\": \"1\", \"headerImageUrl\": \"http://localhost/h.png\"},"
            + "\"dataSources\": [{\"id\": 7, \"name\": \"Hours\", \"type\": \"spreadsheet\","
            + "  \"fields\": [{\"Id\": \"Date\", \"Name\": \"Date\", \"FieldType\": \"date\"},"
            + "             {\"Id\": \"Hours\", \"Name\": \"Hours\", \"FieldType\": \"numeric\"}],"
            + "  \"settings\": {\"common\": {\"scope\": \"local\", \"dataId\": 7}}}],"
            + "\"theme\": {"
            + "  \"viewTheme\": {\"backgroundColor\": " + COLOR + "},"
            + "  \"searchBarTheme\": {\"tintColor\": " + COLOR + "},"
            + "  \"navBarTheme\": {\"tintColor\": " + COLOR + "},"
            + "  \"tableTheme\": {\"sectionTextColor\": " + COLOR + ", \"cellTheme\": {\"backgroundColor\": " + COLOR
            + "     , \"altBackgroundColor\": " + COLOR + ", \"textColor\": " + COLOR + ", \"detailTextColor\": " + COLOR + "}},"
            + "  \"textLabelTheme\": {\"fontName\": \"Georgia\", \"fontSize\": 14, \"color\": \"#ff112233\"}"
            + "},"
            + "\"tabs\": ["
            + " {\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\","
            + "  \"showSubmitButton\": 1, \"controls\": ["
            + "   {\"controlType\": \"Label\", \"controlId\": \"lbl\", " + frame(10, 10, 100, 20) + ", \"text\": \"Hours worked\","
            + "    \"color\": " + COLOR + ", \"fontSize\": 12},"
            + "   {\"controlType\": \"TextInput\", \"controlId\": \"hours\", " + frame(40, 10, 150, 30) + ", \"scrollable\": \"0\","
            + "    \"name\": \"Hours\", \"parameterName\": \"hours\", \"dataType\": \"number\", \"required\": \"1\", \"fieldId\": \"<Hours>\"},"
            + "   {\"controlType\": \"BooleanInput\", \"controlId\": \"overtime\", " + frame(80, 10, 150, 30) + ","
            + "    \"yesLabel\": \"Yes\", \"noLabel\": \"No\", \"yesValue\": \"1\", \"noValue\": \"0\"},"
            + "   {\"controlType\": \"TableInput\", \"controlId\": \"breaks\", " + frame(120, 10, 300, 100) + ","
            + "    \"name\": \"Breaks\", \"parameterName\": \"breaks\", \"tableInputView\": {\"title\": \"Break\", \"controls\": ["
            + "     {\"controlType\": \"TextInput\", \"controlId\": \"breakMinutes\", " + frame(10, 10, 100, 30) + ", \"scrollable\": \"0\"}]}},"
            + "   {\"controlType\": \"SectionBreak\", \"controlId\": \"line\", " + frame(230, 0, 320, 2) + ", \"color\": " + COLOR + "},"
            + "   {\"controlType\": \"SelectButton\", \"controlId\": \"apply\", " + frame(240, 10, 100, 30) + ", \"title\": \"Apply\","
            + "    \"selectControls\": [\"hours\"]},"
            + "   {\"controlType\": \"ClearButton\", \"controlId\": \"reset\", " + frame(280, 10, 100, 30) + ", \"title\": \"Reset\"},"
            + "   {\"controlType\": \"SubmitButton\", \"controlId\": \"send\", " + frame(280, 120, 100, 30) + ", \"title\": \"Send\"}"
            + "  ]},"
            + " {\"tabType\": \"Custom\", \"tabId\": \"more\", \"tabName\": \"More\", \"title\": \"More\", \"controls\": ["
            + "   {\"controlType\": \"AdvancedLabel\", \"controlId\": \"note\", " + frame(10, 10, 200, 40) + ","
            + "    \"text\": \"<Hours>\", \"lines\": 2, \"autoHeight\": 1, \"alignment\": 1,"
            + "    \"textLabelTheme\": {\"fontName\": \"Verdana\", \"fontSize\": 11, \"color\": \"#336699\"}},"
            + "   {\"controlType\": \"DataPreloadButton\", \"controlId\": \"preload\", " + frame(60, 10, 100, 30) + ","
            + "    \"title\": \"Load\", \"dataSources\": [{\"id\": 7}]},"
            + "   {\"controlType\": \"ShareButton\", \"controlId\": \"share\", " + frame(100, 10, 100, 30) + ", \"title\": \"Share\","
            + "    \"emailAddress\": \"boss@example.com\", \"subject\": \"Hours\", \"message\": \"My hours\","
            + "    \"shareOptions\": [\"email\", \"\"], \"sharePredefinedOnly\": 1}"
            + "  ]},"
            + " {\"tabType\": \"Browser\", \"tabId\": \"web\", \"tabName\": \"Web\", \"title\": \"Web\", \"url\": \"http://localhost/\"},"
            + " {\"tabType\": \"Search\", \"tabId\": \"find\", \"tabName\": \"Find\", \"title\": \"Find\", \"searchType\": \"web\","
            + "  \"websiteUrl\": \"example.com\"}"
            + "]}";

    @Before
    public void setUp() throws Exception {
        // Config.parse reads localized strings and resources through the application's statics
        setStatic("instance", new NorranexApplication());
        setStatic("context", RuntimeEnvironment.getApplication());
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = NorranexApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void parsesTabsControlsDataSourcesAndTheme() throws Exception {
        Config config = Config.parse(new Rect(0, 0, 640, 960), CONFIG);

        assertEquals(2.0, config.getScale(), 0.0001);
        assertEquals("Hours", config.getAppName());
        assertEquals(Integer.valueOf(42), config.getAppDbId());
        assertEquals(NavigationSettings.SIDE_NAVIGATION, config.getCanvasSettings().getNavigationSettings().getNavigationType());
        assertTrue(config.getCanvasSettings().getNavigationSettings().isShowSideNavigationUserInfo());

        DataSource hours = config.getDataSourceById(7);
        assertNotNull(hours);
        assertEquals("numeric", hours.getFieldById("Hours").getFieldType());

        assertEquals("Georgia", config.getAppTheme().getTextLabelTheme().getFontName());
        assertEquals(0xff112233, config.getAppTheme().getTextLabelTheme().getColor().getValue());

        List<Control> tabs = config.getTabs();
        assertEquals(4, tabs.size());

        // the form tab and its controls
        UniversalFormControl form = (UniversalFormControl) tabs.get(0);
        assertEquals("report", form.getControlId());
        assertTrue(form.isShowSubmitButton());
        List<Control> controls = form.getPages().get(0).getControls();
        List<Class<?>> expected = Arrays.<Class<?>>asList(Label.class, TextInput.class, BooleanInput.class,
                TableInput.class, SectionBreaker.class, SelectButton.class, ResetButton.class, SubmitButton.class);
        assertEquals(expected.size(), controls.size());
        for (int i = 0; i < expected.size(); i++) {
            assertSame(controls.get(i).getControlId(), expected.get(i), controls.get(i).getClass());
            assertSame(controls.get(i), config.getControlById(controls.get(i).getControlId()));
        }

        NorranexFrame hoursFrame = controls.get(1).getFrame();
        assertEquals(80, hoursFrame.getTop(), 0.0001);
        assertEquals(300, hoursFrame.getWidth(), 0.0001);
        TextInput hoursInput = (TextInput) controls.get(1);
        assertTrue(hoursInput.isRequired());
        assertEquals("Hours", hoursInput.getFieldId().getId());
        assertEquals(ControlType.BUTTON_TEXT, hoursInput.getControlType());

        TableInput table = (TableInput) controls.get(3);
        assertEquals("breakMinutes", table.getControls().get(0).getControlId());
        assertEquals(Arrays.asList("hours"), ((SelectButton) controls.get(5)).getSelectControls());
        assertEquals(android.graphics.Color.rgb(10, 20, 30), ((SectionBreaker) controls.get(4)).getColor());
        assertTrue(((SubmitButton) controls.get(7)).isGeneralMode());

        // the custom tab
        CustomButton custom = (CustomButton) tabs.get(1);
        List<Control> customControls = custom.getControls();
        AdvancedLabel note = (AdvancedLabel) customControls.get(0);
        assertEquals("note", note.getControlId());
        assertEquals("Hours", note.getFieldId().getId());
        assertTrue(note.isAutoHeight());
        assertEquals(200, note.getFrame().getWidth(), 0.0001);
        assertEquals(0xff336699, note.getTextLabelTheme().getColor().getValue());
        assertEquals(Arrays.asList(7), ((DataPreloadButton) customControls.get(1)).getDataSources());
        ShareButton share = (ShareButton) customControls.get(2);
        assertTrue(share.isSharePredefinedOnly());
        assertEquals(Arrays.asList("email"), share.getShareOptions());

        // the browser and search tabs wrap their full screen control
        NorranexButton webTab = (NorranexButton) tabs.get(2);
        assertTrue(webTab.isControlContainer());
        BrowserButton browser = (BrowserButton) webTab.getWrappedControl();
        assertEquals("web", browser.getControlId());
        assertEquals("http://localhost/", browser.getUrl());
        assertSame(browser, webTab.getPages().get(0).getControls().get(0));

        NorranexButton findTab = (NorranexButton) tabs.get(3);
        SearchButton search = (SearchButton) findTab.getWrappedControl();
        assertSame(search, config.getControlById("find"));
        assertEquals("example.com", search.getWebsiteUrl());
        assertSame(config.getControlById("web-item"), search.getWrappedControl());
    }
}
